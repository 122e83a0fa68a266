package com.miv.camlib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miv.camlib.service.ServiceEx;
import com.miv.rtspcamera.R;

import unnamed.CaptureService;
import unnamed.ControllerFactory;
import unnamed.Logger;
import unnamed.MessageListener;
import unnamed.StatsCounter;
import unnamed.SystemMessage;

/**
 * The camera's preview, a start/stop button and a status line.
 */
public class CaptureActivity extends Activity implements MessageListener {
    public enum UiCommand {
        UI_CONTROL,
        INIT_SURFACE,
        SHOW_FATAL_MSG,
        SHOW_CRITICAL_ERROR
    }

    private static volatile Logger attached;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Logger controller;
    private FrameLayout preview;
    private Button button;
    private TextView status;
    private int state = 0;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showStatus();
            handler.postDelayed(this, 1000);
        }
    };

    /** The controller of the started activity, for the service to attach. */
    public static Logger getAttached() {
        return attached;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        preview = findViewById(R.id.preview);
        button = findViewById(R.id.start_button);
        status = findViewById(R.id.status);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger root = controller.getRoot();
                if (root != null) root.sendMessage("CaptureActivityCtrl", state == 2
                        ? CaptureService.ServiceAction.STOP_STRIMING : CaptureService.ServiceAction.START_STRIMING);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A controller for each start: it stops running when the activity stops.
        controller = new ControllerFactory("CaptureActivityCtrl", this, false).create();
        attached = controller;
        startService(new Intent(this, ServiceEx.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.setActive(true);
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        controller.setActive(false);
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onStop() {
        attached = null;
        Logger root = controller.getRoot();
        if (root != null && root.isRunning()) root.sendMessage("CaptureActivityCtrl", CaptureService.ServiceAction.ACTIVITY_STOP);
        controller.removeHandler("CaptureActivityCtrl");
        super.onStop();
    }

    @Override
    public void handleMessage(String id, final Object msg, final Object... data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch ((UiCommand) msg) {
                    case UI_CONTROL:
                        state = (Integer) data[0];
                        button.setText(state == 2 ? R.string.stop : R.string.start);
                        showStatus();
                        break;
                    case INIT_SURFACE:
                        View surface = (View) data[0];
                        if (surface.getParent() != null) ((ViewGroup) surface.getParent()).removeView(surface);
                        preview.removeAllViews();
                        preview.addView(surface);
                        break;
                    case SHOW_FATAL_MSG:
                        showMessage(data);
                        finish();
                        break;
                    case SHOW_CRITICAL_ERROR:
                        showMessage(data);
                        break;
                }
            }
        });
    }

    @Override
    public void handleEvent(String id, SystemMessage msg, Object... data) {
    }

    private void showMessage(Object[] data) {
        Toast.makeText(this, data != null && data.length > 0 ? String.valueOf(data[0]) : "", Toast.LENGTH_LONG).show();
    }

    private void showStatus() {
        String text;
        switch (state) {
            case 1: text = getString(R.string.state_camera_ready); break;
            case 2: text = getString(R.string.state_server_running); break;
            case 4: text = getString(R.string.state_ready_to_start); break;
            case 17: text = getString(R.string.state_error); break;
            default: text = "";
        }
        String detail = StatsCounter.getDetail();
        status.setText(text + "  " + getString(R.string.packets_sent) + ": " + StatsCounter.takeRates()[0]
                + (detail != null ? "  " + detail : ""));
    }
}
