package unnamed;

/**
 * One sample of an MP4 track: its type (9 video, 8 audio), where it lies in the file and when it
 * plays, in microseconds from the file's start.
 */
public class SampleInfo {
    final int type;
    final long offset;
    final int size;
    final long timeUs;
    final boolean sync;

    SampleInfo(int type, long offset, int size, long timeUs, boolean sync) {
        this.type = type;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.sync = sync;
    }

    public int getType() {
        return type;
    }
}
