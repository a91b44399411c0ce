package com.pelvarel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvarel.app.StitcherApp;

/**
 * Base of the app's receivers. Each gets the action and the intent; a subclass registers itself
 * for in-app broadcasts (StitcherApp.broadcast and its other spellings) from its
 * registerLocalReceiver() hook, and for system broadcasts through registerBroadcastReceiver.
 * Unregistering is harmless when the receiver is not registered.
 */
public abstract class StitcherBroadcastReceiver extends BroadcastReceiver {
    private final String name;
    private boolean localRegistered = false;
    private boolean globalRegistered = false;

    public StitcherBroadcastReceiver(String name) {
        this.name = name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceive(intent.getAction(), intent);
    }

    public abstract void onReceive(String action, Intent intent);

    /** Hook: a subclass builds its filter here and passes it to registerLocalReceiver(filter). */
    public void registerLocalReceiver() {
    }

    /** Registers for in-app broadcasts matching the filter, replacing an earlier registration. */
    public synchronized void registerLocalReceiver(IntentFilter filter) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(StitcherApp.getAppContext());
        if (localRegistered) {
            manager.unregisterReceiver(this);
        }
        manager.registerReceiver(this, filter);
        localRegistered = true;
    }

    public synchronized void unregisterLocalReceiver() {
        if (localRegistered) {
            LocalBroadcastManager.getInstance(StitcherApp.getAppContext()).unregisterReceiver(this);
            localRegistered = false;
        }
    }

    /** Hook: a subclass builds its filter here and passes it to registerBroadcastReceiver(filter). */
    public void registerBroadcastReceiver() {
    }

    /** Registers with the system for the filter's (system) broadcasts, replacing an earlier one. */
    public synchronized void registerBroadcastReceiver(IntentFilter filter) {
        Context context = StitcherApp.getAppContext();
        if (globalRegistered) {
            context.unregisterReceiver(this);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        globalRegistered = true;
    }

    public synchronized void unregisterBroadcastReceiver() {
        if (globalRegistered) {
            StitcherApp.getAppContext().unregisterReceiver(this);
            globalRegistered = false;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
