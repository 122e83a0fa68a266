package unnamed;

import java.nio.ByteBuffer;

public interface CodecCallback extends EncoderCallback {
    void onStatus(String msg, int value);
    void onFrameReleased(ByteBuffer buffer, int index);
}
