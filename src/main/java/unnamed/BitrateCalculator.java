package unnamed;

/**
 * The H.264 bit rate for a video size and rate: 0.2 bits a pixel, 640x480 at 30 frames where
 * they are not set.
 */
public class BitrateCalculator {
    public static long calculate(VideoConfig config) {
        long pixels = config.width > 0 && config.height > 0 ? (long) config.width * config.height : 640 * 480;
        int fps = config.fps > 0 ? config.fps : 30;
        return pixels * fps / 5;
    }
}
