/*
 * Splits each VP8 frame into RTP packets of at most 1259 payload bytes, each preceded by a
 * one-byte payload descriptor. Its start bit (0x10) is set only on the first packet, and only the
 * last packet carries the marker; for example, 3000 bytes go out as 1259, 1259 and 482.
 */
package unnamed;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class Vp8Packetizer extends RtpSocket {

    private Logger controller;
    public Vp8Packetizer(Logger c) {
        super(c, 500, "video/x-vnd.on2.vp8",  96);
        controller = c;
    }

    @Override
    public void onFrame(ByteBuffer codecBuffer, MediaCodec.BufferInfo bufferInfo) {
        int length =  bufferInfo.size;
        boolean startBit = true;
        while (length > 0) {
            try {
                byte[] buf = nextBuffer();
                // A full ring drops the rest of the frame, and this return also skips
                // notifyThread.
                if (buf == null) return;
                buf[12] = (byte)(startBit ? 0x10 : 0);
                int len = length;
                if (len > 1259) {
                    len = 1259;
                }
                codecBuffer.get(buf, 12 + 1, len);
                length -= len;
                queuePacket(len + 1, bufferInfo.presentationTimeUs, length <= 0);
                startBit = false;
            } catch (Exception e) {
                // A failed copy or queue stops the frame, but the packets already queued are still
                // sent once notifyThread runs.
                controller.logError("VP8Packetizer", "pack", e);
                break;
            }
        }
        notifyThread();
    }
}
