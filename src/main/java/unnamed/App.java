package unnamed;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The application, and the static facade the rest of the app reaches it through.
 */
public class App extends Application {
    public static final String CHANNEL_ID = "rtspcamera";
    public static final int NOTIFICATION_ID = 1;
    private static Context context;
    private static Preferences preferences;
    private static final HashMap<String, Object> settings = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        MiscUtil.installCrashHandler("App");
        preferences = new Preferences(getSharedPreferences("settings", MODE_PRIVATE));
        AppInfo.debugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppInfo.appName = getString(getApplicationInfo().labelRes);
        settings.put("NetWork", NetworkManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, AppInfo.appName, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    public static Preferences getSettings() {
        return preferences;
    }

    public static Object getSetting(String name) {
        return settings.get(name);
    }

    public static boolean isDebugMode() {
        return AppInfo.debugBuild;
    }

    public static String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "none";
        }
    }

    private static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void showToast(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessage(String text) {
        showToast(text);
    }

    /** The ongoing notification of the service, with this text. */
    public static void showNotification(String text) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification(text));
    }

    public static android.app.Notification buildNotification(String text) {
        android.app.Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(context, CHANNEL_ID)
                : new android.app.Notification.Builder(context);
        return b.setContentTitle(AppInfo.appName).setContentText(text)
                .setSmallIcon(android.R.drawable.presence_video_online).setOngoing(true).build();
    }
}
