/*
 * Walks through the app as a user does: opening, tapping start and stop, leaving and coming back,
 * and errors, on a PhoneHost with shadowed camera, codec and muxer. Setup stores a small
 * resolution and frame rate before the host opens, then lets it run 500 ms. Checks poll rather
 * than sleep: waitForStatus waits up to 10 s for the status text, and serving waits up to 5 s for
 * both server ports to be open or both closed. The error tests reach the service's controller
 * through service() and check the status, toast, activity and service that follow.
 */
package unnamed;

import android.content.Intent;
import android.view.ViewGroup;

import com.miv.camlib.service.ServiceEx;
import com.miv.rtspcamera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app, tapping start and stop, leaving and returning, and errors, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneCodec.class, Phone.PhoneMuxer.class})
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PhoneHost host;

    @Before
    public void open() throws Exception {
        // Stored before the host opens so the camera starts with these settings.
        App.getPreferences().setString(VideoSetting.VIDEO_ACTIVE_RESOLUTION, "160x120");
        App.getPreferences().setInt(VideoSetting.VIDEO_ACTIVE_FPS, 10);
        host = PhoneHost.open(tmp.newFolder("sdcard"));
        host.loop(500);
    }

    @After
    public void quit() {
        host.quit();
    }

    // A refused connection means nothing listens; any other error ends the test.
    private static boolean listening(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    private void waitForStatus(String text) throws Exception {
        // On timeout the message shows the status the host reached.
        assertTrue(host.status(), host.until(() -> host.status().startsWith(text), 10000));
    }

    private boolean serving(boolean expected) throws Exception {
        // Both ports must agree, so a state with only one server listening counts as not reached.
        return host.until(() -> listening(PhoneHost.RTSP_PORT) == expected && listening(PhoneHost.HTTP_PORT) == expected, 5000);
    }

    private CaptureService service() {
        return host.service.get().getCaptureService();
    }

    @Test
    public void appStartsShowingTheCamera() throws Exception {
        waitForStatus("Ready to start");
        ViewGroup preview = host.activity.get().findViewById(R.id.preview);
        assertTrue(preview.getChildAt(0) instanceof CameraSurface);
        assertNotNull(service());
        // An uncaught exception on the main thread reaches the error log.
        Thread main = Thread.currentThread();
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("lost"));
        assertTrue(ShadowLog.getLogsForTag("App").stream().anyMatch(l -> l.msg.equals("uncaughtException")));
    }

    @Test
    public void tappingStartServesAndStopStops() throws Exception {
        waitForStatus("Ready to start");
        host.tap();
        waitForStatus("Server running");
        assertTrue(serving(true));
        assertTrue(App.getPreferences().getFlag(CaptureFlag.CAPTURE_START_FLAG));
        host.loop(300);
        boolean broadcast = false;
        // Looks for a SERVER_START broadcast whose message is the playlist URL on 0.0.0.0.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= "com.miv.rtpcamera.SERVER_START".equals(i.getAction())
                    && ("http://0.0.0.0:" + PhoneHost.HTTP_PORT + "/playlist.m3u").equals(i.getStringExtra("message"));
        }
        assertTrue(broadcast);
        assertEquals("Stop", host.activity.get().<android.widget.Button>findViewById(R.id.start_button).getText().toString());

        host.tap();
        waitForStatus("Ready to start");
        assertTrue(serving(false));
        assertFalse(App.getPreferences().getFlag(CaptureFlag.CAPTURE_START_FLAG));

        // A start after stop must serve again.
        host.tap();
        waitForStatus("Server running");
        assertTrue(serving(true));
    }

    @Test
    public void leavingWhileServingKeepsTheServiceAndReturningReplaysTheState() throws Exception {
        waitForStatus("Ready to start");
        host.tap();
        waitForStatus("Server running");
        // Leaving while serving keeps the service and both ports open.
        host.leave();
        host.loop(500);
        assertNotNull(host.service);
        assertTrue(serving(true));
        host.back();
        // Returning shows "Camera ready", not the opening "Ready to start", and the preview is
        // rebuilt.
        waitForStatus("Camera ready");
        ViewGroup preview = host.activity.get().findViewById(R.id.preview);
        assertTrue(preview.getChildAt(0) instanceof CameraSurface);
    }

    @Test
    public void leavingWhenNotServingEndsTheService() throws Exception {
        waitForStatus("Ready to start");
        // Kept before leaving because host.service is null afterwards.
        ServiceEx service = host.service.get();
        host.leave();
        host.loop(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(host.service);
    }

    @Test
    public void withoutANetworkModuleTheCameraShowsAndLeavingEndsTheService() throws Exception {
        // The first host is quit, and the "NetWork" entry is removed from App's static settings
        // map by reflection before a new host opens in a fresh folder.
        host.quit();
        java.lang.reflect.Field settings = App.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((java.util.Map<?, ?>) settings.get(null)).remove("NetWork");
        host = PhoneHost.open(tmp.newFolder("other"));
        waitForStatus("Ready to start");
        host.tap();
        ServiceEx service = host.service.get();
        host.leave();
        host.loop(300);
        // Even after start was tapped, leaving without that entry makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void criticalErrorShowsStateAndMessage() throws Exception {
        waitForStatus("Ready to start");
        // A critical error changes the status to Error and shows its message as a toast.
        service().getController().logCritical("Test", "broken");
        host.loop(300);
        waitForStatus("Error");
        assertEquals("broken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fatalErrorShowsTheMessageAndShutsDown() throws Exception {
        waitForStatus("Ready to start");
        ServiceEx service = host.service.get();
        // A fatal error shows its message, finishes the activity and makes the service stop
        // itself.
        service().getController().handleMessage("Test", SystemMessage.MSG_DEF_FATAL_ERROR, "fatal");
        host.loop(300);
        assertEquals("fatal", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.get().isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void criticalErrorWithoutActivityStartsAgainWhileTheStartFlagHolds() throws Exception {
        waitForStatus("Ready to start");
        host.tap();
        waitForStatus("Server running");
        // With no activity left, the critical error shuts both servers down.
        host.leave();
        assertTrue(serving(true));
        service().getController().logCritical("Test", "broken");
        assertTrue(serving(false));
        // Together with the up to 5000 ms serving polls, this gives the restart its delay.
        host.loop(9000);
        // START again after ten seconds: the servers come back for the clients the start flag serves
        assertTrue(serving(true));
        // MSG_DEF_END stops the servers for good.
        service().getController().handleMessage("Test", SystemMessage.MSG_DEF_END);
        assertTrue(serving(false));
    }
}
