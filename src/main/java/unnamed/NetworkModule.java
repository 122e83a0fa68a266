/*
 * Contract for a pluggable network layer that screens service messages and creates the capture
 * source.
 */
package unnamed;

public interface NetworkModule {
    boolean init(Logger serviceCtrl);
    CaptureSource createCapture(Logger serviceCtrl);
    boolean handleMessage(String id, Object msg, Object[] data);
    boolean isReady();
    void release();
    void notifyStreaming();
}
