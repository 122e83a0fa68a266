/*
 * Blocks a caller until a file is closed, for at most one second. The constructor starts an
 * Android FileObserver on the path for close events, and its callback sets a shared flag and
 * notifies under that flag's lock. await waits on the lock only while the flag is still clear,
 * then stops the observer. If the observer cannot be started, the flag is preset so await returns
 * at once.
 */
package unnamed;

import android.os.FileObserver;

public class FileCloseWaiter {

    private FileObserver observer = null;

    /**
     * One-element array that serves both as the closed flag and as the monitor shared by the
     * observer's thread and await.
     */
    private final Boolean[] closedFlags = new Boolean[] { false };

    public FileCloseWaiter(String filePath) {

        try {
            observer = new FileObserver(filePath, FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE) {
                @Override
                public void onEvent(int event, String file) {
                    if ((event & FileObserver.CLOSE_WRITE) > 0 || (event & FileObserver.CLOSE_NOWRITE) > 0) {
                        try {
                            synchronized (closedFlags) {
                                closedFlags[0] = true;
                                closedFlags.notify();
                            }
                        }
                        catch (Exception x) { ErrorLog.logError("WaitFileClose", "onEvent", x); }
                    }
                }
            };
            observer.startWatching();
        } catch (Exception x) {
            synchronized (closedFlags) {
                closedFlags[0] = true;
            }
            ErrorLog.logError("WaitFileClose", "WaitFileClose", x);
        }
    }

    public void await() {
        try {
            synchronized (closedFlags) {
                if (!closedFlags[0]) {
                    // A single timed wait that ends on notify or after 1000 ms, whichever comes
                    // first; the flag is not checked again afterwards.
                    closedFlags.wait(1000);
                }
            }

            if (observer != null) {
                observer.stopWatching();
            }
            observer = null;
        }
        catch (Exception x) { ErrorLog.logError("WaitFileClose", "waiting", x); }
    }
}
