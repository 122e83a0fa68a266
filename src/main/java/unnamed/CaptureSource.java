package unnamed;

/**
 * Where the encoders' output goes while capture runs.
 */
public interface CaptureSource {
    boolean isStarted();
    void stop();
    boolean checkRequested();
    EncoderCallback buildOutputInterface(String mimeType, boolean isVideo);
    void clearRequest();
}
