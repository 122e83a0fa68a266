/*
 * The fixed session name, kept as one shared constant.
 */
package unnamed;

public class SessionConfig {
    public static final String SESSION_NAME = "RTSP Camera Server";
}
