/*
 * Indexes the video and audio samples of an MP4 file from its moov box alone, then serves them
 * merged in time order within a chosen span, reading each sample's bytes from the file only when
 * asked. The constructor parses the moov box and fills one SampleInfo list per track kind, and
 * keeps the avcC and esds boxes. setRange and seekTo set the two list cursors, and nextSample
 * advances them until endUs. readSample turns a SampleInfo into codec-ready bytes and a BufferInfo
 * whose time counts from startUs. close releases the file and the parsed box tree.
 */
package unnamed;

import android.media.MediaCodec;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.tools.Path;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the samples of a recorded MP4 segment, video and audio in time order, within a span.
 */
public class Mp4Reader {
    private final File file;
    private final IsoFile iso;
    /**
     * The open file every sample is read from; readSample locks on it so each seek and its read
     * stay paired.
     */
    private final RandomAccessFile data;
    /**
     * All samples of each kind in file order, with times in microseconds from the file's start; a
     * second track of the same kind would append to the same list.
     */
    private final ArrayList<SampleInfo> video = new ArrayList<SampleInfo>(), audio = new ArrayList<SampleInfo>();
    private AvcConfigurationBox avcC;
    private ESDescriptorBox esds;
    /**
     * Index of the next sample nextSample takes from each list; seekTo sets both.
     */
    private int nextVideo = 0, nextAudio = 0;
    /**
     * The span in absolute microseconds, endUs exclusive; the defaults cover the whole file until
     * setRange is called.
     */
    private long startUs = 0, endUs = Long.MAX_VALUE;

    public Mp4Reader(File file) throws IOException {
        this.file = file;
        data = new RandomAccessFile(file, "r");
        iso = readMovie(data);
        for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
            String handler = track.getMediaBox().getHandlerBox().getHandlerType();
            // Video tracks give the avcC box and samples typed 9, sound tracks the esds box and
            // samples typed 8; tracks with other handlers are ignored.
            if ("vide".equals(handler)) {
                avcC = Path.getPath(track, "mdia/minf/stbl/stsd/avc1/avcC");
                readSamples(track, 9, video);
            } else if ("soun".equals(handler)) {
                esds = Path.getPath(track, "mdia/minf/stbl/stsd/mp4a/esds");
                readSamples(track, 8, audio);
            }
        }
    }

    /**
     * Parses only the moov box: IsoFile on the whole file copies the media data into a temporary
     * file first, hundreds of MB for a long segment. Samples are read from the file itself.
     */
    private static IsoFile readMovie(RandomAccessFile f) throws IOException {
        for (long pos = 0, size; pos + 8 <= f.length(); pos += size) {
            f.seek(pos);
            // Each top-level box starts with a 32-bit size, read unsigned, and a four-character
            // type; size 1 means a 64-bit size follows, and 0 means the box runs to the end of the
            // file.
            size = f.readInt() & 0xffffffffL;
            int type = f.readInt();
            if (size == 1) size = f.readLong();
            else if (size == 0) size = f.length() - pos;
            // The moov type code: the whole box, header included, is read into memory and parsed
            // from there.
            if (type == 0x6d6f6f76) {
                byte[] box = new byte[(int) size];
                f.seek(pos);
                f.readFully(box);
                return new IsoFile(Channels.newChannel(new ByteArrayInputStream(box)));
            }
            // A size under 8 could not move past its own header, so the walk stops here instead of
            // looping on the same spot.
            if (size < 8) break;
        }
        throw new IOException("no moov box");
    }

    private static void readSamples(TrackBox track, int type, List<SampleInfo> samples) {
        long timescale = track.getMediaBox().getMediaHeaderBox().getTimescale();
        SampleTableBox stbl = track.getSampleTableBox();
        long[] chunks = stbl.getChunkOffsetBox().getChunkOffsets();
        List<SampleToChunkBox.Entry> perChunk = stbl.getSampleToChunkBox().getEntries();
        List<TimeToSampleBox.Entry> times = stbl.getTimeToSampleBox().getEntries();
        long[] syncs = stbl.getSyncSampleBox() != null ? stbl.getSyncSampleBox().getSampleNumber() : null;
        int count = (int) stbl.getSampleSizeBox().getSampleCount();
        int entry = 0, timeEntry = 0, sync = 0;
        long inTimeEntry = 0, time = 0;
        int sample = 0;
        // Sample-to-chunk entries count chunks from 1, so the entry in force is the last one whose
        // first chunk is at most chunk + 1; with entries starting at chunks 1 and 5, chunk index 4
        // takes the second.
        for (int chunk = 0; chunk < chunks.length && sample < count; chunk++) {
            while (entry + 1 < perChunk.size() && perChunk.get(entry + 1).getFirstChunk() <= chunk + 1) entry++;
            // A chunk's samples lie back to back from its offset, so each sample's offset is the
            // chunk's plus the sizes of the samples before it.
            long offset = chunks[chunk];
            for (long i = 0; i < perChunk.get(entry).getSamplesPerChunk() && sample < count; i++, sample++) {
                int size = (int) stbl.getSampleSizeBox().getSampleSizeAtIndex(sample);
                // Without a sync-sample table every sample is a key frame; with one, its 1-based
                // sample numbers are scanned in step with the samples.
                boolean isSync = syncs == null;
                while (syncs != null && sync < syncs.length && syncs[sync] < sample + 1) sync++;
                if (syncs != null && sync < syncs.length && syncs[sync] == sample + 1) isSync = true;
                // Media ticks become microseconds: at timescale 44100, tick 44032 gives 44032 *
                // 1000000 / 44100 = 998458.
                samples.add(new SampleInfo(type, offset, size, time * 1000000 / timescale, isSync));
                offset += size;
                // Each time-to-sample entry adds its delta for count samples in turn; once the
                // entries run out, the time stays where it is.
                if (timeEntry < times.size()) {
                    time += times.get(timeEntry).getDelta();
                    if (++inTimeEntry >= times.get(timeEntry).getCount()) {
                        timeEntry++;
                        inTimeEntry = 0;
                    }
                }
            }
        }
    }

    /** Limits reading to [cutoff, cutoff + duration), in seconds, and goes to its start. */
    public void setRange(double cutoff, double duration) {
        // For cutoff 1.5 and duration 2 the span is [1500000, 3500000) microseconds, and seekTo(0)
        // then moves to the key frame at or before 1.5 s.
        startUs = (long) (cutoff * 1000000);
        endUs = startUs + (long) (duration * 1000000);
        seekTo(0);
    }

    public boolean hasVideo() {
        return !video.isEmpty();
    }

    public boolean hasAudio() {
        return !audio.isEmpty();
    }

    /** The avcC record of the video track, null without one. */
    public byte[] readSpsPps() {
        if (avcC == null) return null;
        // The decoder configuration record, byte by byte: version 1, profile, compatibility,
        // level, the NAL length size minus one under six set bits (0xfc), the SPS count under
        // three (0xe0), the SPS, the PPS count, the PPS.
        java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
        record.write(1);
        record.write(avcC.getAvcProfileIndication());
        record.write(avcC.getProfileCompatibility());
        record.write(avcC.getAvcLevelIndication());
        record.write(0xfc | avcC.getLengthSizeMinusOne());
        record.write(0xe0 | avcC.getSequenceParameterSets().size());
        writeSets(record, avcC.getSequenceParameterSets());
        record.write(avcC.getPictureParameterSets().size());
        writeSets(record, avcC.getPictureParameterSets());
        return record.toByteArray();
    }

    private static void writeSets(java.io.ByteArrayOutputStream record, List<ByteBuffer> sets) {
        for (ByteBuffer set : sets) {
            // A rewound duplicate reads every byte from the start without moving the box's own
            // buffer position.
            ByteBuffer b = set.duplicate();
            b.rewind();
            // Each set goes behind its length as two big-endian bytes.
            record.write(b.remaining() >> 8);
            record.write(b.remaining() & 0xff);
            while (b.hasRemaining()) record.write(b.get());
        }
    }

    public byte[] readAudioConfig() {
        // Null when the sound track lacks an esds box, its descriptor or an AudioSpecificConfig.
        if (esds == null || esds.getEsDescriptor() == null) return null;
        AudioSpecificConfig config = esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo();
        return config == null ? null : config.getConfigBytes();
    }

    /** The recording's day (yyMMdd), the name of its day folder. */
    public String getDateString() {
        // Relies on the file lying directly in its day folder.
        return file.getParentFile().getName();
    }

    /**
     * Goes to the video key frame at or before the span's start plus seconds, and the audio from
     * there; returns that key frame's time from the span's start, in seconds.
     */
    public double seekTo(double seconds) {
        // With startUs 0, seconds 1.5 and a key frame each second, target is 1500000, the last key
        // frame at or before it is at 1000000, and 1.0 is returned.
        long target = startUs + (long) (seconds * 1000000);
        long at = target;
        if (!video.isEmpty()) {
            nextVideo = 0;
            // With no key frame at or before target, nextVideo stays 0, the first sample.
            for (int i = 0; i < video.size() && video.get(i).timeUs <= target; i++) {
                if (video.get(i).sync) nextVideo = i;
            }
            at = video.get(nextVideo).timeUs;
        }
        // Audio restarts at its first sample not earlier than the chosen key frame, or than target
        // when there is no video.
        nextAudio = 0;
        while (nextAudio < audio.size() && audio.get(nextAudio).timeUs < at) nextAudio++;
        // Negative when the key frame lies before the span's start.
        return (at - startUs) / 1000000.0;
    }

    /** The next sample in time order, null past the span. */
    public SampleInfo nextSample() {
        SampleInfo v = nextVideo < video.size() ? video.get(nextVideo) : null;
        SampleInfo a = nextAudio < audio.size() ? audio.get(nextAudio) : null;
        // On equal times the video sample goes first; audio wins only when strictly earlier.
        SampleInfo next = v == null || (a != null && a.timeUs < v.timeUs) ? a : v;
        // The cursors do not move at or past endUs, so later calls keep returning null until the
        // next seek.
        if (next == null || next.timeUs >= endUs) return null;
        if (next == v) nextVideo++;
        else nextAudio++;
        return next;
    }

    /**
     * The sample's bytes as an encoder hands them: for video each NAL unit behind a start code
     * instead of its length. Fills bufInfo with size, flags and time from the span's start.
     */
    public ByteBuffer readSample(SampleInfo info, MediaCodec.BufferInfo bufInfo) throws IOException {
        byte[] bytes = new byte[info.size];
        // Seek and read share the file pointer, so callers on other threads must not slip in
        // between them.
        synchronized (data) {
            data.seek(info.offset);
            data.readFully(bytes);
        }
        if (info.type == 9) {
            // Each NAL unit's 4-byte big-endian length is overwritten in place by the start code
            // 00 00 00 01, and the walk jumps over the unit: a unit of length 5 at 0 puts the next
            // length at 9.
            for (int i = 0; i + 4 <= bytes.length; ) {
                int len = ((bytes[i] & 0xff) << 24) | ((bytes[i + 1] & 0xff) << 16) | ((bytes[i + 2] & 0xff) << 8) | (bytes[i + 3] & 0xff);
                bytes[i] = 0;
                bytes[i + 1] = 0;
                bytes[i + 2] = 0;
                bytes[i + 3] = 1;
                i += 4 + len;
            }
        }
        // Times count from the span's start, and a key frame before it, as seekTo may pick, gets
        // 0; only video key frames carry the key-frame flag.
        bufInfo.set(0, bytes.length, Math.max(0, info.timeUs - startUs),
                info.sync && info.type == 9 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        // The byte order only matters for multi-byte reads through the returned buffer; the bytes
        // themselves are unchanged.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void close() {
        // If closing the file throws, the box tree stays open; the error is logged, not thrown.
        try {
            data.close();
            iso.close();
        } catch (IOException e) {
            ErrorLog.logError("Mp4Reader", "close", e);
        }
    }
}
