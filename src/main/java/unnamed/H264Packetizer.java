/*
 * Turns H.264 encoder output into RTP payloads. SPS and PPS, taken from the output format or the
 * codec-config buffer, are kept as one STAP-A unit and sent ahead of each IDR frame. Each frame
 * then becomes either one single-NAL packet or a run of FU-A fragments. Payloads are written after
 * the 12-byte RTP header into buffers from the RtpSocket ring, then queued, and the sender thread
 * is woken.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class H264Packetizer extends RtpSocket {
    private byte[] configBytes = null;
    /**
     * Counts frames whose NAL is an SPS or PPS. After more than five, configBytes is dropped, so
     * the stored sets stop being prepended and the in-stream ones go out as ordinary packets.
     */
    private int spsPpsSeen = 0;
    private int packetCount = 0;
    private String streamId;
    private Logger controller;
    public H264Packetizer(Logger c) {
        // Sets 500 ring slots and dynamic payload type 96.
        super(c, 500, "video/avc", 96);
        controller = c;
    }

    @Override
    public void onOutputFormat(MediaFormat format) {
        try {
            // Element 0 is passed as the PPS and element 1 as the SPS, matching the parameter
            // order of setStreamParameters.
            byte[][] params = NalParser.parseFormat(format);
            if (params != null) setStreamParameters(params[0], params[1]);
        } catch (Exception e) {
            Log.w("H264Packetizer", "newOutputFormat", e);
        }
    }

    @Override
    public void setStreamName(String id, int tag) {
        streamId = id;
    }

    @Override
    public void onCodecConfig(ByteBuffer buf, int length) {
        // Codec-config buffers are parsed only while no parameters are stored; once configBytes is
        // set, later ones are ignored.
        if (configBytes == null) {
            try {
                byte[][] params = NalParser.parseBuffer(buf, length);
                if (params != null) setStreamParameters(params[0], params[1]);
            } catch (Exception e) {
                ErrorLog.logError("H264Packetizer", "codecConfig", e);
            }
        }
    }

    @Override
    public void onFrame(ByteBuffer codecBuffer, MediaCodec.BufferInfo bufferInfo) {
        int length = bufferInfo.size;
        try {
            // skip the 4-byte start code if the frame begins with one
            if (codecBuffer.getInt() == 0x01000000) {
                length -= 4;
            } else {
                // Otherwise the four bytes just read are put back, so the NAL header is read from
                // the start of the frame. A frame shorter than four bytes throws here and is
                // logged by the catch.
                codecBuffer.position(codecBuffer.position() - 4);
            }
            byte nal = codecBuffer.get();
            // The low five bits of the NAL header give its type: 7 is SPS, 8 is PPS and 5 is an
            // IDR slice. length drops by one because the header byte is written separately.
            int type = nal & 0x1f;
            length--;
            if (type == 7 || type == 8) {
                Log.w("H264Packetizer", "SPS and PPS exists in stream.");
                spsPpsSeen++;
                if (spsPpsSeen > 5)
                    configBytes = null;
            }

            packetCount++;
            if (configBytes == null) {
                // With no stored parameters and none seen in the stream, frame 201 onward throws
                // before anything is queued, and the catch logs it.
                if (spsPpsSeen == 0 && packetCount > 200) {
                    throw new Exception("SPS and PPS not found");
                }
            }
            // IDR frame: send the stored SPS/PPS first
            if (type == 5 && configBytes != null) {
                byte[] buf = nextBuffer();
                if (buf == null) return;
                // Offset 12 skips the RTP header, which queuePacket fills in.
                System.arraycopy(configBytes, 0, buf, 12, configBytes.length);
                queuePacket(configBytes.length, bufferInfo.presentationTimeUs, true);
            }
            // 1259 payload bytes plus the NAL header make 1260 bytes, which with the 12-byte RTP
            // header fit the 1300-byte buffer.
            if (length <= 1259) {
                byte[] buf = nextBuffer();
                if (buf == null) return;
                buf[12] = nal;
                codecBuffer.get(buf, 12 + 1, length);
                queuePacket(length + 1, bufferInfo.presentationTimeUs, true);
            } else {
                // FU-A fragmentation
                byte startBit = (byte) 0x80;
                // The FU indicator keeps the NRI bits of the NAL header with type 28. The FU
                // header carries the original type plus the start bit 0x80 on the first fragment,
                // and 0x40 is added on the last one. For example, 3000 body bytes go out as
                // fragments of 1258, 1258 and 484, and only the last gets the end bit and the
                // marker.
                byte indicator = (byte)((nal & 0x60 & 0xFF) + 28);
                byte header = (byte)((nal & 0x1F) + startBit);
                while (length > 0) {
                    byte[] buf = nextBuffer();
                    if (buf == null) return;
                    buf[12] = indicator;
                    buf[12 + 1] = header;
                    int len = length;
                    if (len > 1258)
                        len = 1258;
                    codecBuffer.get(buf, 12 + 2, len);
                    length -= len;
                    if (length  <= 0) buf[12 + 1] += 0x40;
                    queuePacket(len + 2, bufferInfo.presentationTimeUs, length <= 0);
                    // Clears the start bit for every fragment after the first.
                    header &= 0x7f;
                }
            }
        } catch (Exception e) {
            controller.logError("H264Packetizer", "pack " + length + " " + bufferInfo.size + " " + codecBuffer.limit(), e);
        }
        // Reached after a full frame or a logged error; the early returns taken when no buffer is
        // free skip it.
        notifyThread();
    }

    /**
     * Layout: STAP-A header 0x18, a 2-byte big-endian size and the SPS, then a 2-byte size and the
     * PPS. A 10-byte SPS and a 4-byte PPS give 1 + 2 + 10 + 2 + 4 = 19 bytes. A null argument
     * leaves earlier parameters unchanged.
     */
    public void setStreamParameters(byte[] pps, byte[] sps) {
        if (pps == null || sps == null) return;
        try {
            configBytes = new byte[sps.length + pps.length + 3 + 1 + 1]; //stap-a nals
            configBytes[0] = 0x18; //stap-a nal
            configBytes[1] =  (byte) (sps.length >> 8);
            configBytes[2] = (byte) (sps.length & 0xFF);
            configBytes[sps.length + 3] =  (byte) (pps.length >> 8);
            configBytes[sps.length + 4] = (byte) (pps.length & 0xFF);
            System.arraycopy(sps, 0, configBytes, 3, sps.length);
            System.arraycopy(pps, 0, configBytes, sps.length + 5, pps.length);

            // Parameters are stored under the stream id only after setStreamName has supplied one.
            if (streamId != null) CodecUtil.storeParameters(streamId, pps, sps);
        } catch (Exception e) {
            controller.logError("H264Packetizer", "setStreamParameters", e);
        }
    }
}
