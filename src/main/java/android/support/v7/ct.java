package android.support.v7;

import android.app.Activity;
import android.content.Intent;

import com.example.signin.SocialSignIn;
import com.pelvarel.app.StitcherApp;

/**
 * Google+ sign-in for the sign-in and welcome screens. A sign-in that ends without an account
 * (backed out or failed) is broadcast as GOOGLE_PLUS_ERROR, which those screens and BaseActivity
 * answer.
 */
public class ct {
    private static final int SIGN_IN_REQUEST = 32695;

    private static ct instance;

    public static synchronized ct a() {
        if (instance == null) {
            instance = new ct();
        }
        return instance;
    }

    public void a(Activity activity) {
        SocialSignIn.googlePlusSignIn(activity, SIGN_IN_REQUEST, () -> StitcherApp.broadcast(new Intent("GOOGLE_PLUS_ERROR")));
    }
}
