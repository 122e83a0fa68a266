/*
 * Unit tests for the parsing and helper routines the capture and recording jobs use, run under
 * Robolectric so MediaFormat works. One test reads sample rate and channel count from AAC config
 * bytes. Another feeds the same SPS and PPS through each form they travel in: MediaFormat csd
 * buffers, a start-code buffer, an avcC record and the string kept for SDP. A third covers query
 * parsing and size formatting, and the last has StorageUtil delete recordings to free space. The
 * write helper creates sized files and is shared with ServersTest.
 */
package unnamed;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: configs, parameter sets, queries, sizes and freeing space. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5, (byte) 0xc0};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] START = {0, 0, 0, 1};

    @Test
    public void audioSpecificConfigGivesRateAndChannels() {
        assertEquals(44100, AudioConfigParser.getSampleRate(new byte[] {0x12, 0x10}));
        assertEquals(2, AudioConfigParser.getChannelCount(new byte[] {0x12, 0x10}));
        // A rate outside the usual table must still come back exactly, so 12345 round-trips
        // through buildConfig.
        byte[] explicit = AudioConfigParser.buildConfig(12345, 1);
        assertEquals(12345, AudioConfigParser.getSampleRate(explicit));
        assertEquals(1, AudioConfigParser.getChannelCount(explicit));
        // escaped object type (31 + 6 bits), then index 3 (48000) and 2 channels
        assertEquals(48000, AudioConfigParser.getSampleRate(new byte[] {(byte) 0xf8, 0x26, 0x40}));
        assertEquals(2, AudioConfigParser.getChannelCount(new byte[] {(byte) 0xf8, 0x26, 0x40}));
        // reserved index 13, channel config 0, too short
        assertEquals(-1, AudioConfigParser.getSampleRate(new byte[] {0x16, (byte) 0x88}));
        // Every unreadable case yields -1 rather than an exception.
        assertEquals(-1, AudioConfigParser.getChannelCount(new byte[] {0x12, 0x00}));
        assertEquals(-1, AudioConfigParser.getSampleRate(new byte[] {0x12}));
    }

    /**
     * The parsers return the PPS first and the SPS second; this order is what the checks rely on.
     */
    private static void assertParameters(byte[][] ps) {
        assertArrayEquals(PPS, ps[0]);
        assertArrayEquals(SPS, ps[1]);
    }

    @Test
    public void parameterSetsRoundTripThroughEveryForm() {
        MediaFormat format = new MediaFormat();
        // MediaFormat carries each set in its own csd buffer with a four-byte start code.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(H264Utils.concat(START, SPS)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(H264Utils.concat(START, PPS)));
        assertParameters(NalParser.parseFormat(format));

        // Mixes a four-byte and a three-byte start code between padding. From position 9 the limit
        // SPS.length + PPS.length + 7 covers 4 + SPS + 3 + PPS and stops before the 7 trailing
        // zero bytes.
        ByteBuffer config = ByteBuffer.wrap(H264Utils.concat(new byte[9], START, SPS, new byte[] {0, 0, 1}, PPS, new byte[7]));
        config.position(9);
        assertParameters(NalParser.parseBuffer(config, SPS.length + PPS.length + 7));

        // The three bytes after the version repeat SPS bytes 1 to 3, and a 16-bit length precedes
        // each set.
        byte[] avcC = H264Utils.concat(new byte[] {1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length}, SPS,
                new byte[] {1, 0, (byte) PPS.length}, PPS);
        assertParameters(H264Utils.extractParameterSets(avcC));

        // Setting parameters on a packetizer named "261215" stores them so that
        // SdpWriter.parseParameterSets can find them by that name; another name gives null.
        H264Packetizer live = new H264Packetizer(null);
        live.setStreamName("261215", 0);
        live.setStreamParameters(PPS, SPS);
        String stored = SdpWriter.parseParameterSets(" 261215-");
        assertParameters(H264Utils.extractParameterSets(stored));
        assertEquals(null, SdpWriter.parseParameterSets(" 261216-"));
        // profile-level-id is SPS bytes 1 to 3 in hex, and sprop-parameter-sets is the same stored
        // string.
        assertTrue(SdpWriter.buildFmtp(PPS, SPS).startsWith("packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets=" + stored));
    }

    @Test
    public void queriesAndSizes() throws Exception {
        HashMap<String, String> q = MiscUtil.parseQuery("a=1&b&a=2&res=320x240&mic=%20on");
        // A repeated key keeps its last value, so a=1 then a=2 gives "2".
        assertEquals("2", q.get("a"));
        // A key without '=' is dropped rather than stored empty.
        assertFalse(q.containsKey("b"));
        // The encoded space is removed, so "%20on" gives "on".
        assertEquals("on", q.get("mic"));
        // Zero has no unit; 1536 / 1024 gives "1.5 kB", and a whole 1 << 20 gives "1 MB" without
        // decimals.
        assertEquals("0", MiscUtil.formatSize(0));
        assertEquals("1.5 kB", MiscUtil.formatSize(1536));
        assertEquals("1 MB", MiscUtil.formatSize(1 << 20));
    }

    /** Fills file with size zero bytes, making its folders; ServersTest uses it too. */
    static File write(File file, int size) throws Exception {
        // mkdirs lets callers pass nested folder paths that don't exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
            // Syncing pushes the bytes to the device before callers measure sizes or free space.
            out.getFD().sync();
        }
        return file;
    }

    @Test
    public void freeingSpaceDeletesOldestFinishedFilesFirstAndSkipsOpenOnes() throws Exception {
        File root = tmp.newFolder("records");
        String path = root.getPath() + "/";
        // Finished recordings carry three dash-separated fields, while the open one ends at its
        // dash; each finished file is 8 MiB.
        File oldest = write(new File(root, "261214/100000-101000-600000.mp4"), 8 << 20);
        File newer = write(new File(root, "261215/090000-091000-600000.mp4"), 8 << 20);
        File open = write(new File(root, "261215/091000-.mp4"), 1000);
        // Enough once the oldest file is gone.
        assertTrue(StorageUtil.ensureFreeSpace(path, root.getFreeSpace() + (4 << 20)));
        assertFalse(oldest.exists());
        assertFalse(oldest.getParentFile().exists());
        assertTrue(newer.exists());

        // An unreachable target returns false after deleting every finished file, but the open
        // file and its folder stay.
        assertFalse(StorageUtil.ensureFreeSpace(path, Long.MAX_VALUE));
        assertFalse(newer.exists());
        assertTrue(open.exists());
        assertTrue(open.getParentFile().exists());
    }
}
