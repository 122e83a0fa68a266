package com.miv.camlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miv.camlib.ui.CaptureActivity;
import com.miv.rtspcamera.R;

import unnamed.App;
import unnamed.CaptureService;
import unnamed.DebugLogSaver;
import unnamed.ErrorLog;
import unnamed.Logger;

/**
 * The Android service the capture runs in. Each start re-attaches the shown activity.
 */
public class ServiceEx extends Service {
    private CaptureService capture;

    @Override
    public void onCreate() {
        super.onCreate();
        // Started here, not with the app, so its DebugLogs folder is on the storage the device has
        // by now.
        if (App.isDebugMode()) DebugLogSaver.start();
        try {
            capture = new CaptureService(this);
        } catch (Exception e) {
            ErrorLog.logCritical("ServiceEx", "create", e);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger activity = CaptureActivity.getAttached();
        if (capture != null && activity != null) {
            capture.getController().sendMessage("CaptureActivityCtrl", CaptureService.ServiceAction.ACTIVITY_START, activity);
        }
        return START_STICKY;
    }

    public CaptureService getCaptureService() {
        return capture;
    }

    /** In the foreground, with its ongoing notification, while streaming. */
    public void setStreaming(boolean streaming) {
        if (streaming) startForeground(App.NOTIFICATION_ID, App.buildNotification(getString(R.string.server_running)));
        else stopForeground(true);
    }

    public void release() {
        stopForeground(true);
        capture = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
