/*
 * Base RTP sender for encoder output. Subclasses write payloads into a ring of 1300-byte buffers
 * whose version, payload type and SSRC are preset by open; queuePacket completes the header and
 * advances writeIndex. A thread started by open drains the ring from readIndex to writeIndex. It
 * sends each packet by UDP or, after setOutput, with a 4-byte interleave header on a shared
 * stream, and reports each one to an RtcpSender. One producer and this consumer share the ring
 * through the volatile indices.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.miv.rtspcamera.R;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Random;

public class RtpSocket implements Runnable, EncoderCallback {
    private DatagramSocket socket = null;
    private int clockRate =  90000;
    private InetAddress address;
    private int ssrc, sequence = 0, payloadType;
    private String mimeType;
    private OutputStream output;
    private Logger controller;
    /**
     * bufferCount is the ring size; skipCount counts nextBuffer calls refused because the ring was
     * full, and lastSkipCount is the value last shown through StatsCounter.
     */
    private int bufferCount = 0, skipCount = 0, lastSkipCount = 0;
    private String overloadMessage;
    private byte[] interleavedHeader;
    private byte[][] buffers;
    private DatagramPacket[] packets;
    private long[] timestamps;
    private volatile int writeIndex = 0, readIndex = 0;
    private volatile boolean running = true;
    private volatile boolean paused = false;
    private RtcpSender rtcpSender;

    /**
     * The random SSRC is shared with the RtcpSender. If its socket cannot be created, rtcpSender
     * stays null and no reports are sent.
     */
    public RtpSocket(Logger c, int bc, String mimeType, int payloadType) {
        controller = c;
        bufferCount = bc;
        this.mimeType = mimeType;
        this.payloadType = payloadType;
        this.ssrc = new Random().nextInt();
        try {
            rtcpSender = new RtcpSender(ssrc);
        } catch (SocketException e) {
            controller.logError("RtpSocket", "rtcp", e);
        }
    }

    private static void writeBigEndian(byte[] array, long number, int startIndex, int endIndex) {
        for (int i = endIndex - 1; i >= startIndex; i--) {
            array[i] = (byte) (number % 256);
            number >>= 8;
        }
    }

    /**
     * Returns the int counter plus one, while packets carry only its low 16 bits.
     */
    public int getNextSequence() {
        return sequence + 1;
    }

    public void notifyThread() {
        synchronized (this) { notify(); }
    }

    public void setClockRate(int rate) {
        clockRate = rate;
    }

    /**
     * Must follow a successful nextBuffer because it fills the slot at writeIndex; length is the
     * payload size, and 12 is added for the header. The marker bit (0x80 of byte 1) is set only on
     * a frame's last packet. The timestamp goes from microseconds to clock units: at 90000 Hz,
     * 1500000 us gives 135000.
     */
    public void queuePacket(int length, long timestamp, boolean lastPacket) {
        packets[writeIndex].setLength(length + 12);
        byte[] data = buffers[writeIndex];
        data[1] &= 0x7f;
        if (lastPacket) data[1] |= 0x80;
        sequence++;
        writeBigEndian(data, sequence, 2, 4);
        timestamp = (clockRate * timestamp) / 1000000;
        writeBigEndian(data, timestamp, 4, 8);
        if (timestamps != null) {
            timestamps[writeIndex] = timestamp;
        }
        // writeIndex moves only after the slot is complete, because the sender thread reads up to
        // it.
        writeIndex++;
        if (writeIndex >= bufferCount) writeIndex = 0;
        StatsCounter.addCount(0, 1);
    }

    @Override
    public void onOutputFormat(MediaFormat format) {

    }

    /**
     * open checks output to decide whether to set UDP destinations and create a socket, so the
     * order of these two calls matters; RTCP reports use channel + 1.
     */
    public void setOutput(OutputStream output, int channel) {
        this.output = output;
        interleavedHeader = new byte[] {36, (byte) channel, 0, 0};
        if (rtcpSender != null) {
            this.rtcpSender.setOutput(output, (byte) (channel + 1));
        }
    }

    @Override
    public void setStreamName(String id, int tag) {

    }

    @Override
    public void onCodecConfig(ByteBuffer buf, int length) {

    }

    @Override
    public void onFrame(ByteBuffer codecBuffer, MediaCodec.BufferInfo bufferInfo) {

    }

    public void setPaused(boolean state) {
        paused = state;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Estimates the packets needed as length / 1272 + 2 and compares them with the free slots.
     * With 500 slots, writeIndex 10 and readIndex 5, 495 are free, and a 5000-byte frame needs 3 +
     * 2 = 5. A frame needing the whole ring or more fits only when the ring is empty.
     */
    public boolean hasRoomFor(int length) {
        int numberOfPackets = length / 1272  + 2;
        int available;
        if(writeIndex >= readIndex) available = bufferCount - (writeIndex - readIndex);
        else available = (readIndex - writeIndex);
        if (numberOfPackets < bufferCount) return available >= numberOfPackets;
        return (available == bufferCount);
    }

    /**
     * Returns null while closed or paused, or when the slot after writeIndex is readIndex. That
     * keeps one slot empty, so equal indices mean empty and a 500-slot ring holds at most 499
     * packets.
     */
    public byte[] nextBuffer() {
        if (!running || paused) return null;
        if ((writeIndex + 1) == readIndex || (writeIndex == bufferCount - 1 && readIndex == 0)) {
            skipCount++;
            return null;
        }
        return buffers[writeIndex];
    }

    /**
     * A port is 0 where no socket exists: before open, in interleaved mode, or without RTCP.
     */
    public int[] getPorts() {
        int dataPort = 0, rtcpPort = 0;
        if (socket != null) dataPort = socket.getLocalPort();
        if (rtcpSender != null) rtcpPort = rtcpSender.getLocalPort();
        return new int[] {dataPort, rtcpPort};
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Clears running and wakes the sender so run leaves its loop; the skip count is logged once
     * here.
     */
    public void close() {
        try {
            running = false;
            synchronized (this) {
                notify();
            }
            if (skipCount > 0) ErrorLog.logError("RtpSocket", "skipPacketCount " + skipCount);
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (rtcpSender != null) rtcpSender.close();
        } catch (Exception e) {
            ErrorLog.logError("RtpSocket", "close", e);
        }
    }

    /**
     * RTCP goes to port + 1, and timestamps are allocated only when RTCP is active because run
     * reads them for reports. Any failure, including the name lookup, is logged, and no thread is
     * started.
     */
    public void open(String dest, int port) {
        try {
            address = InetAddress.getByName(dest);

            if (rtcpSender != null) {
                rtcpSender.setDestination(address, port + 1);
                timestamps = new long[bufferCount];
            }

            overloadMessage = App.getContext().getString(R.string.overload_pasket_loss) + ": ";
            buffers = new byte[bufferCount][];
            packets = new DatagramPacket[bufferCount];
            for(int i = 0; i < bufferCount; i++) {
                final byte[] buffer = new byte[1300];
                writeBigEndian(buffer, ssrc, 8, 12);
                DatagramPacket packet = new DatagramPacket(buffer, 1);
                if (output == null) {
                    packet.setPort(port);
                    packet.setAddress(address);
                }
                packets[i] = packet;
                buffer[0] = (byte) 0x80;
                buffer[1] = (byte) payloadType;
                buffers[i] = buffer;
            }
            if (output == null) socket = new DatagramSocket();
            new Thread(this).start();
        } catch (Exception e) {
            controller.logError("RtpSocket", "create", e);
        }
    }

    public int getSsrc() {
        return ssrc;
    }

    @Override
    public void run() {
        try {
            while (controller.isRunning() && running) {
                int length;
                // Wakes on notifyThread or after one second at the latest, then drains every
                // queued packet. A packet queued before the wait is not waited for.
                synchronized (this) { if (readIndex == writeIndex) wait(1000); }
                while (readIndex != writeIndex) {
                    length = packets[readIndex].getLength();
                    if (output == null) socket.send(packets[readIndex]);
                    else {
                        // The interleave length is the whole RTP packet, 12-byte header included,
                        // in two big-endian bytes.
                        interleavedHeader[2] = (byte) (length >> 8);
                        interleavedHeader[3] = (byte) (length & 0xFF);
                        try {
                            synchronized (output) {
                                output.write(interleavedHeader);
                                output.write(buffers[readIndex], 0, length);
                            }
                        } catch (SocketException ignored) {

                        }
                    }
                    // readIndex advances only after the send, and only then does nextBuffer see
                    // the slot as free.
                    readIndex++;
                    if (readIndex >= bufferCount) readIndex = 0;
                    if (skipCount != lastSkipCount) {
                        StatsCounter.setDetail(overloadMessage + skipCount);
                        lastSkipCount = skipCount;
                    }
                    if (rtcpSender != null) {
                        // The slot before the new readIndex holds the packet just sent; adding
                        // bufferCount keeps the index non-negative after a wrap, so with readIndex
                        // 0 and 500 slots it reads slot 499.
                        rtcpSender.update(length, timestamps[(readIndex + bufferCount - 1) % bufferCount]);
                    }
                }
            }
        } catch (InterruptedException ignored) {

        } catch (Exception e) {
            // Errors raised after close or after the controller stops end the thread without
            // logging.
            if (controller.isRunning() && running) controller.logError("RtpSocket", "run", e);
        }
    }
}
