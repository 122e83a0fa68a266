/*
 * Callback for tagged messages and system events, each with extra data.
 */
package unnamed;

public interface MessageListener {
    void handleMessage(String id, Object msg, Object... data);
    void handleEvent(String id, SystemMessage msg, Object... data);
}
