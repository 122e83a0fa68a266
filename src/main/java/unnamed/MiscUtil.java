/*
 * Static helpers used across the app: a system version string, readable byte sizes, hex dumps,
 * byte buffer copying, query-string parsing, a timed wait on a flag, and a crash handler that
 * routes uncaught exceptions to ErrorLog as critical. The helpers share no state.
 */
package unnamed;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MiscUtil {
	public static String getSystemVersion() {
		String ret = "none";
		try {
			ret = Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT +
				" " + Build.VERSION.INCREMENTAL + " " + App.getVersion();
		} catch (Exception e) {
			ErrorLog.logError("Util", "Build.CORE_VERSION", e);
		}
		return ret;
	}

	public static String formatSize(long size) {
		if(size <= 0) return "0";
		String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// digitGroups is the whole number of 1024 powers in size. For example, 1536 gives 1, so
		// the result is "1.5 kB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("###0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static String capitalize(String input) {
		if (input != null && input.length() > 0) {
			input = Character.toUpperCase(input.charAt(0)) + input.substring(1);
		}
		return input;
	}

	public static String toHex(byte[] buffer) {
		return buffer != null ? toHexRange(buffer, 0, buffer.length) : "null";
	}

	public static String toHexRange(byte[] buffer, int index, int count) {
		if (buffer == null) return "null";
		// Each byte becomes two hex digits and a space, e.g. 10 gives "0a ". index plus count must
		// stay within the buffer.
		StringBuilder s = new StringBuilder(2 * buffer.length);
		for (int i = index; i < index + count; i++)
			s.append(String.format("%02x ", buffer[i] & 0xFF));
		return s.toString();
	}

	public static ByteBuffer copyBuffer(ByteBuffer b) {
		// Copies from position 0 up to b's limit, then leaves b rewound and the copy flipped, so
		// the copy is ready to read.
		ByteBuffer copy = ByteBuffer.allocate(b.capacity());
		((Buffer) b).rewind();
		copy.put(b);
		((Buffer) b).rewind();
		((Buffer) copy).flip();
		return copy;
	}

	public static HashMap<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		HashMap<String, String> args = new HashMap<String, String>();
		if (query != null) {
			for (String param : query.split("&")) {
				// Parameters without "=" are dropped. Splitting at the first "=" turns "a=b=c"
				// into key "a" with value "b=c", and a repeated key keeps its last value.
				int pos = param.indexOf("=");
				if (pos != -1) {
					String key = URLDecoder.decode(param.substring(0, pos), "UTF-8").trim();
					String value = URLDecoder.decode(param.substring(pos + 1), "UTF-8").trim();
					args.put(key, value);
				}
			}
		}
		return args;
	}

	public static void waitFor(AtomicBoolean flag, int timeout) throws InterruptedException {
		if (flag != null) {
			long started = System.nanoTime();
			// Waits only while the flag is false, with the flag itself as the lock: whoever sets it
			// notifies under that lock.
			synchronized (flag) {
				if (!flag.get()) flag.wait(timeout);
			}
			// Throws when the wait used more than 90% of the timeout, even if the flag was set.
			// With a 100 ms timeout, a 95 ms wait throws.
			if ((System.nanoTime() - started) / 1000000d > timeout * 0.9) {
				throw new InterruptedException("long waiting " + (System.nanoTime() - started) / 1000000);
			}
		}
	}

	public static void installCrashHandler(final String tag) {
		try {
			Thread main = Thread.currentThread();
			// A null tag removes the thread's handler. Otherwise the handler is replaced only when
			// one is already set.
			if (tag == null)
				main.setUncaughtExceptionHandler(null);
			else if (main.getUncaughtExceptionHandler() != null)
				main.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable e) {
						ErrorLog.logCritical(tag, "uncaughtException", e);
					}
				});
		} catch (Exception e) {
			ErrorLog.logError(tag, "setUncaughtExceptionHandler", e);
		}
	}
}
