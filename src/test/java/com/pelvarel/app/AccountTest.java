/*
 * Drives the account screens under Robolectric by filling in and clicking their views. After each
 * action, runUntil starts the LoaderService intents the app queued and idles the main looper until
 * a recorded broadcast or a finishing screen shows the backend's answer. setUp starts the backend,
 * points AppConfig.BACKEND_URL at it and registers recorder, and tearDown undoes all three and
 * closes the main screens opened through openMain. runUntil never runs PostService intents, so
 * tests that post build that service and call onHandleIntent themselves. fetch does the web view's
 * loading for the delete-account page.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.ci;
import android.support.v7.cu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The account screens as the app runs them, against the stand-in backend: the loads they start
 * run in LoaderService, and their answers come back as the local broadcasts the screens act on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every account in these tests gets this password, so later sign-ins with a registered email
     * can use it.
     */
    private static final String PASSWORD = "secret1";

    private Application app;
    private StandInBackend backend;
    /**
     * Shared by every startCommand in a test, so each LoaderService command gets a new id,
     * starting at 1.
     */
    private int startId = 0;
    /**
     * Actions of the broadcasts recorder has seen, in arrival order; tests clear it before a step
     * whose answer they wait for.
     */
    private final List<String> received = new ArrayList<String>();
    /**
     * Filled only by openMain; tearDown closes each of these screens.
     */
    private final List<ActivityController<LaunchContainer>> mainScreens = new ArrayList<ActivityController<LaunchContainer>>();
    /**
     * Only the action is kept; the filter built in setUp decides which broadcasts reach this
     * receiver.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Animation frames come only as the test moves the clock on: the welcome screen's loading
        // view and count/continue fade never stop, so a self-driven clock would never be idle.
        ShadowChoreographer.setPaused(true);
        backend = new StandInBackend();
        backend.start();
        // backendUrl swaps the scheme, host and port of an address for this base, so requests the
        // app builds through it go to the backend started above.
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded, so got() with any other action can never hold and would
        // time out.
        for (String action : new String[]{"USER_DATA_LOADED", "NO_USER_ERROR", "PASSWORD_RESET", "NO_USER_FOR_PW_RESET_ERROR",
                "UPDATE_ACCOUNT_SETTINGS_SUCCESS", "USER_ALREADY_EXISTS_ERROR", "DELETED_ACCOUNT", "wiz_tile_selected"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The main screen as the launcher opens it; tearDown closes it again. */
    private LaunchContainer openMain() {
        ActivityController<LaunchContainer> main = Robolectric.buildActivity(LaunchContainer.class).setup();
        mainScreens.add(main);
        return main.get();
    }

    @After
    public void tearDown() {
        // The app's broadcasts outlive a test: a main screen left open would react to the next
        // test's broadcasts and start loads that write into that test's store.
        for (ActivityController<LaunchContainer> main : mainScreens) {
            // From the resumed state setup() left them in, the lifecycle has to go through pause
            // and stop before destroy.
            main.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Static state, so it is reset; otherwise the next test would start out pointed at a
        // stopped backend.
        AppConfig.BACKEND_URL = null;
        backend.stop();
    }

    /**
     * Runs the LoaderService requests the app starts and lets the main looper run until done
     * holds (at most 500 rounds of 50 ms on the app's clock).
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each round, so a condition that already holds returns at once;
        // 500 rounds of 50 ms give at most 25 s of app clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent started;
            // Each call pops one started service, so every queued start is drained; intents for
            // other services, such as PostService, are dropped here without running.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (LoaderService.class.getName().equals(started.getComponent().getClassName())) {
                    // Each intent gets a fresh service and a new start id through startCommand.
                    Robolectric.buildService(LoaderService.class, started).create().startCommand(0, ++startId);
                }
            }
            settle();
            // Some real time passes between rounds, giving work on other threads time to post back
            // before the next settle.
            Thread.sleep(20);
        }
        // Checked again after the loop so a condition met in the last round passes; on failure the
        // message lists the broadcasts seen, showing how far the flow got.
        assertTrue("timed out; broadcasts: " + received, done.getAsBoolean());
    }

    /** Runs what the main looper has to do in the next 50 ms of the app's clock. */
    private static void settle() {
        // Moves the paused clock 50 ms on and runs every task and animation frame due by then;
        // because setUp paused the Choreographer, this is the only way frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private BooleanSupplier got(final String action) {
        // Matches any broadcast of the action since received was last cleared, not only one sent
        // after this call.
        return () -> received.contains(action);
    }

    private static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    private static void signOut() {
        // commit() writes at once, so screens built next read user_id 0.
        RuntimeEnvironment.getApplication().getSharedPreferences(StitcherApp.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt("user_id", 0).commit();
    }

    /** Registers an account through the app's loader; the app is signed in to it afterwards. */
    private void register(String email) throws InterruptedException {
        // Without this clear, got(USER_DATA_LOADED) would already hold from an earlier register,
        // for example on the second of two register calls in one test.
        received.clear();
        LoaderService.ProtocolLoader.registerUser(email, PASSWORD);
        runUntil(got("USER_DATA_LOADED"));
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns the CharSequence title, or a null one, into a String for
        // assertEquals.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void registerThenSignInWithTheRightPasswordOnly() throws Exception {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(registration, R.id.email, "ann@example.com");
        type(registration, R.id.password, PASSWORD);
        type(registration, R.id.confirm_password, PASSWORD);
        registration.findViewById(R.id.register_button).performClick();
        // This screen ends when the backend's answer arrives, so its finishing is the signal to
        // wait for, not a broadcast.
        runUntil(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        int userId = cu.a().q();
        // The value read after registration is kept so it can be compared with the one after the
        // right-password sign-in.
        assertNotEquals(0, userId);

        signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText emailField = (EditText) login.findViewById(R.id.emailField);

        // An invalid email is refused on the screen: no request goes out.
        shadowOf(app).clearStartedServices();
        type(login, R.id.emailField, "ann-at-example");
        type(login, R.id.passwordField, PASSWORD);
        login.findViewById(R.id.loginSubmitButton).performClick();
        // peek leaves the queue as it is; null means the invalid email started no service.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNotNull(emailField.getError());

        // A wrong password: the backend knows no such user, and the screen stays.
        type(login, R.id.emailField, "ann@example.com");
        type(login, R.id.passwordField, "wrong");
        login.findViewById(R.id.loginSubmitButton).performClick();
        runUntil(got("NO_USER_ERROR"));
        assertFalse(login.isFinishing());
        // The refused sign-in leaves this value at 0, as signOut set it.
        assertEquals(0, cu.a().q());

        type(login, R.id.passwordField, PASSWORD);
        login.findViewById(R.id.loginSubmitButton).performClick();
        runUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(userId, cu.a().q());
    }

    @Test
    public void passwordResetIsSentOnlyForAKnownEmail() throws Exception {
        register("bob@example.com");
        signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Each row pairs an email with the title of the dialog expected afterwards: the known
        // email gets the reset title, the unknown one the no-user error.
        String[][] cases = {{"bob@example.com", app.getString(R.string.reset_password_title)},
                {"nobody@example.com", app.getString(R.string.error_no_user_for_password_reset)}};
        for (String[] emailAndAnswer : cases) {
            received.clear();
            // The forgot-password dialog starts from the email typed on the screen.
            type(login, R.id.emailField, emailAndAnswer[0]);
            login.findViewById(R.id.forgotPasswordText).performClick();
            // The dialog fragment is added through a transaction run on the main looper, so the
            // looper is settled before the fragment is looked up by its tag.
            settle();
            DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(ci.class.getName());
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Any recorded broadcast ends the wait, so the dialog title, not the action, tells the
            // two answers apart.
            runUntil(() -> !received.isEmpty());
            assertEquals(emailAndAnswer[1], title(ShadowAlertDialog.getLatestAlertDialog()));
        }
    }

    @Test
    public void changeEmailUnlessAnotherAccountUsesIt() throws Exception {
        register("carl@example.com");
        // The settings screen shows the account registered last; the first account keeps the email
        // that is then tried.
        register("dora@example.com");
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        assertEquals("dora@example.com", ((EditText) settings.findViewById(R.id.SettingsEmailEditText)).getText().toString());

        received.clear();
        // carl's email is already in use by the first account, so the backend refuses the change.
        type(settings, R.id.SettingsEmailEditText, "carl@example.com");
        settings.findViewById(R.id.UpdateAcctSettingsButton).performClick();
        runUntil(got("USER_ALREADY_EXISTS_ERROR"));
        assertFalse(settings.isFinishing());
        assertEquals(app.getString(R.string.account_exists), title(ShadowAlertDialog.getLatestAlertDialog()));

        // An email no account uses is accepted, and the screen finishes.
        type(settings, R.id.SettingsEmailEditText, "dora@example.org");
        settings.findViewById(R.id.UpdateAcctSettingsButton).performClick();
        runUntil(settings::isFinishing);
        assertEquals("dora@example.org", cu.a().s());

        // The password stayed: the account signs in with its new email.
        signOut();
        received.clear();
        // Signing in through the loader with the new email and the old password checks both at the
        // backend.
        LoaderService.ProtocolLoader.login("dora@example.org", PASSWORD);
        runUntil(got("USER_DATA_LOADED"));
    }

    @Test
    public void deleteAccountThroughTheWebForm() throws Exception {
        register("eve@example.com");
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // The click handler is called directly, with no view.
        settings.onClick_DeleteAccount(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The deletion screen is started for a result, which the settings screen is handed through
        // receiveResult below.
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DeleteAccountActivity.class.getName(), started.getComponent().getClassName());

        DeleteAccountActivity deletion = Robolectric.buildActivity(DeleteAccountActivity.class, started).setup().get();
        WebView page = (WebView) deletion.findViewById(R.id.delete_account_web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // fetch sends this cookie with the request, as the web view would with the page.
        String cookie = CookieManager.getInstance().getCookie(url);
        // The object the screen registered as the page's FORMOUT JavaScript interface; the test
        // calls its methods as the page's script would.
        DeleteAccountActivity$FormOutInterface formOut = (DeleteAccountActivity$FormOutInterface) shadowOf(page).getJavascriptInterface("FORMOUT");

        // The web view's part: the page shows its form, the button is pressed, the answer is read.
        assertTrue(fetch(url, cookie, null).contains("type=\"submit\""));
        // The submit is reported first, then the HTML of the answer to the POST with confirm=1, in
        // the order the page's script would report them.
        formOut.processFormSubmitted();
        formOut.processAllHTML(fetch(url, cookie, "confirm=1"));
        settle();
        assertTrue(deletion.isFinishing());
        // The deletion screen ends with this result code, and the test passes it on to the
        // settings screen unchanged.
        assertEquals(-6, shadowOf(deletion).getResultCode());

        received.clear();
        // Handing the same result to the settings screen makes it send DELETED_ACCOUNT.
        shadowOf(settings).receiveResult(started, -6, null);
        settle();
        assertTrue(received.contains("DELETED_ACCOUNT"));

        // The account is gone.
        signOut();
        received.clear();
        LoaderService.ProtocolLoader.login("eve@example.com", PASSWORD);
        // Same email and password as before, so the refusal comes from the account being removed.
        runUntil(got("NO_USER_ERROR"));

        // A page the backend can't serve (no such account now) ends the screen as an error.
        DeleteAccountActivity again = Robolectric.buildActivity(DeleteAccountActivity.class, started).setup().get();
        WebView againPage = (WebView) again.findViewById(R.id.delete_account_web_view);
        ((DeleteAccountActivity$FormOutInterface) shadowOf(againPage).getJavascriptInterface("FORMOUT")).processAllHTML(fetch(url, cookie, null));
        settle();
        // A different code from the -6 the successful deletion ended with.
        assertEquals(-7, shadowOf(again).getResultCode());
    }

    @Test
    public void newUserRegistersFromTheWelcomeAndThePicksBecomeFavorites() throws Exception {
        ActivityController<WelcomeToStitcherActivity> controller = Robolectric.buildActivity(WelcomeToStitcherActivity.class).setup();
        WelcomeToStitcherActivity welcome = controller.get();
        // Called directly with no view; the registration screen it starts is then read from the
        // started-activities queue.
        welcome.registerViaEmail(null);
        Intent registrationIntent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        // The welcome screen is paused and stopped while registration runs, as when another screen
        // covers it.
        controller.pause().stop();

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, registrationIntent).setup().get();
        type(registration, R.id.email, "fay@example.com");
        type(registration, R.id.password, PASSWORD);
        type(registration, R.id.confirm_password, PASSWORD);
        registration.findViewById(R.id.register_button).performClick();
        runUntil(registration::isFinishing);
        // restart, then the result, then resume: the same order in which Android delivers a result
        // before the screen resumes.
        controller.restart();
        shadowOf(welcome).receiveResult(registrationIntent, Activity.RESULT_OK, null);
        controller.resume();

        // The intro plays while the wizard's cards load; then the cards are in the pager.
        final ViewPager pager = (ViewPager) welcome.findViewById(R.id.container);
        // The category card only exists, and its grid only has children, once the wizard's loads
        // are done and laid out, so both are checked.
        runUntil(() -> categoryCard(welcome) != null && categoryCard(welcome).gridView.getChildCount() > 0);
        assertTrue(pager.getAdapter().getCount() > 1);

        // The first topic (News) is picked and the wizard goes on.
        categoryCard(welcome).gridView.getChildAt(0).performClick();
        runUntil(got("wiz_tile_selected"));
        welcome.findViewById(R.id.continue_text).performClick();
        runUntil(welcome::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

        // The picked topic brought its feeds into the favorites list.
        List<Long> favorites = new ArrayList<Long>();
        // The favorites are read through PlaylistStore's own cursor for id 1; if the check fails,
        // its message prints every id found.
        for (Podcast podcast : PlaylistStore.getInstance().getPodcasts(1L, PlaylistStore.getInstance().getCursor(1L), false)) {
            favorites.add(podcast.getPodcastId());
        }
        assertTrue(favorites.toString(), favorites.contains(101L) && favorites.contains(102L));
    }

    @Test
    public void feedbackFromSettingsIsPostedOnlyWithAMessage() throws Exception {
        register("fay@example.com");
        LaunchContainer main = openMain();
        main.showSection(LaunchContainer.SECTION_SETTINGS);
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        // The intent comes from the feedback preference, so the screen opens as the user's tap
        // would open it.
        Intent open = settings.findPreference(app.getString(R.string.pref_share_feedback)).getIntent();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        // The empty body is meant: each call pops one started service, so the loop empties the
        // queue and the checks below see only what the send clicks start.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the main screen started
        }

        // Without a message nothing is sent and the screen stays.
        feedback.findViewById(R.id.btn_send_feedback).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(feedback.isFinishing());

        // With one, PostService posts it to the backend, and no post waits for a retry.
        type(feedback, R.id.feedback_message, "Love the app");
        feedback.findViewById(R.id.btn_send_feedback).performClick();
        // The screen finishes as soon as it sends, before the post runs.
        assertTrue(feedback.isFinishing());
        Intent post = shadowOf(app).getNextStartedService();
        assertEquals("POST_FEEDBACK", post.getAction());
        // onHandleIntent runs on this thread, so the post to the backend is done once it returns.
        Robolectric.buildService(PostService.class, post).create().get().onHandleIntent(post);
        assertTrue(PlaylistStore.getInstance().getPendingPosts().isEmpty());
        // The backend's outbox holds the message as a To line, a From line with the account's
        // email, and the text.
        assertEquals("To: feedback\nFrom: fay@example.com\nLove the app", backend.getOutbox().get(0));
    }

    /** A user signed in with email finds "Edit account" in the settings, not "Sign In", and it opens the account settings. */
    @Test
    public void signedInUserEditsTheAccountFromSettings() throws Exception {
        register("gus@example.com");
        LaunchContainer main = openMain();
        SettingsFragment settings = openSettings(main);
        List<String> shown = shownTexts(settings.getView());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.pref_title_edit_account)));
        assertFalse(shown.toString(), shown.contains(app.getString(R.string.pref_title_sign_in)));

        // This row has the key pref_sign_out; the test expects tapping it to open
        // AccountSettingsActivity.
        tapRow(settings, R.string.pref_sign_out);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), open.getComponent().getClassName());
        AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class, open).setup().get();
        assertEquals("gus@example.com", ((EditText) account.findViewById(R.id.SettingsEmailEditText)).getText().toString());
    }

    /** "Log out" in the settings tells the backend and forgets the user; the settings then offer "Sign In", which signs in again. */
    @Test
    public void logOutFromSettingsThenSignInAgain() throws Exception {
        register("hal@example.com");
        int userId = cu.a().q();
        LaunchContainer main = openMain();
        SettingsFragment settings = openSettings(main);
        // Drains the services the main screen started, so the logout intent is the next one in the
        // queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the main screen started
        }

        tapRow(settings, R.string.pref_logout);
        Intent post = shadowOf(app).getNextStartedService();
        assertEquals("LOGOUT", post.getAction());
        // The logout intent carries the value read right after registration.
        assertEquals(userId, post.getIntExtra("user_id", 0));
        Robolectric.buildService(PostService.class, post).create().get().onHandleIntent(post);
        // The backend took the logout: no post waits for a retry.
        assertTrue(PlaylistStore.getInstance().getPendingPosts().isEmpty());
        assertEquals(0, cu.a().q());
        settle();
        // Looked up again after settling rather than reused, then settled once more so its rows
        // are laid out before shownTexts reads them (views with zero height are skipped).
        settings = (SettingsFragment) main.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        settle();
        List<String> shown = shownTexts(settings.getView());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.pref_title_sign_in)));
        assertFalse(shown.toString(), shown.contains(app.getString(R.string.pref_title_edit_account)));
        assertFalse(shown.toString(), shown.contains(app.getString(R.string.pref_title_logout)));

        tapRow(settings, R.string.pref_sign_in);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(login, R.id.emailField, "hal@example.com");
        type(login, R.id.passwordField, PASSWORD);
        login.findViewById(R.id.loginSubmitButton).performClick();
        runUntil(login::isFinishing);
        assertEquals(userId, cu.a().q());
    }

    private SettingsFragment openSettings(LaunchContainer main) {
        main.showSection(LaunchContainer.SECTION_SETTINGS);
        settle();
        return (SettingsFragment) main.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    /** Taps the settings row with the given key, as the user does. */
    private void tapRow(SettingsFragment settings, int key) {
        // android.R.id.list is the ListView in which a preference screen shows its rows.
        ListView rows = (ListView) settings.getView().findViewById(android.R.id.list);
        Preference row = settings.findPreference(app.getString(key));
        for (int i = 0; i < rows.getCount(); i++) {
            // Compared by identity, since each list item is the Preference object itself; if the
            // row isn't in the list, nothing is clicked.
            if (rows.getItemAtPosition(i) == row) {
                shadowOf(rows).performItemClick(i);
            }
        }
    }

    /** The texts a view shows, top to bottom. */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // Hidden or zero-height views are skipped along with their children, so a screen not yet
        // laid out gives an empty list.
        if ((view.getVisibility() == View.VISIBLE) && (view.getHeight() > 0)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            // The instanceof check in the loop condition ends the loop at once for views that
            // aren't groups; children are visited in index order.
            for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static WizardFragment categoryCard(WelcomeToStitcherActivity welcome) {
        for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
            // The first WizardFragment whose card type is "category"; null while the cards haven't
            // loaded.
            if ((fragment instanceof WizardFragment) && "category".equals(((WizardFragment) fragment).getCardType())) {
                return (WizardFragment) fragment;
            }
        }
        return null;
    }

    /** What a web view does with the page: GET it, or POST the form, with the cookie. */
    private static String fetch(String url, String cookie, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection does not read CookieManager, so the cookie is set by hand.
        conn.setRequestProperty("Cookie", cookie);
        if (form != null) {
            // With a form, setDoOutput turns the request into a POST carrying the form as its
            // body; without one it stays a GET.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 400 and up, getInputStream throws, so the body is read from the error
        // stream and returned like any other page.
        InputStream in = (conn.getResponseCode() < 400) ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; the > 0 test also stops on a 0 read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response states.
        return body.toString("UTF-8");
    }
}
