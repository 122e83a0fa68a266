package unnamed;

/**
 * The stream's video size and rate from the stored settings; 0 where they are not set.
 */
public class VideoConfig {
    public int width, height, fps;

    public VideoConfig() {
        Preferences p = App.getPreferences();
        fps = p.getInt(VideoSetting.VIDEO_ACTIVE_FPS);
        String res = p.getString(VideoSetting.VIDEO_ACTIVE_RESOLUTION);
        if (res != null && res.matches("\\d+x\\d+")) {
            width = Integer.parseInt(res.substring(0, res.indexOf('x')));
            height = Integer.parseInt(res.substring(res.indexOf('x') + 1));
        }
    }
}
