/*
 * Robolectric tests that drive the app's RTSP server on loopback as a player would and check what
 * arrives: H.264 over RTP with STAP-A ahead of key frames and FU-A fragments, AAC with AU headers,
 * RTCP sender reports, interleaved TCP frames, 400 replies, stream options read from the URL, and
 * a decode by an ffmpeg process. Before each test, open stores 320x240 at 15 fps with recording
 * off, opens a PhoneHost over a temporary SD folder and taps it, running the main looper on both
 * sides of the tap. After each test, quit closes the host. Between requests the tests loop the
 * host so that main-looper work runs.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RTSP clients of the live camera, over UDP and TCP, as a player meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class})
public class StreamingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PhoneHost host;
    // Stream options go in a query placed before the track suffix, as in URL +
    // "?mic=on/trackID=0".
    private static final String URL = "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera";

    @Before
    public void open() throws Exception {
        // These are stored before PhoneHost.open, so capture starts at 320x240 and 15 fps.
        // streamOptionsAreStoredAndCamerasSwitch relies on that 15 surviving an unusable fps=x.
        Preferences p = App.getPreferences();
        p.setString(VideoSetting.VIDEO_ACTIVE_RESOLUTION, "320x240");
        p.setInt(VideoSetting.VIDEO_ACTIVE_FPS, 15);
        p.setBoolean(SettingKey.RTSP_ENABLE_RECORDING, false);
        host = PhoneHost.open(tmp.newFolder("sdcard"));
        host.loop(500);
        host.tap();
        host.loop(500);
    }

    @After
    public void quit() {
        host.quit();
    }

    // Sends one request and returns its status code. Each extra header is sent as a whole "Name:
    // value" string, for example the Transport line.
    private int request(RtspClient c, String method, String url, String... headers) throws Exception {
        return host.call(() -> c.request(method, url, headers));
    }

    // The RTCP socket must sit on the RTP port plus one: RTP on 50000 needs RTCP on 50001. If that
    // bind fails, the RTP socket is closed and the loop tries again with a new ephemeral port. The
    // bind fails when the port is taken or when RTP got 65535.
    private static DatagramSocket[] udpPair() throws Exception {
        for (;;) {
            DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            try {
                DatagramSocket rtcp = new DatagramSocket(rtp.getLocalPort() + 1, InetAddress.getByName("127.0.0.1"));
                rtp.setSoTimeout(5000);
                rtcp.setSoTimeout(10000);
                return new DatagramSocket[] {rtp, rtcp};
            } catch (Exception e) {
                rtp.close();
            }
        }
    }

    private static byte[] receive(DatagramSocket s) throws Exception {
        // A datagram longer than 2000 bytes is cut to fit the buffer. The copy keeps only the
        // received length, so length checks see the real packet size.
        DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
        s.receive(p);
        byte[] data = new byte[p.getLength()];
        System.arraycopy(p.getData(), 0, data, 0, data.length);
        return data;
    }

    @Test
    public void udpClientGetsH264AacAndSenderReports() throws Exception {
        // Each track gets its own RTP/RTCP pair, announced to the server as client_port=rtp-rtcp.
        DatagramSocket[] video = udpPair(), audio = udpPair();
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            assertEquals(200, request(c, "OPTIONS", URL));
            assertEquals(200, request(c, "DESCRIBE", URL));
            // turning the microphone on restarts capture with audio
            assertEquals(200, request(c, "SETUP", URL + "?mic=on/trackID=0", "Transport: RTP/AVP;unicast;client_port=" + video[0].getLocalPort() + "-" + video[1].getLocalPort()));
            // SETUP with mic=on has already stored audio as enabled by the time the reply comes
            // back.
            assertTrue(App.getPreferences().getBoolean(AudioSetting.AUDIO_ENABLED));
            String transport = c.headers.get("Transport");
            assertTrue(transport, transport.matches("RTP/AVP/UDP;unicast;ssrc=\\w+;destination=127.0.0.1;client_port=\\d+-\\d+;server_port=\\d+-\\d+;mode=play"));
            // The SSRC is hex and may exceed the int range. "ffffffff" parses as the long
            // 4294967295, and the cast gives -1, the same value getInt reads from the sender
            // report.
            int ssrc = (int) Long.parseLong(transport.replaceAll(".*ssrc=(\\w+);.*", "$1"), 16);
            assertEquals(200, request(c, "SETUP", URL + "/trackID=1", "Transport: RTP/AVP;unicast;client_port=" + audio[0].getLocalPort() + "-" + audio[1].getLocalPort()));
            assertEquals(200, request(c, "PLAY", URL));
            host.loop(300);
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // The foreground notification names the client once PLAY has run and the looper has
            // turned for 300 ms.
            assertEquals("Connected: 127.0.0.1", shadowOf(shadowOf(nm).getNotification(App.NOTIFICATION_ID)).getContentText());

            boolean stapBeforeIdr = false, fuA = false;
            int lastType = 0;
            long firstTs = -1, lastTs = 0;
            for (int i = 0; i < 150; i++) {
                byte[] p = receive(video[0]);
                // Masking with 0x7f drops the marker bit, leaving payload type 96 for H.264.
                assertEquals(96, p[1] & 0x7f);
                // Byte 12 is the first payload byte after the fixed 12-byte RTP header. For FU-A
                // (type 28), the real NAL type is in the FU header at byte 13.
                int type = p[12] & 0x1f, nal = type == 28 ? p[13] & 0x1f : type;
                // An IDR counts where it begins: a whole NAL of type 5, or an FU-A carrying type 5
                // whose start bit 0x80 is set. The flag records whether the packet just before was
                // a STAP-A (type 24), which carries the parameter sets.
                if (nal == 5 && (type != 28 || (p[13] & 0x80) != 0)) stapBeforeIdr |= lastType == 24;
                if (type == 28) {
                    fuA = true;
                    // the marker bit is set on the fragment with the end bit only
                    assertEquals((p[13] & 0x40) != 0, (p[1] & 0x80) != 0);
                }
                lastType = type;
                // Bytes 4 to 7 hold the RTP timestamp. Masking keeps it unsigned, so values above
                // 2^31 still increase.
                long ts = ByteBuffer.wrap(p, 4, 4).getInt() & 0xffffffffL;
                if (firstTs < 0) firstTs = ts;
                lastTs = ts;
            }
            assertTrue(stapBeforeIdr);
            assertTrue(fuA);
            // At the 90 kHz clock, more than 30000 ticks means the 150 packets span over a third
            // of a second of video.
            assertTrue("90 kHz timestamps " + (lastTs - firstTs), lastTs - firstTs > 30000);

            byte[] aac = receive(audio[0]);
            assertEquals(97, aac[1] & 0x7f);
            // The AU-headers-length field is in bits, so 16 means exactly one 2-byte AU header.
            assertEquals(16, ((aac[12] & 0xff) << 8) | (aac[13] & 0xff));
            // The AU size is 13 bits over bytes 14 and 15. Bytes 0x09 and 0x60 give (9 << 5) |
            // (0x60 >> 3) = 288 + 12 = 300.
            int auSize = ((aac[14] & 0xff) << 5) | ((aac[15] & 0xff) >> 3);
            // With one AU per packet, the payload is the whole packet minus the 12-byte RTP header
            // and the 4-byte AU header section.
            assertEquals(aac.length - 16, auSize);

            // reports go out by the phone's clock, which runs with the main looper
            byte[] report = host.call(() -> receive(video[1]));
            // A sender report with no report blocks is 28 bytes: a 4-byte header, a 4-byte SSRC
            // and 20 bytes of sender info. Payload type 200 marks a sender report.
            assertEquals(28, report.length);
            assertEquals(200, report[1] & 0xff);
            // The report carries the same SSRC that SETUP announced for the video track.
            assertEquals(ssrc, ByteBuffer.wrap(report, 4, 4).getInt());

            assertEquals(200, request(c, "PAUSE", URL));
            host.loop(300);
            // The drain ends only after 500 ms with no video packet, so it also shows that PAUSE
            // stopped the sending.
            video[0].setSoTimeout(500);
            try {
                while (true) receive(video[0]);
            } catch (java.net.SocketTimeoutException drained) {
            }
            assertEquals(200, request(c, "PLAY", URL));
            video[0].setSoTimeout(5000);
            // A packet arriving within 5 s shows that the second PLAY resumed the stream.
            receive(video[0]);
            assertEquals(200, request(c, "GET_PARAMETER", URL));
            // TEARDOWN closes the session, connection included
            c.out.write(("TEARDOWN " + URL + " RTSP/1.0\r\nCSeq: 9\r\n\r\n").getBytes("UTF-8"));
            // The first read must already hit end of stream. So the server closes the connection
            // without sending any bytes of a reply.
            assertEquals(-1, (int) host.call(() -> c.in.read()));
        }
        // the last client left: streaming stops and the preview comes back
        assertTrue(host.status(), host.until(() -> host.status().startsWith("Camera ready"), 5000));
    }

    @Test
    public void tcpClientGetsInterleavedFramesAndStatusCountsPackets() throws Exception {
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            // With TCP, SETUP needs neither OPTIONS nor DESCRIBE first, and no client ports.
            assertEquals(200, request(c, "SETUP", URL + "/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            assertTrue(c.headers.get("Transport").startsWith("RTP/AVP/TCP;unicast;ssrc="));
            assertEquals(200, request(c, "PLAY", URL));
            // An array, so the lambda can update flags that must be effectively final.
            boolean[] seen = new boolean[2];
            host.call(() -> {
                while (!(seen[0] && seen[1])) {
                    Object[] frame = c.readFrame();
                    // Channel 0 must carry RTP with payload type 96. Channel 1 must carry an RTCP
                    // sender report (200). Reading continues until both have been seen.
                    seen[0] |= (int) frame[0] == 0 && (((byte[]) frame[1])[1] & 0x7f) == 96;
                    seen[1] |= (int) frame[0] == 1 && (((byte[]) frame[1])[1] & 0xff) == 200;
                }
                return null;
            });
            host.loop(1200);
            // The status text has two spaces before "Packets sent", and the count must be at least
            // 1.
            assertTrue(host.status(), host.status().matches("Server running  Packets sent: [1-9]\\d*.*"));
        }
    }

    @Test
    public void setupWithoutTheActivityStartsTheEncodersWhileTheStartFlagHolds() throws Exception {
        // Runs without the activity. SETUP and PLAY alone must still start the encoders, so an RTP
        // frame arrives on channel 0.
        host.leave();
        host.loop(500);
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            assertEquals(200, request(c, "SETUP", URL + "/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            assertEquals(200, request(c, "PLAY", URL));
            assertEquals(0, (int) host.call(() -> c.readFrame())[0]);
        }
    }

    @Test
    public void ffmpegDecodesTheLiveVideo() throws Exception {
        // Needs an ffmpeg binary on the PATH. It pulls over TCP, decodes 10 video frames and
        // discards them. Its stderr is merged into the stream the reader thread collects.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-rtsp_transport", "tcp", "-i", URL, "-frames:v", "10", "-f", "null", "-")
                .redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = ffmpeg.getInputStream().read()) != -1; ) out.append((char) b);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // The main looper runs in 100 ms steps while ffmpeg works, for at most 60 s, so the server
        // keeps serving.
        for (int i = 0; i < 600 && ffmpeg.isAlive(); i++) host.loop(100);
        assertTrue(ffmpeg.waitFor(1, TimeUnit.SECONDS));
        reader.join(1000);
        assertEquals(out.toString(), 0, ffmpeg.exitValue());
        assertTrue(out.toString(), out.toString().contains("Video: h264"));
        // ffmpeg's progress line must report exactly 10 frames decoded.
        assertTrue(out.toString(), out.toString().matches("(?s).*frame=\\s*10 .*"));
    }

    @Test
    public void requestsTheServerCannotServeGet400() throws Exception {
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            // In order: UDP transport without client_port, the RECORD method, and a track ID with
            // no track behind it.
            assertEquals(400, request(c, "SETUP", URL + "/trackID=0", "Transport: RTP/AVP;unicast"));
            assertEquals(400, request(c, "RECORD", URL));
            assertEquals(400, request(c, "SETUP", URL + "/trackID=5", "Transport: RTP/AVP;unicast;client_port=5000-5001"));
        }
    }

    @Test
    public void streamOptionsAreStoredAndCamerasSwitch() throws Exception {
        Preferences p = App.getPreferences();
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            assertEquals(200, request(c, "SETUP", URL + "?fps=x&res=176x144&mic=off/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            // fps=x is not a number, so the stored 15 is kept. res and mic are still applied.
            assertEquals(15, p.getInt(VideoSetting.VIDEO_ACTIVE_FPS));
            assertEquals("176x144", p.getString(VideoSetting.VIDEO_ACTIVE_RESOLUTION));
            assertEquals(0, p.getInt(CameraKey.CAMERA_ACTIVE_CAMERA));
        }
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            // The /front path selects camera 1. fps=10 is stored at once, while the camera switch
            // shows only after the looper has run.
            assertEquals(200, request(c, "SETUP", "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/front?fps=10/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            assertEquals(10, p.getInt(VideoSetting.VIDEO_ACTIVE_FPS));
            host.loop(500);
            assertEquals(1, p.getInt(CameraKey.CAMERA_ACTIVE_CAMERA));
            assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        }
    }

    @Test
    public void vp8FramesGetTheStartBitOnTheirFirstPacketOnly() throws Exception {
        Logger controller = new ControllerFactory("Test", null, false).create();
        NetworkManager manager = new NetworkManager();
        manager.init(controller);
        OutputControl output = new OutputControl(controller, manager);
        // Builds the output pipeline directly, without the host, for the VP8 MIME type. The RTP
        // socket of track 0 must then be the VP8 packetizer.
        EncoderCallback encoder = output.buildOutputInterface("video/x-vnd.on2.vp8", true);
        RtpSocket socket = output.getRtpSocket(0, null, false);
        assertTrue(socket instanceof Vp8Packetizer);
        DatagramSocket[] client = udpPair();
        socket.open("127.0.0.1", client[0].getLocalPort());
        // The socket is unpaused by hand, since this test never goes through PLAY.
        socket.setPaused(false);
        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        info.set(0, 3000, 0, 0);
        // The frame is 3000 bytes, enough to be split over several packets.
        encoder.onFrame(ByteBuffer.allocate(3000), info);
        ArrayList<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) starts.add(receive(client[0])[12] & 0xff);
        // Byte 12 is the first byte of the VP8 payload descriptor. 16 (0x10) is its start bit, set
        // on the frame's first packet and clear on the next two.
        assertEquals("[16, 0, 0]", starts.toString());
        socket.close();
        // Closing leaves the paused state as it was set.
        assertFalse(socket.isPaused());
    }
}
