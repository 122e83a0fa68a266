/*
 * Writes queued encoder samples into one MP4 file through MediaMuxer. The constructor adds the
 * video track from tracks[0], and the audio track only when tracks[1] has a format, then starts
 * the muxer. drainSamples takes samples from the recorder's shared queue under its lock but writes
 * them outside it, dropping everything before the first video key frame. release stops and frees
 * the muxer and may be called more than once.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.IOException;
import java.util.LinkedList;

public class MuxerWriter {

    private MediaMuxer muxer = null;
    private boolean started = false;
    private int videoTrack;
    private int audioTrack;
    private Logger host;
    /**
     * True until the first video key frame has been written; until then every sample, audio
     * included, is skipped.
     */
    private boolean awaitingKeyFrame;
    private CircularRecorder.EncoderTrack[] tracks;

    public MuxerWriter(Logger host, CircularRecorder.EncoderTrack[] tracks, String filePath) throws IOException {
        this.host = host;
        this.tracks = tracks;
        try {
            // The video format must already be known; the audio track is added only if its
            // format is.
            muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrack = muxer.addTrack(tracks[0].getFormat());
            if (tracks[1].getFormat() != null) {
                audioTrack = muxer.addTrack(tracks[1].getFormat());
            }
            muxer.start();
            started = true;
            awaitingKeyFrame = true;
        } catch (Exception e) {
            host.logCritical("Muxer", "Muxer", e);
            // Frees whatever was opened and rethrows, so the caller gets the error without an open
            // muxer left behind.
            release();
            throw e;
        }
    }

    public void release() {
        try {
            if (muxer != null) {
                // stop is called only after a successful start; muxer is set to null afterwards,
                // so a second release does nothing.
                if (started) {
                    muxer.stop();
                }
                started = false;
                muxer.release();
                muxer = null;
            }
        } catch (Exception e) {
            host.logCritical("Muxer", "close", e);
        }
    }

    /**
     * With waitForKeyFrame, samples are taken up to the next video key frame. That
     * frame is put back and its bytes re-counted, and true is returned only then. An empty queue
     * sleeps 250 ms and returns false.
     */
    public boolean drainSamples(boolean waitForKeyFrame, LinkedList<CircularRecorder.Sample> sampleQueue, long[] bufferedBytes) throws InterruptedException {
        try {
            boolean paused = false;
            LinkedList<CircularRecorder.Sample> batch = null;

            synchronized (sampleQueue) {
                // With an empty queue, batch stays null and the call sleeps below.
                if (sampleQueue.size() > 0) {
                    if (waitForKeyFrame) {
                        // Take samples up to the next video key frame, which stays queued for the next file
                        batch = new LinkedList<>();
                        do {
                            CircularRecorder.Sample s = sampleQueue.removeFirst();
                            bufferedBytes[0] -= s.info.size;
                            if (s.trackIndex == 0 && (s.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                sampleQueue.addFirst(s);
                                paused = true;
                                bufferedBytes[0] += s.info.size;
                                break;
                            }
                            batch.add(s);
                        } while (sampleQueue.size() > 0);
                    } else {
                        // In normal mode the whole queue moves into the batch and the byte count
                        // drops to zero.
                        batch = new LinkedList<>(sampleQueue);
                        sampleQueue.clear();
                        bufferedBytes[0] = 0;
                    }
                }
            }

            if (batch == null) {
                Thread.sleep(250L);
            } else {
                // Writing happens after the lock is released, so onFrame can keep queuing while
                // the file is written.
                for (CircularRecorder.Sample s : batch) {
                    if (awaitingKeyFrame) {
                        if (s.trackIndex == 0 && (s.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            awaitingKeyFrame = false;
                        } else {
                            continue;
                        }
                    }
                    // Track 0 samples go to the video track and every other index goes to
                    // audioTrack.
                    muxer.writeSampleData(s.trackIndex == 0 ? videoTrack : audioTrack, s.data, s.info);
                }
            }

            return paused;
        } catch (Exception e) {
            host.logCritical("Muxer", "saveData", e);
            throw e;
        }
    }
}
