/*
 * Runs the app on a PhoneHost with shadowed camera, codec and muxer, then tests the servers it
 * starts. Each test turns recording off, taps start, waits for the capture start flag and then
 * talks to the HTTP and RTSP ports with RtspClient, routing the blocking calls through host.call.
 * The playlist tests place recordings in a temporary folder and check the entries built from them.
 * The live test checks the SDP answer with and without audio, a session error, and a pipelined
 * write mixing requests and a frame.
 */
package unnamed;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist and the live camera's RTSP answers, on the servers that tapping start starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class})
public class ServersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PhoneHost host;

    @Before
    public void start() throws Exception {
        host = PhoneHost.open(tmp.newFolder("sdcard"));
        // Recording is switched off for every test here.
        App.getPreferences().setBoolean(SettingKey.RTSP_ENABLE_RECORDING, false);
    }

    @After
    public void stop() {
        host.quit();
    }

    // Waits up to 5000 ms for the start flag, then lets the host run 500 ms more before the
    // servers are used.
    private void tapStart() throws Exception {
        host.tap();
        host.until(() -> App.getPreferences().getFlag(CaptureFlag.CAPTURE_START_FLAG), 5000);
        host.loop(500);
    }

    private int request(RtspClient c, String method, String url) throws Exception {
        return host.call(() -> c.request(method, url));
    }

    @Test
    public void playlistListsCameraHoursNewestFirstAllRecordsAndCameras() throws Exception {
        File records = tmp.newFolder("records");
        App.getPreferences().setString(SettingKey.RTSP_RECORD_FOLDER, records.getPath() + "/");
        // Two finished files and two open ones; only the finished files appear in the playlist.
        RulesTest.write(new File(records, "261215/100000-101000-600000.mp4"), 1000);
        // 10:55 to 11:05: half in each hour
        RulesTest.write(new File(records, "261215/105500-110500-600000.mp4"), 2000);
        RulesTest.write(new File(records, "261215/112000-.mp4"), 5000);
        RulesTest.write(new File(records, "261215/113000-x.mp4"), 5000);
        tapStart();

        // Per hour, newest first. The 11:00 hour gets half the second file: 300 s and 1000 B. The
        // 10:00 hour gets the first file plus the other half: 600 + 300 = 900 s and 1000 + 1000 =
        // 2000 B, shown as "2 kB". All records then sums to 1200 s and 3000 B, shown as "2.9 kB".
        try (RtspClient c = host.call(() -> RtspClient.get(PhoneHost.HTTP_PORT, "/playlist.m3u"))) {
            assertEquals(200, c.status);
            assertEquals("audio/mpegurl", c.headers.get("Content-Type"));
            String[] lines = c.body.split("\r\n");
            assertEquals("#EXTM3U", lines[0]);
            assertEquals("#EXTINF:-1, Active camera", lines[2]);
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera", lines[3]);
            assertTrue(lines[4], lines[4].matches("#EXTINF:300, .*  1000 B"));
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/record261215_1100", lines[5]);
            assertTrue(lines[6], lines[6].matches("#EXTINF:900, .*  2 kB"));
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/record261215_1000", lines[7]);
            assertEquals("#EXTINF:1200, All records  2.9 kB", lines[8]);
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/record", lines[9]);
            // The back and front camera entries follow, each after its own EXTINF line, for 14
            // lines in all.
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/back", lines[11]);
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/front", lines[13]);
            assertEquals(14, lines.length);
        }
        // The icon request is answered 200 with an empty body.
        try (RtspClient c = host.call(() -> RtspClient.get(PhoneHost.HTTP_PORT, "/favicon.ico"))) {
            assertEquals(200, c.status);
            assertEquals("", c.body);
        }
    }

    @Test
    public void playlistWithOneHourHasNoAllRecordsEntry() throws Exception {
        File records = tmp.newFolder("records");
        App.getPreferences().setString(SettingKey.RTSP_RECORD_FOLDER, records.getPath() + "/");
        // A third field of 1500 is listed as 2 seconds, and a single hour gets no All records
        // entry.
        RulesTest.write(new File(records, "261215/100000-101000-1500.mp4"), 10);
        tapStart();
        try (RtspClient c = host.call(() -> RtspClient.get(PhoneHost.HTTP_PORT, "/playlist.m3u"))) {
            assertTrue(c.body, c.body.contains("#EXTINF:2, "));
            assertFalse(c.body, c.body.contains("All records"));
        }
    }

    @Test
    public void liveDescribeGivesVideoAndAudioOnlyWhileTheMicrophoneIsOn() throws Exception {
        tapStart();
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            // OPTIONS must list DESCRIBE in Public before the description is fetched.
            assertEquals(200, request(c, "OPTIONS", "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera"));
            assertTrue(c.headers.get("Public").contains("DESCRIBE"));
            assertEquals(200, request(c, "DESCRIBE", "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera"));
            assertEquals("application/sdp", c.headers.get("Content-Type"));
            assertEquals("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera", c.headers.get("Content-Base"));
            assertTrue(c.body, c.body.startsWith("v=0\r\no=- "));
            assertTrue(c.body, c.body.contains("s=RTSP Camera Server\r\n"));
            assertTrue(c.body, c.body.contains("c=IN IP4 127.0.0.1\r\n"));
            // With the microphone off, the description carries the H264 video track only, on port
            // 5006 with payload 96.
            assertTrue(c.body, c.body.contains("m=video 5006 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1"));
            assertTrue(c.body, c.body.contains("a=control:trackID=0\r\n"));
            assertFalse(c.body, c.body.contains("m=audio"));

            // Turning audio on between two DESCRIBE calls adds the AAC track to the next answer.
            App.getPreferences().setBoolean(AudioSetting.AUDIO_ENABLED, true);
            assertEquals(200, request(c, "DESCRIBE", "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera"));
            assertTrue(c.body, c.body.contains("m=audio 5004 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/44100/1\r\n"
                    + "a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=1208;sizelength=13;indexlength=3;indexdeltalength=3\r\n"
                    + "a=control:trackID=1\r\n"));

            // A session id the server never issued makes the next request fail with 500.
            c.session = "1";
            assertEquals(500, request(c, "DESCRIBE", "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera"));

            // Sent together: a request with a body, a client's interleaved frame, a second request
            c.out.write(("SET_PARAMETER rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera RTSP/1.0\r\nCSeq: 7\r\nContent-Length: 10\r\n\r\nvolume: 1\n"
                    + "$\1\0\2\u00c9\u00ff" + "OPTIONS * RTSP/1.0\r\nCSeq: 8\r\n\r\n").getBytes("ISO-8859-1"));
            assertEquals(200, (int) host.call(c::readResponse));
            assertEquals("7", c.headers.get("CSeq"));
            assertEquals(200, (int) host.call(c::readResponse));
            assertEquals("8", c.headers.get("CSeq"));
        }
    }
}
