package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Takes one encoder's output: its format, its codec config and every frame.
 */
public interface EncoderCallback {
    void onOutputFormat(MediaFormat format);
    void onFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);
    default void onStartParams(String fmtp, int clockRate) {}
    default void onCodecConfig(ByteBuffer buffer, int length) {}
    default void setStreamName(String id, int tag) {}
}
