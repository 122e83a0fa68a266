/*
 * Keys under whose names Preferences stores the active rate and resolution.
 */
package unnamed;

public enum VideoSetting {
	VIDEO_ACTIVE_FPS, VIDEO_ACTIVE_RESOLUTION
}
