package android.support.v7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.example.signin.SocialSignIn;
import com.facebook.android.Facebook;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.StitcherLogger;

import org.json.JSONObject;

/**
 * The Facebook session: signs in through Facebook's login dialog and keeps the session it returns
 * (the SDK's Facebook object holds the access token). With the session, the app links Facebook to
 * the signed-in account, signs in to the account the profile is linked to, or registers an account
 * for it. The profile (id, email) is read from the Graph API off the main thread; a failure is
 * broadcast as FACEBOOK_ERROR.
 */
public class cs {
    private static final String TAG = cs.class.getSimpleName();
    /** The request code of the login dialog when the caller names none. */
    private static final int LOGIN_REQUEST = 32665;

    private static cs instance;

    private final Facebook facebook = new Facebook(AppConfig.FACEBOOK_APP_ID);

    public static synchronized cs a() {
        if (instance == null) {
            instance = new cs();
        }
        return instance;
    }

    /** Signs in with the permissions; the listener gets the session's values (onComplete) or the cancel/error. */
    public void a(Activity activity, String[] permissions, Facebook.DialogListener listener) {
        SocialSignIn.facebookLogin(activity, facebook.getAppId(), permissions, LOGIN_REQUEST, listener);
    }

    /** Signs in for the app id with the app's permissions, reporting to the caller's request code. */
    public void a(Activity activity, String appId, int requestCode, Facebook.DialogListener listener) {
        facebook.setAppId(appId);
        SocialSignIn.facebookLogin(activity, appId, AppConfig.FACEBOOK_PERMISSIONS, requestCode, listener);
    }

    /** Keeps the session of a completed sign-in and registers an account for the profile. */
    public void a(Bundle values) {
        open(values, Mode.REGISTER);
    }

    /** Keeps the session of a completed sign-in; link: link it to the signed-in account, else sign in with it. */
    public void a(Bundle values, boolean link) {
        open(values, link ? Mode.LINK : Mode.LOGIN);
    }

    private enum Mode { REGISTER, LOGIN, LINK }

    private void open(Bundle values, final Mode mode) {
        facebook.setAccessToken(values.getString(Facebook.TOKEN));
        facebook.setAccessExpiresIn(values.getString(Facebook.EXPIRES));
        new Thread(() -> {
            try {
                JSONObject profile = new JSONObject(facebook.request("me"));
                String token = facebook.getAccessToken();
                String email = profile.optString("email");
                cu.a().setFacebookAccount(token, profile.getString("id"));
                switch (mode) {
                    case LINK:
                        StitcherApp.launchService(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("LINK_FACEBOOK"));
                        break;
                    case LOGIN:
                        LoaderService.ProtocolLoader.login(email, token);
                        break;
                    case REGISTER:
                        LoaderService.ProtocolLoader.registerUser(email, token);
                        break;
                }
            } catch (Exception e) {
                StitcherLogger.e(TAG, e);
                cu.a().F();
                StitcherApp.broadcast(new Intent("FACEBOOK_ERROR"));
            }
        }, "Facebook profile").start();
    }
}
