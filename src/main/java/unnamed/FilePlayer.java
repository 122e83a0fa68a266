/*
 * Plays one recorded MP4 segment out to two RTP sinks on its own thread, which the constructor
 * starts. run opens the file, sets up video and audio packetizers, builds the SDP media lines and
 * wakes getSessionDescription, then sends samples paced by their timestamps. Playback only begins
 * once seek is called, because only a handled seek sets playing. Callers reach the thread through
 * volatile fields: seek sets seekTarget and waits for run to reset it, pause and stop clear flags,
 * and closeAndWait waits for finished. Positions are given on the recording-wide timeline by
 * adding entry.offset to the time within the segment.
 */
package unnamed;

import android.media.MediaCodec;
import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class FilePlayer implements Runnable {

    private Logger host;
    /**
     * Index 0 carries video and 1 audio; run fills empty slots with new packetizers, writing into
     * the array the caller passed in.
     */
    private RtpSocket[] sinks;
    private volatile boolean running = true;
    private volatile boolean playing = false;
    private volatile boolean finished = false;
    private RecordsPlayer recordsPlayer;
    private volatile String sessionDescription = null;
    /**
     * Time within the segment to seek to, in seconds, or -1 when no seek is pending.
     */
    private volatile double seekTarget = -1.0;
    /**
     * Seconds into the segment, taken from the last sample sent or from where the last seek
     * landed.
     */
    private volatile double elapsedSeconds = 0.0;
    private RecordsPlayer.FileSegment entry;

    public FilePlayer(RecordsPlayer recordsPlayer, Logger host, RecordsPlayer.FileSegment entry, RtpSocket[] sinks) {
        this.recordsPlayer = recordsPlayer;
        this.host = host;
        this.entry = entry;
        this.sinks = sinks;
        new Thread(this).start();
    }

    public double getPosition() {
        return elapsedSeconds + entry.offset;
    }

    public double seek(double target) {
        // Converts to segment time: a target of 1300 s with an offset of 1200 s asks the reader
        // for 100 s.
        seekTarget = target - entry.offset;
        int retries = 0;
        try {
            // Waits up to 100 × 100 ms = 10 s; the notify after run handles the seek ends the wait
            // early.
            while (running && host.isStreaming() && seekTarget != -1.0 && retries < 100) {
                synchronized (this) {
                    wait(100L);
                    ++retries;
                }
            }
        } catch (Exception e) {
        }
        // Reports where reader.seekTo actually landed, which may differ from the target.
        return elapsedSeconds + entry.offset;
    }

    public String getSessionDescription(InetAddress addr, double totalDuration) {
        StringBuilder sb = new StringBuilder();
        try {
            // Session-level lines are added only when an address is given; without one, only the
            // media sections come back.
            if (addr != null) {
                SdpBuilder.appendSessionHeaders(sb, addr);
                sb.append("a=range:npt=0-" + new DecimalFormat("0.000").format(totalDuration) + "\r\n");
                sb.append("a=control:*\r\n");
            }
            int retries = 0;
            // Waits up to 10 s for run to build the media sections.
            while (running && host.isStreaming() && sessionDescription == null && retries < 100) {
                synchronized (this) {
                    wait(100L);
                    ++retries;
                }
            }
            // Null when run found no content or had not finished within the wait.
            if (sessionDescription == null) {
                return null;
            }
            sb.append(sessionDescription);
        } catch (Exception e) {
            host.logError("FilePlayer", "getSessionDescription", e);
        }
        return sb.toString();
    }

    public void pause() {
        playing = false;
    }

    public boolean containsTime(double time) {
        // Half-open: with offset 1200 and duration 600, times from 1200 up to but not including
        // 1800 belong to this segment.
        return entry.offset <= time && time < entry.offset + entry.duration;
    }

    /**
     * What is left of the segment after the current position, so getPosition() + getDuration()
     * is the segment's end.
     */
    public double getDuration() {
        return entry.offset + entry.duration - getPosition();
    }

    public void closeAndWait() {
        try {
            stop();
            int retries = 0;
            // Waits up to 100 × 30 ms = 3 s for run to reach its end.
            while (host.isStreaming() && !finished && retries < 100) {
                synchronized (this) {
                    wait(30L);
                    ++retries;
                }
            }
        } catch (Exception e) {
        }
        if (!finished) {
            host.logCritical("FilePlayer", "closeAndWait");
        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Mp4Reader reader = null;
        boolean exitedCleanly = false;

        try {
            reader = new Mp4Reader(new File(recordsPlayer.getRecordFolder() + entry.path));
            reader.setRange(entry.cutoff, entry.duration);
            Log.i("FilePlayer", entry.path + " offset: " + entry.offset + " duration: " + entry.duration);

            // Empty slots get new packetizers, so an array passed in with either slot null is
            // filled here.
            if (sinks[0] == null) {
                sinks[0] = new H264Packetizer(host);
            }
            if (sinks[1] == null) {
                sinks[1] = new AacPacketizer(host);
            }

            StringBuilder descBuilder = new StringBuilder();

            if (reader.hasVideo() && sinks[0] != null) {
                byte[] ppsSpsBuf = reader.readSpsPps();
                byte[][] psParts = null;
                if (ppsSpsBuf != null) {
                    psParts = H264Utils.extractParameterSets(ppsSpsBuf);
                }
                // When the file gives no usable parameter sets, the recording's date string,
                // framed by a space and a dash, is used as a second source.
                if (psParts == null || psParts[0] == null || psParts[1] == null) {
                    String dateStr = " " + reader.getDateString() + "-";
                    String ps = SdpWriter.parseParameterSets(dateStr);
                    if (ps != null) {
                        psParts = H264Utils.extractParameterSets(ps);
                        if (psParts != null) {
                            Log.w("FilePlayer", "ppsSps from save date");
                        }
                    }
                }
                if (psParts != null && psParts[0] != null && psParts[1] != null) {
                    ((H264Packetizer) sinks[0]).setStreamParameters(psParts[0], psParts[1]);
                    SdpWriter.appendMediaSection(descBuilder,
                        App.getPreferences().getInt(NetEndpoint.NET_VIDEO_PORT, DefaultPorts.defaultVideoPort),
                        "video/avc",
                        SdpWriter.buildFmtp(psParts[0], psParts[1]));
                } else {
                    Log.i("FilePlayer", MiscUtil.toHex(ppsSpsBuf));
                    host.logError("FilePlayer", "pps or sps not found");
                }
            }

            if (reader.hasAudio() && sinks[1] != null) {
                byte[] audioConf = reader.readAudioConfig();
                if (audioConf != null) {
                    int sampleRate = AudioConfigParser.getSampleRate(audioConf);
                    if (sampleRate != -1) {
                        sinks[1].setClockRate(sampleRate);
                    } else {
                        host.logError("FilePlayer", "audio rate not found");
                    }
                    int channels = AudioConfigParser.getChannelCount(audioConf);
                    if (channels == -1) {
                        // An unreadable channel count falls back to mono.
                        channels = 1;
                        host.logCritical("FilePlayer", "audio channel not found");
                    }
                    AudioConfigParser.appendAudioSdp(descBuilder,
                        App.getPreferences().getInt(NetEndpoint.NET_AUDIO_PORT, DefaultPorts.defaultAudioPort),
                        sampleRate, channels);
                } else {
                    host.logError("FilePlayer", "audio config not found");
                }
            }

            // With no media found, sessionDescription stays null and getSessionDescription returns
            // null.
            if (descBuilder.length() == 0) {
                host.logCritical("FilePlayer", "Content not found");
            } else {
                sessionDescription = descBuilder.toString();
            }
            // Wakes any waiting getSessionDescription, whether or not a description was found.
            synchronized (this) {
                notify();
            }

            MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
            // The segment offset in µs, added to each timestamp: an offset of 1200.5 s gives
            // 1,200,500,000.
            long segOffsetUs = (long) (entry.offset * 1000000.0);
            // Marks 10 s before the end, after the duration is cut to whole seconds: 600.7 s gives
            // 590,000,000 µs.
            long segEndUs = (long) entry.duration * 1000000L - 10000000L;
            int streamIdx = -1;
            ByteBuffer dataBuf = null;
            boolean preStopFired = false;
            long startNanos = 0L;

            while (running && host.isStreaming()) {
                if (seekTarget >= 0.0) {
                    elapsedSeconds = reader.seekTo(seekTarget);
                    // Moves the clock origin so that the time passed now equals the landing point,
                    // and pacing resumes from there.
                    startNanos = System.nanoTime() - (long) (elapsedSeconds * 1000000000.0);
                    bufInfo.presentationTimeUs = 0L;
                    // A sample read before the seek is dropped.
                    dataBuf = null;
                    seekTarget = -1.0;
                    playing = true;
                    synchronized (this) {
                        notify();
                    }
                    Thread.sleep(30L);
                }

                // While paused, the loop polls every 100 ms and a new seek is still handled at the
                // top.
                if (!playing) {
                    Thread.sleep(100L);
                    continue;
                }

                // A sample held back by pacing or by a full sink stays in dataBuf and is retried
                // on the next pass.
                if (dataBuf == null) {
                    SampleInfo info = reader.nextSample();
                    // No more samples within the range counts as a natural end, which alone
                    // triggers onFilePlayerStopped below.
                    if (info == null) {
                        exitedCleanly = true;
                        break;
                    }
                    // Type 8 feeds sink 1 and type 9 feeds sink 0. A sample of another type is
                    // skipped, as is one whose sink is missing (streamIdx -1).
                    switch (info.getType()) {
                        case 8:
                            streamIdx = 1;
                            break;
                        case 9:
                            streamIdx = 0;
                            break;
                        default:
                            continue;
                    }
                    if (sinks[streamIdx] == null) {
                        streamIdx = -1;
                    }
                    if (streamIdx != -1) {
                        dataBuf = reader.readSample(info, bufInfo);
                    }
                }

                if (dataBuf != null) {
                    // Pace output to the sample timestamps
                    long delayMs = (bufInfo.presentationTimeUs - (System.nanoTime() - startNanos) / 1000L) / 1000L;
                    if (delayMs > 1L) {
                        if (delayMs > 100L) {
                            delayMs = 100L;
                        }
                        Thread.sleep(delayMs);
                        continue;
                    }

                    // A full sink delays the sample by 30 ms, and the clock origin moves by the
                    // same amount so the wait does not count as playback time.
                    if (!sinks[streamIdx].hasRoomFor(bufInfo.size)) {
                        Thread.sleep(30L);
                        startNanos += 30000000L;
                        continue;
                    }

                    // Fires once per player when playback passes the 10 s mark, on its own thread
                    // so this loop keeps sending.
                    if (bufInfo.presentationTimeUs > segEndUs && !preStopFired) {
                        preStopFired = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                recordsPlayer.onFilePlayerPreStopped(FilePlayer.this);
                            }
                        }).start();
                    }

                    // The position is taken before the offset is added; the sink then gets
                    // timestamps on the recording-wide timeline.
                    elapsedSeconds = bufInfo.presentationTimeUs / 1000000.0;
                    bufInfo.presentationTimeUs += segOffsetUs;
                    sinks[streamIdx].onFrame(dataBuf, bufInfo);
                    dataBuf = null;
                }
            }
        } catch (Exception e) {
            host.logError("FilePlayer", "run", e);
        }

        if (reader != null) {
            reader.close();
        }

        finished = true;
        // Only a natural end, with no stop requested and streaming still on, tells RecordsPlayer;
        // finished is already true, so a closeAndWait from that callback returns at once.
        if (exitedCleanly && running && host.isStreaming()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    recordsPlayer.onFilePlayerStopped(FilePlayer.this);
                }
            }).start();
        }
        stop();
    }
}
