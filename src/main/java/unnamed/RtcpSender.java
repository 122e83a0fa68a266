/*
 * Builds a 28-byte RTCP sender report with no report blocks and updates its packet and octet
 * counts as RTP packets are sent. Once enough time has built up, it stamps the current and RTP
 * times and sends the report. Reports go by UDP, or with a 4-byte interleave header over a stream
 * set through setOutput.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class RtcpSender {
        private DatagramSocket socket;
        private DatagramPacket packet;
        private OutputStream output;
        private byte[] header;
        private int port;
        private int packetTally;
        private int octetCount;
        private byte[] buffer;
        private long elapsedSinceReport;
        private long lastTime;
        private long reportInterval;
        private long now;

        /**
         * Sender reports for the stream with this SSRC, every three seconds, from a UDP socket of
         * their own.
         */
        public RtcpSender(int ssrc) throws SocketException {
            buffer = new byte[28];
            // Sets version 2 with a report count of zero, and packet type 200, a sender report.
            buffer[0] = (byte) 0x80;
            buffer[1] = (byte) 200;
            // A length field of 6 means seven 32-bit words, the full 28 bytes.
            writeBigEndian(6, 2, 4);
            writeBigEndian(ssrc, 4, 8);
            // Interleave header: '$' (36), a channel byte set by setOutput, and the big-endian
            // length 28.
            header = new byte[] {36, 0, 0, 28};
            reportInterval = 3000;
            socket = new DatagramSocket();
            packet = new DatagramPacket(buffer, 28);
        }

        public void close() {
            socket.close();
        }

        public int getLocalPort() {
            if (socket != null) return socket.getLocalPort();
            return 0;
        }

        /**
         * Counts every RTP packet and its bytes, and adds elapsed time from the monotonic clock;
         * the first call adds nothing. With calls one second apart, the fourth call sends, when
         * 3000 ms have built up.
         */
        public void update(int length, long timestamp) throws IOException {
            packetTally++;
            octetCount += length;
            writeBigEndian(octetCount, 24, 28);
            writeBigEndian(packetTally, 20, 24);
            now = SystemClock.elapsedRealtime();
            elapsedSinceReport += (lastTime != 0 ? now - lastTime : 0);
            lastTime = now;
            if (reportInterval > 0 && elapsedSinceReport >= reportInterval) {
                sendReport(System.nanoTime(), timestamp);
                elapsedSinceReport = 0;
            }
        }

        public void setOutput(OutputStream stream, byte channelIdentifier) {
            output = stream;
            header[1] = channelIdentifier;
        }

        /**
         * A port of -1 keeps the earlier port and changes only the address.
         */
        public void setDestination(InetAddress dest, int rtcpPort) {
            if (rtcpPort != -1) {
                port = rtcpPort;
                packet.setPort(rtcpPort);
            }
            packet.setAddress(dest);
        }

        /**
         * Fills bytes endIndex-1 down to startIndex with the low bytes of number, so only the low
         * (endIndex - startIndex) bytes are kept.
         */
        private void writeBigEndian(long number, int startIndex, int endIndex) {
            for (int i = endIndex - 1; i >= startIndex; i--) {
                buffer[i] = (byte) (number % 256);
                number >>= 8;
            }
        }

        private void sendReport(long curTs, long rtpTs) throws IOException {
            // Splits the nanosecond time into whole seconds and a 32-bit fraction: 1.5 s gives hb
            // 1 and lb 2147483648.
            long hb = curTs / 1000000000L;
            long lb = ( ( curTs - hb * 1000000000L ) * 4294967296L )/1000000000L;
            writeBigEndian(hb, 8, 12);
            writeBigEndian(lb, 12, 16);
            writeBigEndian(rtpTs, 16, 20);
            if (output == null) {
                packet.setLength(28);
                socket.send(packet);
            } else {
                // Locks the stream shared with RtpSocket so RTP writes cannot split the header
                // from the report; write errors are dropped.
                synchronized (output) {
                    try {
                        output.write(header);
                        output.write(buffer, 0, 28);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
