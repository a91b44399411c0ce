package com.pelvarel.automotive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.cr;
import android.widget.TextView;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.R;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.StitcherLogger;

import java.lang.ref.WeakReference;

/**
 * Covers the phone while a head unit drives the app. Its status line comes from
 * Status.setMessage; it closes on the local broadcast CLEAR_LOCKOUT_SCREEN, and at once when the
 * lockout was cleared before it came up (cr.ab() is the lockout flag the protocols set).
 */
public class AutomotiveActivityLockoutMode extends Activity {

    private static final String TAG = AutomotiveActivityLockoutMode.class.getSimpleName();

    /**
     * The status text shown on the lockout screen, kept while no screen is up.
     */
    public static class Status {
        private static String message = "";
        private static WeakReference<AutomotiveActivityLockoutMode> shown = new WeakReference<>(null);

        public static void setMessage(Context context, String text) {
            synchronized (Status.class) {
                message = (text == null) ? "" : text;
            }
            new Handler(context.getMainLooper()).post(() -> {
                AutomotiveActivityLockoutMode screen = shown.get();
                if (screen != null) {
                    screen.showMessage();
                }
            });
        }

        static synchronized String getMessage() {
            return message;
        }
    }

    private TextView messageView;

    private final StitcherBroadcastReceiver clearReceiver = new StitcherBroadcastReceiver("LockoutClearReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            if ("CLEAR_LOCKOUT_SCREEN".equals(action)) {
                finish();
            }
        }

        @Override
        public void registerLocalReceiver() {
            registerLocalReceiver(new IntentFilter("CLEAR_LOCKOUT_SCREEN"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onCreate()"); }

        setContentView(R.layout.automotive_lockout_mode);
        messageView = (TextView) findViewById(R.id.lockout_message);
        clearReceiver.registerLocalReceiver();
        Status.shown = new WeakReference<>(this);
        showMessage();

        if (!cr.a().ab()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        clearReceiver.unregisterLocalReceiver();
        if (Status.shown.get() == this) {
            Status.shown = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    void showMessage() {
        messageView.setText(Status.getMessage());
    }
}
