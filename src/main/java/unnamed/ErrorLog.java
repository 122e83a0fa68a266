/*
 * Sends each error to the Android log, the DebugLogSaver buffer and a per-key counter kept in
 * preferences. Critical and ordinary errors differ in the flag passed along and in whether a debug
 * toast may appear. It also runs the logcat command to read or clear the device log for
 * DebugLogSaver.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ErrorLog {
	public static String getLogcat() {
		StringBuffer logcat = new StringBuffer();
		try {
			// -d dumps the current log and exits instead of following it, so the read loop ends.
			// -v long gives each entry a bracketed header line.
			Process process = Runtime.getRuntime().exec("logcat -d -v long *:*");
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (;;) {
				String s = br.readLine();
				if (s == null) break;
				logcat.append(s);
				logcat.append("\n");
			}
			br.close();
			process.destroy();
		} catch (Exception e) {
			logError("L", "getLogcat", e);
			// On failure the error text is added after whatever was already read, so the caller
			// still gets text back.
			logcat.append("\r\nError: " + e.toString());
		}
		return logcat.toString();
	}

	public static void clearLogcat() {
		BufferedReader reader = null;
		try {
			Process process = Runtime.getRuntime().exec("logcat -c");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			// Reads one line so the call waits until logcat -c produces output or ends.
			reader.readLine();
		} catch (IOException e) {
		}
		if (reader != null)
			try {reader.close();} catch (IOException e) {}
	}
	
	public static void logTemp(String text) {
		Log.e("TEMP", text, null);
	}
	
	public static void logCritical(String tag, String txt) {
		logCritical(tag, txt, null);
	}

	public static void logCritical(String tag, String txt, Throwable t) {
		Log.e(tag, txt, t);
		DebugLogSaver.addLogEntry(true, tag, txt, t);
		saveErrorCount(tag, txt, t, true);
	}

	public static void saveErrorCount(String tag, String txt, Throwable t, boolean critical) {
		try {
			// The key joins tag, text and throwable, e.g. "Net_timeoutjava.io.IOException".
			String key = tag + "_" + txt + (t != null ? t.toString() : "");
			if (App.isDebugMode()) {
				String debugText = "Error: \r\n" + tag + " " + key;
				if (t != null) debugText += " " + t.toString();
				// Toasts only for non-critical errors, and only in debug mode.
				if (!critical) App.showToast(debugText);
			}

			// mask numbers so that similar errors share one key
			key = key.replaceAll("(?i)0x[0-9A-Fa-f]+", "0x??");
			// Hex runs are masked before single digits; otherwise "0x1F" would become "0x?F". The
			// digit pass leaves the 0 of "0x??". For example, "at 0x1F port 8080" becomes
			// "at 0x?? port ????".
			key = key.replaceAll("[0-9](?!x\\?\\?)", "?");

			Preferences p = App.getPreferences();
			// Prefixing the severity and the app version keeps counts for different versions
			// apart.
			p.recordError((critical ? "CRITICAL" : "ERROR") + "_" + App.getVersion() + "_" + key);
		} catch (Exception e) {
			Log.e("L", "saveErrorCount", e);
		}
	}

	public static void logError(String tag, String txt) {
		logError(tag, txt, null);
	}

	public static void logError(String tag, String txt, Throwable t) {
		Log.e(tag, txt, t);
		DebugLogSaver.addLogEntry(false, tag, txt, t);
		saveErrorCount(tag, txt, t, false);
	}
}
