package unnamed;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The controller of one part of the app (the service, an activity): delivers messages to its
 * listener, logs errors through ErrorLog and tells whether its part is still running.
 */
public class Logger extends TaggedLogger {
    private static volatile Logger root;
    private final String name;
    private final MessageListener listener;
    private final LinkedBlockingQueue<Object[]> pending = new LinkedBlockingQueue<Object[]>();
    private volatile boolean running = true, active = false, streaming = true;

    Logger(String name, MessageListener listener, boolean isRoot) {
        super(name);
        this.name = name;
        this.listener = listener;
        if (isRoot) root = this;
        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        Object[] m = pending.take();
                        if (running && m.length == 2) handleMessage((String) m[0], m[1]);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }, name + "Messages");
        poster.setDaemon(true);
        poster.start();
    }

    public void handleMessage(String id, Object msg, Object... args) {
        // A removed handler takes no more messages, sent or posted: after the service shut down,
        // a late stop from the recorder must not restart its servers.
        if (!running) return;
        // One message at a time, from whichever thread it is sent or posted, as on a looper.
        synchronized (pending) {
            try {
                if (msg instanceof SystemMessage) listener.handleEvent(id, (SystemMessage) msg, args);
                else listener.handleMessage(id, msg, args);
            } catch (Exception e) {
                logError(name, "handleMessage " + msg, e);
            }
        }
    }

    public void sendMessage(String id, Object msg, Object... args) {
        handleMessage(id, msg, args);
    }

    public void postMessage(String id, Object msg) {
        pending.add(new Object[] {id, msg});
    }

    public void cancelPending() {
        pending.clear();
    }

    public void removeHandler(String id) {
        running = false;
        pending.add(new Object[0]);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running && active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** True from open() until the recorder or the servers close. */
    public boolean isStreaming() {
        return running && streaming;
    }

    public void open() {
        streaming = true;
    }

    public void onRecorderClosed() {
        streaming = false;
    }

    public void close() {
        streaming = false;
    }

    public Context getContext() {
        return App.getContext();
    }

    public Logger getRoot() {
        return root;
    }

    /** The service's controller, for parts that are handed none. */
    public static Logger root() {
        return root;
    }

    public void logError(String tag, String txt) {
        ErrorLog.logError(tag, txt);
    }

    public void logError(String tag, String txt, Throwable t) {
        ErrorLog.logError(tag, txt, t);
    }

    public void logWarning(String tag, String txt, Throwable t) {
        android.util.Log.w(tag, txt, t);
    }

    public void logMessage(String tag, String txt) {
        android.util.Log.i(tag, txt);
    }

    public void logCritical(String tag, String txt) {
        logCritical(tag, txt, null);
    }

    public void logCritical(String tag, String txt, Throwable t) {
        ErrorLog.logCritical(tag, txt, t);
        Logger r = root;
        if (r != null) r.handleMessage(tag, SystemMessage.MSG_DEF_CRITICAL_ERROR, txt, t);
    }
}
