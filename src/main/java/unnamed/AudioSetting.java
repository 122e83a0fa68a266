package unnamed;

public enum AudioSetting {
	AUDIO_ENABLED
}
