/*
 * Records the live encoder output into MP4 files of up to ten minutes on a background thread that
 * the constructor starts, and frees disk space by deleting older recordings. EncoderTrack
 * callbacks put each sample into sampleQueue, and run hands that queue to one MuxerWriter per
 * file. A file ends at its deadline, when free space runs short, when resolveSourcePath asks for
 * the file still being written, or when capturing drops; the cut is made before a video key frame.
 * A file carries a trailing "-.mp4" while open and is renamed with its end time and length once
 * closed. bufferLock carries the format wait, and the sampleQueue lock guards the queue together
 * with its byte count.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.miv.rtspcamera.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class CircularRecorder implements Runnable {

    /**
     * Limit on the summed sizes of queued samples; onFrame refuses a new sample once
     * bufferedBytes[0] is above it.
     */
    private static final long MAX_PENDING_BYTES = 5000000L;
    /**
     * When more samples than this are queued, onFrame also requires the oldest queued sample to be
     * at most 6 s older than the new one.
     */
    private static final int MAX_QUEUE_SIZE = 10;

    private Logger host;
    /**
     * Set by startCapture and cleared by stopCapture and onSinksCleared; clearing it ends the
     * write loops in run, so the next pass calls startCapture again. onFrame queues nothing while
     * it is false.
     */
    private volatile boolean capturing = false;
    private EncoderTrack[] tracks;
    private OutputControl router;
    private final Object bufferLock = new Object();
    private MuxerWriter muxer = null;
    /**
     * A one-element array so that MuxerWriter.drainSamples can adjust the running total in place;
     * it is read and written only under the sampleQueue lock.
     */
    private long[] bufferedBytes;
    private LinkedList<Sample> sampleQueue;
    private String recordFolder;
    /**
     * Path below recordFolder of the file being written, or null between files; resolveSourcePath
     * polls it and getCurrentSegment reports it.
     */
    private volatile String currentRelativePath = null;
    /**
     * Set by resolveSourcePath to the path a reader wants; while it matches the open file, run
     * ends that file early.
     */
    private volatile String requestedPath = null;
    private volatile long segmentStartMillis = 0L;

    public CircularRecorder(Logger host, OutputControl router) {
        this.host = host;
        this.router = router;
        this.bufferedBytes = new long[1];
        this.sampleQueue = new LinkedList<Sample>();
        this.tracks = new EncoderTrack[]{
            new EncoderTrack(0),
            new EncoderTrack(1)
        };

        // run begins at once on its own thread, so every field it reads is assigned above this
        // call.
        new Thread(this).start();
    }

    /**
     * Blocks until the video format is known, and the audio format too when audio is enabled, or
     * until streaming stops. In that last case capturing stays false. onOutputFormat wakes this
     * wait.
     */
    private void startCapture() throws InterruptedException {
        if (!capturing) {
            // A format from encoders that have since stopped is dropped; adding the tracks hands
            // them the current one.
            tracks[0].format = null;
            tracks[1].format = null;
            Preferences prefs = App.getPreferences();
            boolean audioEnabled = prefs.getBoolean(AudioSetting.AUDIO_ENABLED);
            // Hands both tracks to the router, the counterpart of removeOutput in stopCapture;
            // index 0 is the stream MuxerWriter adds as video, and 1 is the optional audio.
            router.getRtpSocket(0, this.tracks[0], false);
            router.getRtpSocket(1, this.tracks[1], false);

            // Wait until the encoders have reported their output formats
            // The checks come before the wait, under its lock, so a format that arrived first is
            // not waited for.
            synchronized (bufferLock) {
                while (true) {
                    if (!host.isStreaming()) {
                        break;
                    }
                    if (tracks[0].getFormat() != null && (!audioEnabled || tracks[1].getFormat() != null)) {
                        break;
                    }
                    bufferLock.wait();
                }
            }

            // Samples left from an earlier capture, such as those kept after onSinksCleared, are
            // dropped so the new file starts from fresh data.
            synchronized (sampleQueue) {
                sampleQueue.clear();
                bufferedBytes[0] = 0;
            }

            capturing = true;
        }
    }

    private void stopCapture() {
        try {
            if (capturing) {
                // If the router throws here, the exception is logged and capturing keeps its value
                // along with the queue.
                router.removeOutput(0, tracks[0]);
                router.removeOutput(1, tracks[1]);
                capturing = false;
                synchronized (sampleQueue) {
                    sampleQueue.clear();
                    bufferedBytes[0] = 0;
                }
            }
        } catch (Exception e) {
            host.logError("CircularRecorder", "stopCapture", e);
        }
    }

    /**
     * The router dropped every sink, these tracks too, as it does when the encoders restart.
     */
    public void onSinksCleared() {
        // Only the flag changes: the queue keeps its samples, and run writes them into the open
        // file before closing it.
        capturing = false;
    }

    public void close() {
        try {
            host.onRecorderClosed();
            synchronized (bufferLock) {
                bufferLock.notify();
            }
        } catch (Exception e) {
            host.logCritical("CircularRecorder", "close", e);
        }
    }

    /**
     * When the requested file is still open, this sets requestedPath so run ends it, then polls
     * every 30 ms until run clears currentRelativePath after the rename. The method is
     * synchronized, so callers go one at a time.
     */
    public synchronized boolean resolveSourcePath(RecordsPlayer.FileSegment segment) {
        try {
            if (segment.path.equals(currentRelativePath)) {
                requestedPath = segment.path;
                while (segment.path.equals(currentRelativePath)) {
                    Thread.sleep(30L);
                }
            }
            // Lists the day folder and sets segment.path to an entry that starts with the
            // requested name minus its last five characters and ends in ".mp4"; when several
            // match, the last one listed wins. For "101500-.mp4" the prefix is "101500", which
            // matches "101500-102000-300000.mp4". False is returned on every path; the result
            // comes back through segment.path.
            String[] parts = segment.path.split("/");
            String[] files = new File(recordFolder + parts[0]).list();
            if (files != null) {
                for (String name : files) {
                    if (name.startsWith(parts[1].substring(0, parts[1].length() - 5)) && name.endsWith(".mp4")) {
                        segment.path = parts[0] + "/" + name;
                    }
                }
            }
        } catch (Exception e) {
            host.logCritical("CircularRecorder", "run", e);
        }
        return false;
    }

    public Object[] getCurrentSegment() {
        // Between files the pair is null and 0, since run clears both after each rename.
        return new Object[]{currentRelativePath, segmentStartMillis};
    }

    @Override
    public void run() {
        try {
            Preferences prefs = App.getPreferences();
            recordFolder = prefs.getString(SettingKey.RTSP_RECORD_FOLDER, null);
            // Bytes to keep free: for a calculated value of 4,000,000 this gives 4,000,000 × 600 /
            // 8 = 300,000,000, plus 100,000,000, which makes 400,000,000.
            long threshold = BitrateCalculator.calculate(new VideoConfig()) * 600 / 8 + 100000000;

            File folder;
            try {
                if (recordFolder != null) {
                    folder = new File(recordFolder);
                } else {
                    folder = null;
                }
            } catch (Exception e) {
                host.logCritical("CircularRecorder", "folder", e);
                folder = null;
            }

            // With no stored folder, or one that no longer exists, recording falls back to
            // "RTSPRecords" on external storage, and the thread ends if that storage is missing
            // too.
            if (folder == null || !folder.exists()) {
                File externalStorage = StorageLocator.getExternalStorage();
                if (externalStorage == null || !externalStorage.exists()) {
                    host.logCritical("CircularRecorder", "SDCard is missing");
                    App.showMessage(App.getContext().getResources().getString(R.string.sdcard_missing));
                    return;
                }
                recordFolder = externalStorage.getPath() + "/RTSPRecords/";
                new File(recordFolder).mkdirs();
                // Stores the fallback so that the next read of RTSP_RECORD_FOLDER returns it.
                prefs.setString(SettingKey.RTSP_RECORD_FOLDER, recordFolder);
            }

            SimpleDateFormat dateFmt = new SimpleDateFormat("yyMMdd");
            SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss");

            while (host.isStreaming()) {
                // If deleting old files cannot reach the threshold, capture stops and the loop
                // waits up to 600 × 100 ms = 60 s, ending early if streaming stops, before it
                // tries again.
                if (!StorageUtil.ensureFreeSpace(recordFolder, threshold)) {
                    stopCapture();
                    host.logCritical("CircularRecorder", "SDCard is full");
                    App.showMessage(App.getContext().getResources().getString(R.string.sdcard_full));
                    for (int i = 0; i < 600 && host.isStreaming(); i++) {
                        Thread.sleep(100L);
                    }
                    continue;
                }

                // Returns at once while capturing is still true, so consecutive files share one
                // capture and no frames are lost between them.
                startCapture();

                long startMs = System.currentTimeMillis();
                segmentStartMillis = startMs;
                Date now = new Date(startMs);
                String subFolder = dateFmt.format(now);
                // Both folders are made again on each pass because the deletion in ensureFreeSpace
                // can remove an emptied day folder.
                new File(recordFolder).mkdirs();
                new File(recordFolder + subFolder).mkdirs();
                // A trailing "-.mp4" marks a file that is still being written
                currentRelativePath = subFolder + "/" + timeFmt.format(now) + "-.mp4";
                muxer = new MuxerWriter(host, tracks, recordFolder + currentRelativePath);

                // 600,000 ms makes each file at most ten minutes long, plus the time it takes to
                // reach the next key frame.
                long deadline = startMs + 600000L;
                long lastFreeSpaceCheck = System.nanoTime();

                while (host.isStreaming() && capturing && System.currentTimeMillis() < deadline) {
                    // Free space is checked again every 60,000,000,000 ns (60 s); a deadline of 0
                    // ends the loop at its next test.
                    if (System.nanoTime() - lastFreeSpaceCheck > 60000000000L) {
                        lastFreeSpaceCheck = System.nanoTime();
                        if (!StorageUtil.ensureFreeSpace(recordFolder, threshold)) {
                            deadline = 0L;
                        }
                    }
                    if (requestedPath != null && requestedPath.equals(currentRelativePath)) {
                        deadline = 0L;
                    }
                    // Each pass writes everything queued, or sleeps 250 ms when the queue is
                    // empty, so the loop does not spin.
                    muxer.drainSamples(false, sampleQueue, bufferedBytes);
                }

                // Writing continues up to the next video key frame. That frame stays queued, so
                // the next file begins with it.
                // After a restart of the encoders no such frame comes, and what is queued ends the
                // file.
                while (host.isStreaming() && capturing && !muxer.drainSamples(true, sampleQueue, bufferedBytes)) {
                }
                if (!capturing) muxer.drainSamples(false, sampleQueue, bufferedBytes);

                long endMs = System.currentTimeMillis();
                // The waiter is set up before release and awaited after it, so the rename below
                // runs only once await returns.
                FileCloseWaiter waiter = new FileCloseWaiter(recordFolder + currentRelativePath);
                muxer.release();
                muxer = null;
                waiter.await();

                File finished = new File(recordFolder + currentRelativePath);
                // Drops ".mp4" and appends the end time, a dash, the length in ms and ".mp4", so
                // "101500-.mp4" becomes, for example, "101500-102000-300000.mp4".
                File renamed = new File(
                    (recordFolder + currentRelativePath).substring(0, (recordFolder + currentRelativePath).length() - 4)
                    + timeFmt.format(endMs)
                    + "-" + (endMs - startMs) + ".mp4"
                );
                // The length is read under the old name, before the rename.
                long finishedLength = finished.length();
                finished.renameTo(renamed);
                currentRelativePath = null;
                segmentStartMillis = 0L;

                // The threshold only grows: once a file is larger, the free space kept becomes
                // that file's size.
                if (finishedLength > threshold) {
                    threshold = finishedLength;
                }
            }
        } catch (Exception e) {
            host.logError("CircularRecorder", "run", e);
        }

        // Reached on every exit from run, including the early return for missing storage; a muxer
        // left open by an exception is closed here.
        stopCapture();
        if (muxer != null) {
            muxer.release();
        }

        close();
    }

    /**
     * One per stream, 0 for video and 1 for audio; it holds the stream's output format and queues
     * its frames for the recorder.
     */
    public class EncoderTrack implements CodecCallback {
        private MediaFormat format;
        private int trackIndex;

        public EncoderTrack(int idx) {
            trackIndex = idx;
        }

        public MediaFormat getFormat() {
            return format;
        }

        @Override
        public void onOutputFormat(MediaFormat fmt) {
            // The format is stored before the notify, so the woken startCapture loop sees it when
            // it checks again.
            format = fmt;
            synchronized (bufferLock) {
                bufferLock.notify();
            }
        }

        @Override
        public void onStatus(String msg, int val) {}

        @Override
        public void onFrameReleased(ByteBuffer buf, int idx) {}

        @Override
        public void onFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
            try {
                Sample s = new Sample();
                s.data = MiscUtil.copyBuffer(data);
                // A separate BufferInfo keeps the queued values fixed whatever the caller later
                // does with info.
                s.info = new MediaCodec.BufferInfo();
                s.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                s.trackIndex = trackIndex;
                if (capturing) {
                    synchronized (sampleQueue) {
                        // The first sample is read only when more than 10 are queued, so the queue
                        // is never empty there. Example: with 12 queued and the oldest 7 s older
                        // than this one, the sample is refused and logged.
                        if (bufferedBytes[0] <= MAX_PENDING_BYTES
                            && (sampleQueue.size() <= MAX_QUEUE_SIZE || s.queuedAtNanos - sampleQueue.getFirst().queuedAtNanos <= 6000000000L)) {
                            sampleQueue.add(s);
                            bufferedBytes[0] += s.info.size;
                        } else {
                            host.logError("CircularRecorder", "save buffer overload");
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                host.logError("CircularRecorder", "overload, out of memory");
                DebugLogSaver.dumpHeap();
            } catch (Throwable e) {
                host.logError("CircularRecorder", "pack", e);
            }
        }
    }

    public class Sample {
        public ByteBuffer data;
        public int trackIndex;
        public MediaCodec.BufferInfo info;
        public long queuedAtNanos = System.nanoTime();
    }
}
