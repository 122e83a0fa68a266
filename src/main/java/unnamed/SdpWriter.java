/*
 * Writes the video section of an SDP, H.264 or VP8 with payload type 96 on a 90 kHz clock, and
 * builds its fmtp line from the live SPS and PPS. It also reads a stream's stored sets back from
 * the settings.
 */
package unnamed;

import android.util.Base64;

/**
 * The H.264 media section of an SDP, and the stored parameter sets it carries.
 */
public class SdpWriter {
    public static void appendVideoMedia(StringBuilder sdp, int port) {
        byte[][] ps = CodecUtil.getLiveParameters();
        // Without live sets the fmtp line carries only packetization mode 1.
        appendMediaSection(sdp, port, "video/avc", ps == null ? "packetization-mode=1" : buildFmtp(ps[0], ps[1]));
    }

    public static void appendMediaSection(StringBuilder sdp, int port, String mimeType, String fmtp) {
        String codec = mimeType.equals("video/x-vnd.on2.vp8") ? "VP8" : "H264";
        sdp.append("m=video " + port + " RTP/AVP 96\r\n");
        sdp.append("a=rtpmap:96 " + codec + "/90000\r\n");
        sdp.append("a=fmtp:96 " + fmtp + "\r\n");
        sdp.append("a=control:trackID=0\r\n");
    }

    public static String buildFmtp(byte[] pps, byte[] sps) {
        return "packetization-mode=1;profile-level-id=" + MiscUtil.toHexRange(sps, 1, 3).replace(" ", "")
                + ";sprop-parameter-sets=" + spropParameterSets(pps, sps);
    }

    public static String spropParameterSets(byte[] pps, byte[] sps) {
        // SPS first, then PPS, though the parameters arrive the other way round.
        return Base64.encodeToString(sps, Base64.NO_WRAP) + "," + Base64.encodeToString(pps, Base64.NO_WRAP);
    }

    /** The "sps,pps" stored under key (" " + stream name + "-"), or null. */
    public static String parseParameterSets(String key) {
        String stored = App.getPreferences().getString(SettingKey.RTSP_PARAMETER_SETS, "");
        int at = stored.indexOf(key);
        if (at == -1) return null;
        // Stored " a-X,Y b-Z" with key " a-" gives "X,Y": the value ends at the next space or at
        // the string's end.
        int end = stored.indexOf(' ', at + key.length());
        return stored.substring(at + key.length(), end == -1 ? stored.length() : end);
    }
}
