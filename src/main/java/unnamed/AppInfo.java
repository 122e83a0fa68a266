package unnamed;

/**
 * Facts about this build, filled in by App.onCreate.
 */
public class AppInfo {
    public static boolean debugBuild = false;
    public static String appName = "RTSPCamera";
}
