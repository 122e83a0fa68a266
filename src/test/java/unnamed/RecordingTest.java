/*
 * Checks recording by the app run through PhoneHost under Robolectric, with shadowed camera, codec
 * and muxer and a fresh SD folder for each test. Taps start and stop recording, and await polls
 * the day folders while running the app's loop. A file's name tells its state: HHmmss-.mp4 while
 * being written, HHmmss-HHmmss-length.mp4 once finished. The tests cover key frames at segment
 * starts, splits on a player's request or a client's other format, playback of finished segments,
 * a full or missing card, and how errors are logged, counted and shown.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import com.miv.rtspcamera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class})
public class RecordingTest {
    // A segment still being written: its start time and a dash, as in 142301-.mp4.
    private static final String OPEN = "\\d{6}-\\.mp4";
    private PhoneHost host;
    private File sd, records;

    @After
    public void tearDown() {
        if (host != null) host.quit();
    }

    /** Opens the app on a new SD card with a small stream, audio on or at its default (off). */
    private void open(boolean audio) throws Exception {
        Preferences p = App.getPreferences();
        p.setString(VideoSetting.VIDEO_ACTIVE_RESOLUTION, "320x240");
        p.setInt(VideoSetting.VIDEO_ACTIVE_FPS, 15);
        if (audio) p.setBoolean(AudioSetting.AUDIO_ENABLED, true);
        // Each call makes a new folder under target, so no test sees another's files.
        sd = Files.createTempDirectory(new File("target").toPath(), "sd").toFile();
        records = new File(sd, "RTSPRecords");
        host = PhoneHost.open(sd);
        host.loop(500);
    }

    /** Runs the app until a file named like regex holds a frame in a day folder, up to 20 s. */
    private File await(String regex) throws Exception {
        // Each pass runs the app for 50 ms; the records folder may not exist yet, hence the null
        // check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; host.loop(50)) {
            File[] days = records.listFiles();
            for (File day : days != null ? days : new File[0])
                for (File f : day.listFiles())
                    if (f.getName().matches(regex) && f.length() > 4) return f;
        }
        throw new AssertionError("no file " + regex);
    }

    private static String bytes(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string searches compare raw bytes.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /** JCodec's key frames are an IDR slice (NAL type 5) behind a 4-byte start code. */
    private static void assertKeyFrameFirst(File f) throws Exception {
        String b = bytes(f);
        // The low five bits of the byte after the start code are the NAL type.
        assertTrue(f + " starts with a key frame", b.startsWith("\0\0\0\1") && (b.charAt(4) & 0x1f) == 5);
    }

    private static boolean logged(String tag, String msg) {
        // Only error-level entries with the exact tag and message count.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) if (l.type == Log.ERROR && l.msg.equals(msg)) return true;
        return false;
    }

    private OutputControl output() {
        // Reads the capture service's private field capture by reflection.
        return ReflectionHelpers.getField(host.service.get().getCaptureService(), "capture");
    }

    @Test
    public void tapRecordsFromKeyFrameStopClosesAndRenamesStartRecordsAgainQuitEndsAll() throws Exception {
        open(false);
        host.tap();
        File first = await(OPEN);
        // The folder is stored with a trailing slash.
        assertEquals(records.getPath() + "/", App.getPreferences().getString(SettingKey.RTSP_RECORD_FOLDER));
        assertKeyFrameFirst(first);
        host.tap();
        // The finished name keeps the first seven chars, the start time and its dash, and adds the
        // end time and length.
        File done = await(first.getName().substring(0, 7) + "\\d{6}-\\d+\\.mp4");
        // Finishing renames the open file, so its old name is gone.
        assertFalse(first.exists());
        assertTrue(Long.parseLong(done.getName().split("[-.]")[2]) > 0);
        host.tap();
        // A third tap starts a new segment, again with a key frame first.
        assertKeyFrameFirst(await(OPEN));
        // Quitting closes the segment; the service that is gone takes no late stop from the
        // recorder (it would restart the preview and servers).
        int events = ShadowLog.getLogsForTag("Analytics").size();
        host.quit();
        host = null;
        Thread.sleep(3000);
        assertEquals(events, ShadowLog.getLogsForTag("Analytics").size());
    }

    @Test
    public void playlistListsRecordingAndPlayerRequestClosesItAtNextKeyFrame() throws Exception {
        open(true);
        host.tap();
        File open = await(OPEN);
        assertKeyFrameFirst(open); // the audio before it is dropped too
        final List<String> video = Collections.synchronizedList(new ArrayList<String>());
        // The callback collects each encoded frame handed to it, start codes included; the list is
        // synchronized because frames may be added while the test reads it.
        output().getRtpSocket(0, new EncoderCallback() {
            public void onOutputFormat(MediaFormat format) {}
            public void onFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                byte[] b = new byte[info.size];
                // The duplicate leaves the encoder's buffer position untouched.
                buffer.duplicate().get(b);
                video.add(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
            }
        }, false);
        host.loop(500);
        String day = open.getParentFile().getName(), start = open.getName().substring(0, 6);
        try (RtspClient http = RtspClient.get(PhoneHost.HTTP_PORT, "/playlist.m3u")) {
            // The playlist has an hour entry: a segment started at 142301 gives record, its day,
            // then _1400.
            assertTrue(http.body, http.body.contains("/record" + day + "_" + start.substring(0, 2) + "00\r\n"));
        }
        // The request waits for the server's answer, which only comes while host.loop runs here,
        // so it runs on its own thread.
        FutureTask<Integer> describe = new FutureTask<Integer>(() -> {
            try (RtspClient rtsp = new RtspClient(PhoneHost.RTSP_PORT)) {
                return rtsp.request("DESCRIBE", "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/record");
            }
        });
        new Thread(describe).start();
        while (!describe.isDone()) host.loop(50);
        // The player's request has ended the open segment.
        assertFalse(open.exists());
        File nextFile = await(OPEN);
        host.loop(300);
        // The finished segment keeps the open one's start time.
        String done = bytes(await(start + "-\\d{6}-\\d+\\.mp4")), next = bytes(nextFile);
        // The next segment starts with the key frame that ended this one, and the frame before it
        // is this one's.
        int k = 1;
        while (k < video.size() && !next.startsWith(video.get(k))) k++;
        // k is the first captured frame, from the second on, that the next segment begins with, so
        // k - 1 is the frame before it.
        assertTrue(k < video.size());
        // In the MP4 each NAL unit stands behind its length instead of the start code.
        assertTrue(done.contains(video.get(k - 1).substring(4)));
        assertFalse(done.contains(video.get(k).substring(4)));
    }

    @Test
    public void clientWithOtherOptionsEndsTheSegmentRecordingGoesOnInTheirFormatAndTapStops() throws Exception {
        open(false);
        host.tap();
        File first = await(OPEN), second, done;
        // Rate and size differ from the 15 fps and 320x240 that open set.
        String url = "rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + "/camera?fps=10&res=176x144";
        try (RtspClient c = new RtspClient(PhoneHost.RTSP_PORT)) {
            assertEquals(200, (int) host.call(() -> c.request("SETUP", url + "/trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")));
            assertEquals(200, (int) host.call(() -> c.request("PLAY", url)));
            // One frame shows that the stream is live.
            host.call(() -> c.readFrame());
            done = await(first.getName().substring(0, 7) + "\\d{6}-\\d+\\.mp4");
            second = await(OPEN);
        }
        // By now the try block has closed the client.
        long size = second.length();
        host.loop(1500);
        assertTrue("recording goes on after the client left", second.length() > size);
        // Once the client has gone, the status again begins with the server-running text.
        assertTrue(host.status(), host.status().startsWith(App.getContext().getString(R.string.state_server_running)));
        host.tap();
        // Stopping also ends the server: within 5 s a connection to the RTSP port must be refused.
        assertTrue(host.until(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", PhoneHost.RTSP_PORT)) {
                return false;
            } catch (java.net.ConnectException e) {
                return true;
            }
        }, 5000));
        // ffmpeg's stream info gives each finished segment's size: the first in the stored format,
        // the next in the client's.
        assertTrue(PlaybackTest.ffmpeg(20, "-i", done.getPath(), "-f", "null", "-").contains(" 320x240"));
        File last = await(second.getName().substring(0, 7) + "\\d{6}-\\d+\\.mp4");
        assertTrue(PlaybackTest.ffmpeg(20, "-i", last.getPath(), "-f", "null", "-").contains(" 176x144"));
    }

    @Test
    public void stoppedRecordingPlaysFromThePlaylistsHourEntry() throws Exception {
        open(false);
        host.tap();
        File open = await(OPEN);
        // About 4 s of recording before the stop.
        host.loop(4000);
        host.tap();
        await(open.getName().substring(0, 7) + "\\d{6}-\\d+\\.mp4");
        host.tap();
        // The hour entry for the segment's day and hour, such as record, day, _1400 for a start at
        // 142301.
        String hour = "/record" + open.getParentFile().getName() + "_" + open.getName().substring(0, 2) + "00";
        RtspClient list = host.call(() -> RtspClient.get(PhoneHost.HTTP_PORT, "/playlist.m3u"));
        list.close();
        assertTrue(list.body, list.body.contains(hour + "\r\n"));
        // The stand-in camera's rate follows the machine's load: count frames, not time.
        assertTrue(host.call(() -> PlaybackTest.framesDecoded("rtsp://127.0.0.1:" + PhoneHost.RTSP_PORT + hour, "-frames:v", "25")) >= 25);
    }

    @Test
    public void fullCardDeletesFinishedSegmentsThenStopsRecording() throws Exception {
        open(false);
        // Two finished segments on two days and one open one, 1000 bytes each.
        File old = new File(records, "200101/100000-101000-600000.mp4");
        File later = new File(records, "200102/090000-091000-600000.mp4");
        File writing = new File(records, "200102/100000-.mp4");
        for (File f : new File[] {old, later, writing}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[1000]);
        }
        // A reserve of about 225 TB: no file system here has that much free.
        App.getPreferences().setString(VideoSetting.VIDEO_ACTIVE_RESOLUTION, "1000000x1000000");
        host.tap();
        String full = App.getContext().getString(R.string.sdcard_full);
        // Polls for up to 5 s until the toast shows.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(full); i++) host.loop(50);
        assertTrue(ShadowToast.showedToast(full));
        assertTrue(logged("CircularRecorder", "SDCard is full"));
        // Both finished segments are deleted, and the day folder left empty goes with them, while
        // the open file stays.
        assertFalse(old.getParentFile().exists());
        assertFalse(later.exists());
        assertTrue(writing.exists());
        host.loop(1000);
        // After another second only the day folder that holds the open file remains.
        assertEquals(1, records.list().length);
    }

    @Test
    public void missingCardShowsMessageAndEndsRecorder() throws Exception {
        open(false);
        // The card reads as removed before the tap that starts recording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.tap();
        String missing = App.getContext().getString(R.string.sdcard_missing);
        for (int i = 0; i < 100 && !ShadowToast.showedToast(missing); i++) host.loop(50);
        assertTrue(ShadowToast.showedToast(missing));
        assertTrue(logged("CircularRecorder", "SDCard is missing"));
        host.loop(1000);
        // The records folder is never created.
        assertFalse(records.exists());
    }

    @Test
    public void outOfMemoryWhileQueueingIsLoggedCountedToastedAndSavedOnCard() throws Exception {
        // DebugLogSaver runs once in a JVM: stop the one of an earlier test so the service starts
        // one for this test's SD card.
        DebugLogSaver.stop();
        Thread.sleep(300);
        ReflectionHelpers.setStaticField(DebugLogSaver.class, "running", true);
        ReflectionHelpers.setStaticField(DebugLogSaver.class, "started", false);
        open(false);
        host.tap();
        File open = await(OPEN);
        // A 2 GB sparse mapping: copying it out of the encoder's buffer runs out of memory.
        RandomAccessFile huge = new RandomAccessFile(new File(sd, "huge"), "rw");
        huge.setLength(Integer.MAX_VALUE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The info claims 100 bytes at offset 0, while the mapped buffer spans 2 GB.
        info.set(0, 100, 0, 0);
        output().buildOutputInterface(MediaFormat.MIMETYPE_VIDEO_AVC, true)
                .onFrame(huge.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, Integer.MAX_VALUE), info);
        huge.close();
        new File(sd, "huge").delete();
        host.loop(500);
        assertTrue(logged("CircularRecorder", "overload, out of memory"));
        // The count sits in the settings preferences under ERROR_, the app version, the tag and
        // the message, joined by underscores, and it is counted once.
        assertEquals(1, App.getContext().getSharedPreferences("settings", 0)
                .getInt("ERROR_" + App.getVersion() + "_CircularRecorder_overload, out of memory", 0));
        // The toast joins the tag and the same tag and message key.
        assertTrue(ShadowToast.showedToast("Error: \r\nCircularRecorder CircularRecorder_overload, out of memory"));
        // Today's debug log on the card holds the error line.
        File log = new File(sd, "DebugLogs/" + AppInfo.appName + "_" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".log");
        assertTrue(log.exists() && bytes(log).contains(" CircularRecorder Error: overload, out of memory\r\n"));
        long size = open.length();
        host.loop(1000);
        // Recording continues past the failed frame.
        assertTrue("recording goes on", open.length() > size);
    }

    @Test
    public void errorKeysMaskDigitsAndHexAndOnlyNonCriticalErrorsToast() {
        // Two messages that differ only in digits and hex digits.
        ErrorLog.logError("T", "at 0x1F port 8080");
        ErrorLog.logError("T", "at 0xab port 9090");
        ErrorLog.logCritical("T", "lost 25");
        // Runs the work posted to the main looper, the toasts among it.
        ShadowLooper.idleMainLooper();
        android.content.SharedPreferences p = App.getContext().getSharedPreferences("settings", 0);
        // Each digit, hex letters after 0x included, becomes ?, so both messages land on one key
        // counted twice.
        assertEquals(2, p.getInt("ERROR_" + App.getVersion() + "_T_at 0x?? port ????", 0));
        // Critical errors count under their own CRITICAL_ prefix.
        assertEquals(1, p.getInt("CRITICAL_" + App.getVersion() + "_T_lost ??", 0));
        // Only the two non-critical errors show a toast, while all three are logged.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(3, ShadowLog.getLogsForTag("T").size());
    }
}
