/*
 * Runs the camera-capture side of a service. It takes ServiceAction commands and system events,
 * moves a CameraSurface through open, prepare and streaming, and reports a numeric UI state to the
 * activity's controller while one is attached and running. An optional NetworkModule, created from
 * the class in the "NetWork" setting, sees every command and event first and can veto it; it also
 * supplies the CaptureSource that streaming feeds. The surface and the capture are owned here and
 * freed together by releaseCapture. shutdown tears everything down and stops the service.
 */
package unnamed;

import com.miv.camlib.service.ServiceEx;
import com.miv.camlib.ui.CaptureActivity;

public class CaptureService implements MessageListener {
    public enum ServiceAction {
        START,
        ACTIVITY_STOP,
        START_STRIMING,
        STOP_STRIMING,
        READY_TO_STRIMING,
        UPDATE_CAPTURE,
        UPDATE_CAMERA_READY,
        ACTIVITY_START,
        SEND_UI_STATE
    }
    private ServiceEx service;
    /**
     * Set once a START_STRIMING arrives from the id "CaptureActivityCtrl" and cleared only by
     * releaseCapture; while it is set, a started capture sets CAPTURE_START_FLAG.
     */
    private boolean fromActivityCtrl = false;
    private CameraSurface surface = null;
    private NetworkModule network;
    private CaptureSource capture = null;
    /**
     * Controller of the attached activity; null when none is attached, which makes sendUi drop
     * every message.
     */
    private Logger activeController;
    private Logger serviceController;
    @SuppressWarnings("unchecked")
    public CaptureService(ServiceEx service) throws IllegalAccessException, InstantiationException, InterruptedException {
        this.service = service;
        serviceController = new ControllerFactory("CaptureService", this, true).create();
        Class<NetworkModule> netWorkClass = (Class) App.getSetting("NetWork");
        if (netWorkClass != null) {
            network = netWorkClass.newInstance();
            network.init(serviceController);
        }
    }

    /**
     * Last UI state sent, replayed when an activity attaches. It is set to 1 after the surface
     * goes to the UI, 2 on the streaming paths, 4 when READY_TO_STRIMING finds the network not
     * ready, and 17 on a critical error.
     */
    private int uiState = 0;

    /**
     * The state is stored even with no activity attached, so ACTIVITY_START can send it again
     * later.
     */
    private void setUiState(int state) {
        uiState = state;
        sendUi(CaptureActivity.UiCommand.UI_CONTROL, state);
    }

    private void sendUi(CaptureActivity.UiCommand action, Object... args) {
        if (isActive()) activeController.handleMessage("CaptureService", action, args);
    }

    private boolean isActive() {
        return (activeController != null && activeController.isRunning());
    }

    public Logger getController() {
        return serviceController;
    }

    /**
     * The surface and capture are freed before the network module, and the activity controller is
     * cleared before the service is released and stopped, so no UI message follows the teardown.
     */
    public void shutdown() {
        releaseCapture();
        if (network != null) network.release();
        activeController = null;
        serviceController.removeHandler("CaptureService");
        service.release();
        service.stopSelf();
    }

    @Override
    public void handleMessage(String id, Object msg, Object... data) {
        // A message that is not a ServiceAction throws ClassCastException here, before the network
        // module sees it.
        ServiceAction command = (ServiceAction)msg;
        // The network module gets each message first; the service acts only when it returns true.
        // With no module, all are handled.
        if (network == null || network.handleMessage(id, msg, data)) {
            switch (command) {
                case SEND_UI_STATE:
                    setUiState((Integer) data[0]);
                    return;
                case ACTIVITY_START:
                    // data[0] must be the activity's Logger. The stored uiState is replayed first,
                    // then the existing surface is handed over again if it is ready and open.
                    activeController = (Logger) data[0];
                    setUiState(uiState);
                    if (surface != null && surface.isReady() && surface.isOpened()) {
                        setUiState(1);
                        sendUi(CaptureActivity.UiCommand.INIT_SURFACE, surface);
                    }
                    if (surface != null) return;
                    // no surface yet: continue as START
                case START:
                    // Any previous surface and capture are freed before a new surface is made, so
                    // at most one surface exists here; the UI receives it only if open succeeds.
                    releaseCapture();
                    service.setStreaming(false);
                    this.surface = new CameraSurface(serviceController.getContext());
                    if (surface.open(isActive())) {
                        setUiState(1);
                        sendUi(CaptureActivity.UiCommand.INIT_SURFACE, surface);
                    }
                    return;
                case ACTIVITY_STOP:
                    activeController = null;
                    // With CAPTURE_START_FLAG set and uiState 2, the service stays alive after the
                    // activity leaves; otherwise it shuts down.
                    if (App.getSettings().getFlag(CaptureFlag.CAPTURE_START_FLAG)) {
                        if (uiState == 2) return;
                    }
                    shutdown();
                    return;
                case START_STRIMING:
                    // Once true, it stays true until releaseCapture, so a later request from
                    // another id still sets the flag.
                    if (!fromActivityCtrl) fromActivityCtrl = id.equals("CaptureActivityCtrl");
                    if (capture == null)  {
                        // The capture is created lazily through the network module; without a
                        // module, or when it returns null, the request is dropped.
                        capture = network != null ? network.createCapture(activeController) : null;
                        if (capture == null) return;
                    }
                    // Streaming begins only on an open surface that is not already streaming, so
                    // repeated requests do not restart it; uiState becomes 2 whenever the capture
                    // reports started.
                    if (capture.isStarted()) {
                        if (fromActivityCtrl) App.getSettings().setFlag(CaptureFlag.CAPTURE_START_FLAG, true);
                        if (surface != null && !surface.isStreaming() && surface.isOpened()) {
                            Analytics.record(CaptureEvent.CAPTURE_START);
                            service.setStreaming(true);
                            surface.startStreaming(capture);
                        }
                        setUiState(2);
                    }
                    return;
                case READY_TO_STRIMING:
                    if (surface != null && surface.isReady()) {
                        if (surface.isStreaming()) setUiState(2);
                        else {
                            surface.prepare();
                            // In debug builds with the flag set, streaming restarts by posting
                            // START_STRIMING to the service's own controller instead of waiting
                            // for the user.
                            if (AppInfo.debugBuild && App.getSettings().getFlag(CaptureFlag.CAPTURE_START_FLAG)) {
                                serviceController.handleMessage("CaptureService", ServiceAction.START_STRIMING);
                            }
                            else setUiState(network != null && network.isReady() ? 2 : 4);
                        }
                    }
                    // The network module is notified on every READY_TO_STRIMING, even when no
                    // surface is ready.
                    if (network != null) network.notifyStreaming();
                    return;
                case STOP_STRIMING:
                    Analytics.record(CaptureEvent.CAPTURE_STOP);
                    // Only a stop from the activity's controller clears the flag; stops from other
                    // senders keep it for ACTIVITY_STOP and the critical-error path to read.
                    if (id.equals("CaptureActivityCtrl")) {
                        App.getSettings().setFlag(CaptureFlag.CAPTURE_START_FLAG, false);
                    }
                    service.setStreaming(false);
                    releaseCapture();
                    // After the stop, a START is posted so that a fresh surface is opened.
                    serviceController.handleMessage("CaptureService", ServiceAction.START);
                    return;
                case UPDATE_CAPTURE:
                    if (surface != null) surface.update(isActive(), data);
                    return;
                case UPDATE_CAMERA_READY:
                    if (surface != null) {
                        setUiState(1);
                        sendUi(CaptureActivity.UiCommand.INIT_SURFACE, surface);
                    }
                    return; //Camera ready
            }
        }
    }

    @Override
    public void handleEvent(String id, SystemMessage msg, Object... data) {
        // Uses the same veto rule as handleMessage: a module returning false ends handling, and
        // without a module every event is handled.
        if (network != null && !network.handleMessage(id, msg, data)) return;
        switch (msg) {
            case MSG_DEF_END:
                shutdown();
                break;
            case MSG_DEF_FATAL_ERROR:
                ErrorReporter.report(service, data, false);
                sendUi(CaptureActivity.UiCommand.SHOW_FATAL_MSG, data);
                shutdown();
                break;
            case MSG_DEF_CRITICAL_ERROR:
                // The flag is cleared only when an activity is attached, so with no activity the
                // thread below can still recreate the surface.
                if (isActive()) {
                    App.getSettings().setFlag(CaptureFlag.CAPTURE_START_FLAG, false);
                }
                ErrorReporter.report(service, data, false);
                releaseCapture();
                if (isActive()) {
                    setUiState(17);
                    sendUi(CaptureActivity.UiCommand.SHOW_CRITICAL_ERROR, data);
                }
                else {
                    // Polls every 100 ms for up to 100 tries (about 10 s) while the service
                    // controller runs and no surface exists. It then posts START only if there is
                    // still no surface and the flag is set.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int waitTime = 0;
                                while (serviceController.isRunning() && surface == null && waitTime < 100) {
                                    Thread.sleep(100);
                                    waitTime ++;
                                }
                                if (serviceController.isRunning() && surface == null && App.getSettings().getFlag(CaptureFlag.CAPTURE_START_FLAG)) {
                                    serviceController.handleMessage("CaptureService", ServiceAction.START);
                                }
                            } catch (Exception e) {
                                ErrorLog.logError("CaptureService", "recreate", e);
                            }
                        }
                    }).start();

                }
                break;
        }
    }

    /**
     * The surface is released before the capture is stopped. Any exception is logged rather than
     * thrown, which lets shutdown go on to the network module and the service.
     */
    public void releaseCapture() {
        try {
            fromActivityCtrl = false;
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (capture != null) {
                capture.stop();
                capture = null;
            }
        } catch (Exception e) {
            ErrorLog.logError("CaptureService", "stop", e);
        }
    }
}
