/*
 * Stand-in for the social sign-in services the app offers, Facebook's login dialog (or app) and
 * Google+ sign-in, which can't be reached here. Each sign-in is answered the way those services
 * answer when the user backs out without signing in: cancelled. The answer comes on the main
 * thread after the caller's own code has returned, as the real dialogs' answers do. No account,
 * token or key is made.
 */
package com.example.signin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.Facebook;

public final class SocialSignIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SocialSignIn() {
    }

    /** Facebook's login dialog for the app id and permissions; the listener gets its answer. */
    public static void facebookLogin(Activity activity, String appId, String[] permissions, int requestCode, final Facebook.DialogListener listener) {
        MAIN.post(listener::onCancel);
    }

    /** Google+ sign-in; onCancelled runs when the user backs out. */
    public static void googlePlusSignIn(Activity activity, int requestCode, Runnable onCancelled) {
        MAIN.post(onCancelled);
    }
}
