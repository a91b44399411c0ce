package com.pelvarel.app;

/**
 * An activity that StitcherApp tells when the app as a whole comes to the foreground (its first
 * started activity) or goes to the background (its last one stops).
 */
public interface DialogHost {
    void onAppEnterForeground();

    void onAppEnterBackground();
}
