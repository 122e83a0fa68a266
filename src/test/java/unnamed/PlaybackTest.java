/*
 * Checks playback of recorded segments over RTSP against the app run through PhoneHost on a
 * temporary SD folder. A clip is made once with ffmpeg, and each test copies it as finished
 * segments named the way the recorder names them. The test then starts the app, waits for the RTSP
 * port and talks to it through RtspClient, a UDP socket or ffmpeg itself. Span names are built
 * from first, so the checks hold at any time of day, and quit ends the host after each test.
 */
package unnamed;

import com.miv.rtspcamera.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** Playback of recordings over RTSP, on segments made by ffmpeg and named as the recorder names them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class})
public class PlaybackTest {
    // Made once for the whole class and removed when the JVM exits.
    static File clip;
    PhoneHost host;
    @Rule
    public TemporaryFolder sd = new TemporaryFolder();
    int rtsp = PhoneHost.RTSP_PORT, http = PhoneHost.HTTP_PORT;
    // Base URL; span names such as record or the minute name are appended to it.
    String URL = "rtsp://127.0.0.1:" + rtsp + "/";
    /** Start of the first segment, 55 s into the minute three or four minutes ago: the second ends in the next minute, in the same hour. */
    long first = first();
    // With first at 14:07:55 this ends in _1407, the span of that whole minute.
    String minute = "record" + new SimpleDateFormat("yyMMdd_HHmm").format(new Date(first));

    /** One 3 s segment, H.264 baseline (one NAL unit per sample, key frame each second) and AAC 44.1 kHz mono. */
    @BeforeClass
    public static void makeClip() throws Exception {
        clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // -y overwrites the empty file createTempFile made; -g 15 at 15 fps puts a key frame every
        // second, and dropping NAL type 6 (SEI) leaves one unit per video sample.
        ffmpeg(20, "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=44100", "-t", "3", "-c:v", "libx264", "-profile:v", "baseline",
                "-pix_fmt", "yuv420p", "-g", "15", "-bsf:v", "filter_units=remove_types=6", "-c:a", "aac", clip.getPath());
    }

    static String ffmpeg(int seconds, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ffmpeg";
        System.arraycopy(args, 0, cmd, 1, args.length);
        File log = File.createTempFile("ffmpeg", ".log");
        log.deleteOnExit();
        // Output goes to a file, so ffmpeg never stalls on an unread pipe; the log is both the
        // result and the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        boolean done = p.waitFor(seconds, TimeUnit.SECONDS);
        // A run past its time limit is killed and then fails the assertion below.
        if (!done) p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()));
        assertTrue(out, done && p.exitValue() == 0);
        return out;
    }

    static long first() {
        Calendar t = Calendar.getInstance();
        // Going back three minutes from minute 2 lands on 59, and the second segment would then
        // cross into the next hour; four gives 58, so 10:02 yields 09:58:55, with segments ending
        // 09:58:58 and 09:59:01.
        t.add(Calendar.MINUTE, t.get(Calendar.MINUTE) == 2 ? -4 : -3);
        // Milliseconds stay as they are; the names use whole seconds only.
        t.set(Calendar.SECOND, 55);
        return t.getTimeInMillis();
    }

    /** Copies the clip as finished segments back to back from the first start, then starts the app and its servers. */
    void start(int segments) throws Exception {
        File dir = sd.getRoot();
        for (int i = 0; i < segments; i++) {
            // Segment i covers 3 s from first + 3 s * i: with first at 14:07:55 the second is
            // named 140758-140801-3000.mp4, the last part being its length in ms.
            Date s = new Date(first + i * 3000), e = new Date(first + i * 3000 + 3000);
            File day = new File(dir, "RTSPRecords/" + new SimpleDateFormat("yyMMdd").format(s));
            day.mkdirs();
            SimpleDateFormat hms = new SimpleDateFormat("HHmmss");
            Files.copy(clip.toPath(), new File(day, hms.format(s) + "-" + hms.format(e) + "-3000.mp4").toPath());
        }
        host = PhoneHost.open(dir);
        // The folder path ends in a slash, the form in which the app stores it.
        App.getPreferences().setString(SettingKey.RTSP_RECORD_FOLDER, dir + "/RTSPRecords/");
        App.getPreferences().setBoolean(SettingKey.RTSP_ENABLE_RECORDING, false);
        host.tap();
        // Up to 100 tries, each running the app for 100 ms, until the RTSP port accepts a
        // connection; if it never does, each test fails at its first request.
        for (int i = 0; i < 100; i++) {
            host.loop(100);
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", rtsp)) {
                return;
            } catch (java.io.IOException e) {
            }
        }
    }

    @After
    public void quit() {
        if (host != null) host.quit();
    }

    boolean toasted(int id, String tail) throws Exception {
        // Running the loop first lets a posted toast appear; the text must match exactly, the
        // string followed by tail.
        host.loop(100);
        return ShadowToast.showedToast(string(id) + tail);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void describeGivesTimelineAndTracksForEachSpanForm() throws Exception {
        start(2);
        // The one-minute span ends 2 s into the second segment.
        String[] urls = {"record", minute, minute + "-0001", "record-0005"};
        try (RtspClient c = new RtspClient(rtsp)) {
            for (String u : urls) {
                assertEquals(u, 200, c.request("DESCRIBE", URL + u));
                // The minute span runs from the first segment's start to the end of its minute, 5
                // s; the other forms cover all 6 s of the two segments.
                assertTrue(u + c.body, c.body.contains(u.endsWith("-0001") ? "a=range:npt=0-5.000\r\n" : "a=range:npt=0-6.000\r\n"));
                // Baseline H.264 shows as profile 42, and the sets come SPS first, then PPS.
                assertTrue(c.body, c.body.matches("(?s).*a=fmtp:96 packetization-mode=1;profile-level-id=42c0..;sprop-parameter-sets=Z0[^,]+,aM[^\r]+\r\n.*"));
                // The audio track is payload 97, AAC at 44.1 kHz with one channel.
                assertTrue(c.body, c.body.contains("a=rtpmap:97 mpeg4-generic/44100/1\r\n"));
            }
            // The players' files are read in place, not copied into a temporary file first.
            assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("MediaDataBox")).length);
        }
    }

    @Test
    public void spanInsideOneSegmentIsCutFromIt() throws Exception {
        start(0);
        File day = new File(sd.getRoot(), "RTSPRecords/261215");
        day.mkdirs();
        // The name claims 10:59:55 to 11:01:55 while the clip lasts 3 s, so the 60 s range comes
        // from the name's times, with the span 11:00 to 11:01 lying wholly inside.
        Files.copy(clip.toPath(), new File(day, "105955-110155-120000.mp4").toPath());
        try (RtspClient c = new RtspClient(rtsp)) {
            assertEquals(200, c.request("DESCRIBE", URL + "record261215_1100-0001"));
            assertTrue(c.body, c.body.contains("a=range:npt=0-60.000\r\n"));
        }
    }

    /** Next video RTP packet of the interleaved channel 0: {seq, timestamp, arrival ms}. */
    static long[] video(RtspClient c) throws Exception {
        // Interleaved frames of other channels are skipped; a frame's first element is its
        // channel.
        Object[] f;
        while ((int) (f = c.readFrame())[0] != 0) ;
        byte[] p = (byte[]) f[1];
        // One NAL unit a sample: no start code inside a payload.
        assertFalse(new String(p, 12, p.length - 12, "ISO-8859-1").contains("\0\0\1"));
        // The sequence number is bytes 2 and 3, big-endian.
        return new long[] {((p[2] & 0xff) << 8) | (p[3] & 0xff), time(p), System.currentTimeMillis()};
    }

    /** The RTP timestamp of packet p. */
    static long time(byte[] p) {
        // Bytes 4 to 7 big-endian; the first is widened to long so that timestamps of 2^31 and
        // over stay positive.
        return ((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff);
    }

    @Test
    public void playSeeksPacesPausesResumesAndRunsIntoNextSegment() throws Exception {
        start(2);
        String url = URL + minute + "-0001";
        // Video goes interleaved over the RTSP connection, audio to this UDP socket.
        try (RtspClient c = new RtspClient(rtsp); DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            c.request("DESCRIBE", url);
            assertEquals(200, c.request("SETUP", url + "/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            int port = udp.getLocalPort();
            assertEquals(200, c.request("SETUP", url + "/trackID=1", "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1)));

            // The key frame at or before 1.5 s is at 1 s: 90000 ticks of video, 44100 of audio.
            long played = System.currentTimeMillis();
            assertEquals(200, c.request("PLAY", url, "Range: npt=1.5-"));
            // The start is echoed as asked, and the end is the span's 5 s.
            assertEquals("npt=1.500-5.000", c.headers.get("Range"));
            Matcher info = Pattern.compile("url=" + url + "/trackID=0;seq=(\\d+);rtptime=90000,url=" + url + "/trackID=1;seq=\\d+;rtptime=44100")
                    .matcher(c.headers.get("RTP-Info"));
            assertTrue(c.headers.get("RTP-Info"), info.matches());
            long[] start = video(c), v;
            // The first video packet carries the sequence number and 1 s timestamp that RTP-Info
            // announced; only the low 16 bits compare, since RTP sequence numbers have 16.
            assertEquals(Long.parseLong(info.group(1)) & 0xffff, start[0]);
            assertEquals(90000, start[1]);
            while ((v = video(c))[1] < 2.6 * 90000) assertTrue(v[1] >= start[1]);
            // v is the first packet at or past 2.6 s (234000 ticks). Its media time since the
            // start, ticks / 90 in ms, must match the wall time since PLAY within 400 ms: (234000
            // - 90000) / 90 = 1600, so 1200 to 2000 ms.
            assertEquals((v[1] - start[1]) / 90.0, v[2] - played, 400);
            DatagramPacket audio = new DatagramPacket(new byte[1500], 1500);
            udp.setSoTimeout(2000);
            udp.receive(audio);
            // The payload type is the low seven bits of byte 1; the top bit is the marker.
            assertEquals(97, audio.getData()[1] & 0x7f);
            assertTrue(time(audio.getData()) >= 44100);

            assertEquals(200, c.request("PAUSE", url));
            // Waits, then drains what was buffered or still in flight when the pause took hold.
            Thread.sleep(300);
            while (!c.early.isEmpty() || c.in.available() > 0) c.readFrame();
            // Any frame within 700 ms now would mean the pause did not stop the video.
            c.socket.setSoTimeout(700);
            try {
                fail("frame while paused: " + c.readFrame()[0]);
            } catch (SocketTimeoutException expected) {
            }
            c.socket.setSoTimeout(30000);
            // Drains audio until 100 ms pass with nothing.
            udp.setSoTimeout(100);
            try {
                for (;;) udp.receive(audio);
            } catch (SocketTimeoutException expected) {
            }
            udp.setSoTimeout(2000);

            // Resumes at the key frame before the pause point (2 s), runs on into the second file (offset 3 s, 2 s long).
            assertEquals(200, c.request("PLAY", url));
            // The pause fell after 2.6 s of media, so the resume range starts there.
            assertTrue(c.headers.get("Range"), c.headers.get("Range").matches("npt=2\\.[6-9]\\d\\d-5\\.000"));
            long last = video(c)[1];
            assertEquals(2 * 90000, last);
            udp.receive(audio);
            assertTrue(time(audio.getData()) >= 2 * 44100);
            while ((v = video(c))[1] < 3.5 * 90000) {
                // At 15 fps frames lie 6000 ticks apart; a step back or a gap of 9000 or more
                // would show a break at the boundary into the second file at 3 s.
                assertTrue(last + " " + v[1], v[1] >= last && v[1] - last < 9000);
                last = v[1];
            }

            // A seek back into the first file, from the key frame at 0.
            assertEquals(200, c.request("PLAY", url, "Range: npt=0.5-"));
            assertTrue(c.headers.get("RTP-Info"), c.headers.get("RTP-Info").contains(";rtptime=0,"));
            while ((v = video(c))[1] > 3 * 90000) ;
            // Packets sent before the seek lie past 3 s and were skipped above; the first one
            // after it is the key frame at 0.
            assertEquals(0, v[1]);
        }
    }

    @Test
    public void ffmpegDecodesThePlaylistRecords() throws Exception {
        start(2);
        // Fetches the playlist over HTTP; every rtsp record entry in it must decode.
        RtspClient list = RtspClient.get(http, "/playlist.m3u");
        list.close();
        Matcher m = Pattern.compile(URL + "record\\S*").matcher(list.body);
        assertTrue(list.body, m.find());
        do {
            // Two seconds at 15 fps is 30 frames, and 25 leaves slack.
            assertTrue(m.group(), framesDecoded(m.group(), "-t", "2") >= 25);
        } while (m.find());
    }

    /** The frames ffmpeg decodes from url, played over TCP until the ffmpeg options in until hold. */
    static int framesDecoded(String url, String... until) throws Exception {
        // TCP transport, then the options that end the run, then decoding to a null output.
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("-rtsp_transport", "tcp", "-i", url));
        args.addAll(java.util.Arrays.asList(until));
        args.addAll(java.util.Arrays.asList("-f", "null", "-"));
        String out = ffmpeg(30, args.toArray(new String[0]));
        // The greedy prefix makes the group the last frame= count ffmpeg printed, its final total.
        Matcher frames = Pattern.compile("(?s).*frame=\\s*(\\d+).*").matcher(out);
        assertTrue(out, frames.matches());
        return Integer.parseInt(frames.group(1));
    }

    @Test
    public void missingRecordsMalformedSpanAndSeekPastEnd() throws Exception {
        start(1);
        try (RtspClient c = new RtspClient(rtsp)) {
            // A minute with no segments answers 404 and shows the records-not-found toast.
            assertEquals(404, c.request("DESCRIBE", URL + "record010101_0000"));
            assertTrue(toasted(R.string.records_not_found, ""));

            // A span that can't be parsed still answers 200, shows the incorrect-parameters toast
            // with the name, and covers the whole 3 s recording.
            assertEquals(200, c.request("DESCRIBE", URL + "recordbad"));
            assertTrue(toasted(R.string.incorrect_parameters, " recordbad"));
            assertTrue(c.body.contains("a=range:npt=0-3.000\r\n"));

            // A start beyond the 3 s recording is refused with 400.
            assertEquals(400, c.request("PLAY", URL + "record", "Range: npt=3.5-"));
        }
    }
}
