package unnamed;

/**
 * Reads an AAC AudioSpecificConfig and writes the mpeg4-generic media section of an SDP.
 */
public class AudioConfigParser {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    /** Bit reader over the config: the value of count bits from bit position at. */
    private static int bits(byte[] data, int at, int count) {
        int value = 0;
        for (int i = at; i < at + count; i++) {
            value = (value << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }

    /** Bit position of the frequency index: after 5 bits of object type, or 11 when escaped. */
    private static int rateAt(byte[] config) {
        return bits(config, 0, 5) == 31 ? 11 : 5;
    }

    public static int getSampleRate(byte[] config) {
        if (config == null || config.length < 2) return -1;
        int at = rateAt(config);
        int index = bits(config, at, 4);
        if (index == 15) return config.length * 8 >= at + 28 ? bits(config, at + 4, 24) : -1;
        return index < RATES.length ? RATES[index] : -1;
    }

    public static int getChannelCount(byte[] config) {
        if (config == null || config.length < 2) return -1;
        int at = rateAt(config);
        if (bits(config, at, 4) == 15) at += 24;
        if (config.length * 8 < at + 8) return -1;
        int channels = bits(config, at + 4, 4);
        if (channels == 7) return 8;
        return channels >= 1 && channels <= 6 ? channels : -1;
    }

    /** The live microphone's section, only while audio is on. */
    public static void appendAudioMedia(StringBuilder sdp, int port) {
        if (App.getSettings().getBoolean(AudioSetting.AUDIO_ENABLED)) {
            appendAudioSdp(sdp, port, CameraSurface.AUDIO_SAMPLE_RATE, CameraSurface.AUDIO_CHANNELS);
        }
    }

    public static void appendAudioSdp(StringBuilder sdp, int port, int sampleRate, int channels) {
        sdp.append("m=audio " + port + " RTP/AVP 97\r\n");
        sdp.append("a=rtpmap:97 mpeg4-generic/" + sampleRate + "/" + channels + "\r\n");
        sdp.append("a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;config="
                + MiscUtil.toHex(buildConfig(sampleRate, channels)).replace(" ", "")
                + ";sizelength=13;indexlength=3;indexdeltalength=3\r\n");
        sdp.append("a=control:trackID=1\r\n");
    }

    /** AAC-LC config: the table index of the rate, or index 15 and the rate in 24 bits. */
    public static byte[] buildConfig(int sampleRate, int channels) {
        int index = 15;
        for (int i = 0; i < RATES.length; i++) if (RATES[i] == sampleRate) index = i;
        if (index != 15) return new byte[] {(byte) (0x10 | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
        long v = (2L << 35) | (15L << 31) | ((long) (sampleRate & 0xffffff) << 7) | ((long) channels << 3);
        return new byte[] {(byte) (v >> 32), (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
