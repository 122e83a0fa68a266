package unnamed;

/**
 * Events for the outside analytics service (stand-in, see Analytics).
 */
public enum CaptureEvent {
    CAPTURE_START,
    CAPTURE_STOP
}
