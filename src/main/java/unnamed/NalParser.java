/*
 * Pulls H.264 parameter sets from an encoder's output format or from a codec-config buffer, and
 * hands the bytes to H264Utils to split.
 */
package unnamed;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * {pps, sps} from an encoder's output format (csd-0, csd-1) or its codec-config buffer.
 */
public class NalParser {
    public static byte[][] parseFormat(MediaFormat format) {
        byte[] sps = bytes(format.getByteBuffer("csd-0"), -1);
        byte[] pps = bytes(format.getByteBuffer("csd-1"), -1);
        return H264Utils.extractParameterSets(H264Utils.concat(sps, pps));
    }

    public static byte[][] parseBuffer(ByteBuffer buffer, int length) {
        return H264Utils.extractParameterSets(bytes(buffer, length));
    }

    private static byte[] bytes(ByteBuffer buffer, int length) {
        if (buffer == null) return null;
        ByteBuffer b = buffer.duplicate();
        // A length of zero, a negative one or one beyond the remaining bytes takes all that
        // remain; the duplicate leaves the caller's position as it was.
        int n = length > 0 && length <= b.remaining() ? length : b.remaining();
        byte[] data = new byte[n];
        b.get(data);
        return data;
    }
}
