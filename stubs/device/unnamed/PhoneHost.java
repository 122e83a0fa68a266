package unnamed;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.miv.camlib.service.ServiceEx;
import com.miv.camlib.ui.CaptureActivity;
import com.miv.rtspcamera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app here: sets up the phone's stand-ins (Phone), creates the
 * app, opens CaptureActivity, creates the service it starts and keeps the main looper running.
 * Run by the README's start command; typed commands are the user's: tap, leave, back, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class})
public class PhoneHost {
    /** The servers' ports: the app's defaults, or others given as -Dphone.rtspPort and -Dphone.httpPort. */
    public static final int RTSP_PORT = Integer.getInteger("phone.rtspPort", 5554);
    public static final int HTTP_PORT = Integer.getInteger("phone.httpPort", 8080);
    public ActivityController<CaptureActivity> activity;
    public ServiceController<ServiceEx> service;
    private int startId = 0;

    /** Installs the stand-ins with the SD card in sdCard and opens the app. */
    public static PhoneHost open(File sdCard) throws Exception {
        Phone.install(sdCard);
        if (System.getProperty("phone.rtspPort") != null) App.getPreferences().setInt(SettingKey.RTSP_SERVER_PORT, RTSP_PORT);
        if (System.getProperty("phone.httpPort") != null) App.getPreferences().setInt(SettingKey.HTTP_SERVER_PORT, HTTP_PORT);
        PhoneHost host = new PhoneHost();
        host.activity = Robolectric.buildActivity(CaptureActivity.class).setup();
        host.loop(0);
        return host;
    }

    /** Creates and starts the service on each start the app asked for, as Android would. */
    private void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(ServiceEx.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper for ms milliseconds (once at least). */
    public void loop(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            deliverStarts();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs work on another thread, as a client would, while the main looper runs. */
    public <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task, "Client").start();
        while (!task.isDone()) loop(20);
        return task.get();
    }

    /** Runs the main looper until condition holds or ms have passed; what condition says last. */
    public boolean until(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call() && System.currentTimeMillis() < end) loop(50);
        return condition.call();
    }

    public void tap() {
        activity.get().findViewById(R.id.start_button).performClick();
    }

    public void leave() {
        activity.pause().stop();
    }

    public void back() {
        activity.restart().start().resume();
    }

    public String status() {
        return ((TextView) activity.get().findViewById(R.id.status)).getText().toString();
    }

    /** Ends the app, then waits up to 5 s for its recorder to close and rename its segment. */
    public void quit() {
        if (activity != null) activity.pause().stop().destroy();
        activity = null;
        if (service != null && service.get().getCaptureService() != null) service.get().getCaptureService().shutdown();
        Phone.uninstall();
        for (long end = System.currentTimeMillis() + 5000; recording() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean recording() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack) if (frame.getClassName().equals(CircularRecorder.class.getName())) return true;
        return false;
    }

    @After
    public void tearDown() {
        ShadowLog.stream = null;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<String>();
        final String pipe = System.getProperty("phone.input");
        Thread reader = new Thread(() -> {
            try {
                do {
                    BufferedReader in = new BufferedReader(pipe != null ? new FileReader(pipe) : new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) typed.add(line.trim());
                    in.close();
                } while (pipe != null);
            } catch (Exception e) {
                typed.add("quit");
            }
            typed.add("quit");
        }, "Typed");
        reader.setDaemon(true);
        reader.start();
        PhoneHost host = open(new File(System.getProperty("phone.sdcard", "target/sdcard")));
        System.out.println("PhoneHost: the app runs; type tap, leave, back or quit");
        for (;;) {
            String command = typed.poll();
            if (command == null) {
                host.loop(50);
                continue;
            }
            System.out.println("PhoneHost> " + command);
            if (command.equals("quit")) break;
            if (command.equals("tap")) host.tap();
            else if (command.equals("leave")) host.leave();
            else if (command.equals("back")) host.back();
            host.loop(100);
            System.out.println("PhoneHost: " + host.status());
        }
        host.quit();
    }
}
