package unnamed;

import android.util.Log;

/**
 * Stand-in for the outside analytics service: it only logs the events it gets.
 */
public class Analytics {
    public static void record(CaptureEvent event) {
        Log.i("Analytics", event.name());
    }
}
