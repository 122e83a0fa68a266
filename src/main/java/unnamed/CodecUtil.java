package unnamed;

/**
 * Keeps the live stream's parameter sets, and stores them by stream name so that a recording of
 * that stream finds them later (SdpWriter.parseParameterSets).
 */
public class CodecUtil {
    private static volatile byte[][] live;

    public static synchronized void storeParameters(String streamId, byte[] pps, byte[] sps) {
        live = new byte[][] {pps, sps};
        Preferences p = App.getPreferences();
        String key = " " + streamId + "-";
        String stored = p.getString(SettingKey.RTSP_PARAMETER_SETS, "");
        String old = SdpWriter.parseParameterSets(key);
        if (old != null) stored = stored.replace(key + old, "");
        p.setString(SettingKey.RTSP_PARAMETER_SETS, stored + key + SdpWriter.spropParameterSets(pps, sps));
    }

    /** {pps, sps} of the live stream, null until its encoder has given them. */
    public static byte[][] getLiveParameters() {
        return live;
    }
}
