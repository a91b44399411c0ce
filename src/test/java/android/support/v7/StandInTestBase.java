package android.support.v7;

import android.content.Context;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.User;
import com.pelvarel.app.StitcherApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the request classes against a fresh stand-in backend: AppConfig.BACKEND_URL points at it
 * for each test, and signIn makes a user the app's signed-in user.
 */
public abstract class StandInTestBase {

    protected StandInBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new StandInBackend();
        backend.start();
        AppConfig.BACKEND_URL = backend.getBaseUrl();
    }

    @After
    public void stopBackend() {
        AppConfig.BACKEND_URL = null;
        backend.stop();
    }

    /** Makes the user the app's signed-in user: the user id cu.q() reads from the preferences. */
    protected static void signIn(User user) {
        RuntimeEnvironment.getApplication().getSharedPreferences(StitcherApp.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt("user_id", user.getUserId()).commit();
    }

    /** Signs the app's user out. */
    protected static void signOut() {
        signIn(new User(0));
    }

    /**
     * Sends a post the way PostService does: bd.c(url), the parameters appended raw, an empty
     * POST; returns the HTTP status.
     */
    protected static int post(String url, String params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(bd.c(url).toString() + params).openConnection();
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(0);
        conn.getOutputStream().close();
        int code = conn.getResponseCode();
        conn.disconnect();
        return code;
    }

    /** Registers a new account and signs it in. */
    protected static User register(String email) {
        ca.a response = new ca().a(email, "secret-1", 1, "0", "", 0L, "", "");
        signIn(response.a);
        return response.a;
    }
}
