package unnamed;

public enum CaptureFlag {
	CAPTURE_START_FLAG
}
