package unnamed;

import android.util.Log;

import com.miv.camlib.service.ServiceEx;

import java.util.Arrays;

/**
 * Stand-in for the outside crash and error reporting service: it only logs the reports it gets.
 */
public class ErrorReporter {
    public static void report(ServiceEx service, Object[] data, boolean silent) {
        Log.w("ErrorReporter", Arrays.toString(data));
    }
}
