/*
 * Buffers error entries in memory and has one background thread write them, along with periodic
 * logcat captures and memory figures, to daily files in a DebugLogs folder on external storage.
 * start() must run first, because it creates the shared buffer and the thread. Until it sets
 * started, addLogEntry and dumpHeap return at once. Callers on any thread append under the
 * buffer's own lock, while the thread empties it every 100 ms into a .log file named by app name
 * and day. stop() clears running, so the loop ends after its current pass.
 */
package unnamed;

import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugLogSaver implements Runnable {
	/**
	 * Only the writer thread's loop reads running. started gates the static entry points and is
	 * set only after the thread has been launched.
	 */
	private static volatile boolean running = true, started = false;
	private static StringBuilder pendingLog = null;
	/**
	 * Counts dumpHeap calls made after start; only the first nine write a heap file.
	 */
	private static int dumpCount = 0;

	public static synchronized void start() {
		if (started) return;
		try {
			pendingLog = new StringBuilder();
			new Thread(new DebugLogSaver()).start();
			started = true;
		} catch (Exception e) {
			ErrorLog.logError("LogDebugSaver", "init", e);
		}
	}

	/**
	 * Opens in append mode, so each call adds to that day's file. Write errors are swallowed, and
	 * the stream is closed either way.
	 */
	private void appendToFile(String path, String text) {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(path, true);
			fileOut.write(text.getBytes());
		} catch (Exception e) {}

		if (null != fileOut) try {fileOut.close();} catch (Exception e) {}
	}

	public static void addLogEntry(boolean critical, String tag, String txt, Throwable t) {
		// started becomes true once start() has made the buffer and the thread. Until then, entries
		// are dropped.
		if (!started) return;

		// The buffer is also the lock used by the writer thread's swap, so an entry is never split
		// between two saves.
		synchronized (pendingLog) {
			pendingLog.append(new Date().toString());
			pendingLog.append(" ");
			pendingLog.append(tag);
			// Builds one CRLF-terminated line per entry: date, tag, severity word, text, then the
			// throwable's toString if there is one.
			pendingLog.append(critical ? " Critical: " : " Error: ");
			pendingLog.append(txt);
			pendingLog.append(t != null ? " " + t.toString() : "");
			pendingLog.append("\r\n");
		}
	}

	public static void stop() {
		running = false;
	}

	public static void dumpHeap() {
		if (!started) return;
		try {
			dumpCount++;
			if (dumpCount < 10) {
				String path = Environment.getExternalStorageDirectory().getPath() + "/DebugLogs";
				new File(path).mkdir();
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
				// The name carries the time to the second, so repeated dumps on the same day go to
				// separate files.
				Debug.dumpHprofData(path + "/" + AppInfo.appName + "_" + sdf.format(new Date()) + ".hprof");
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		try {
			String path = Environment.getExternalStorageDirectory().getPath() + "/DebugLogs";
			new File(path).mkdir();

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

			int counter = 0, memcounter = 0;
			String lastLog = null;

			// Each pass sleeps 100 ms, so the 600-pass counters below fire about once a minute,
			// plus the time spent writing.
			for (;running;) {
				Thread.sleep(100);

				String dataToSave = null;
				// Takes and empties the buffer under its lock, then writes outside it so loggers
				// are not held up by file I/O.
				synchronized (pendingLog) {
					if (pendingLog.length() > 0) {
						dataToSave = pendingLog.toString();
						pendingLog.setLength(0);
					}
				}

				if (++counter > 600) {
					counter = 0;

					// Clearing right after the read means the next capture holds mostly new lines.
					String logcat = ErrorLog.getLogcat();
					if (logcat.length() > 0) {
						ErrorLog.clearLogcat();
						String mainHeader = "--------- beginning of main\n";
						String systemHeader = "--------- beginning of system\n";
						if (logcat.startsWith(mainHeader))
							logcat = logcat.substring(mainHeader.length());
						if (logcat.startsWith(systemHeader))
							logcat = logcat.substring(systemHeader.length());

						// In long format each entry's bracketed header line is followed by its
						// message. This joins them onto one line and collapses blank separators.
						String txt = logcat.replace("]\n", "] ").replace("\n\n", "\n");

						// lastLog is the final entry saved last time. If it appears again, only
						// the text after it is kept, so entries that survived the clear are not
						// written twice.
						if (lastLog != null) {
							int index = txt.lastIndexOf(lastLog);
							if (index != -1) {
								txt = txt.substring(index + lastLog.length()).trim();
							}
						}

						if (txt.length() > 0) {
							// Keeps the last entry, which begins after the final newline before a
							// '[' header. If there is only one entry, no marker is kept.
							int index = txt.lastIndexOf("\n[");
							if (index != -1) {
								lastLog = txt.substring(index + 1).trim();
							} else {
								lastLog = null;
							}
							dataToSave = (dataToSave != null ? dataToSave : "") + txt;
						}
					}
				}

				if (++memcounter > 600) {
					memcounter = 0;
					try {
						// Runs a collection first so the free-memory figure reflects live objects.
						System.gc();
						Debug.MemoryInfo mi = new Debug.MemoryInfo();
						Debug.getMemoryInfo(mi);
						String memtext = "total: " + Runtime.getRuntime().totalMemory() +
								" free: " + Runtime.getRuntime().freeMemory() +
								" private: " + mi.dalvikPrivateDirty + "x" + mi.nativePrivateDirty + "x" + mi.otherPrivateDirty +
								" pss: " + mi.dalvikPss + "x" + mi.nativePss + "x" + mi.otherPss +
								" shared: " + mi.dalvikSharedDirty + "x" + mi.nativeSharedDirty + "x" + mi.otherSharedDirty +
								"\r\n";

						// The yyMMdd pattern gives one .mem file, like one .log file, per day.
						String logfile = path + "/" + AppInfo.appName + "_" + sdf.format(new Date()) + ".mem";
						appendToFile(logfile, memtext);
					} catch (Exception e) {}
				}

				if (dataToSave != null) {
					String logfile = path + "/" + AppInfo.appName + "_" + sdf.format(new Date()) + ".log";
					appendToFile(logfile, dataToSave);
					dataToSave = null;
				}
			}
		} catch (Exception e) {
			// Any exception ends the writer thread; it is logged with the same tag as start's
			// failure.
			ErrorLog.logError("LogDebugSaver", "init", e);
		}
	}
}
