package android.support.v7;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.pelvarel.api.classes.User;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.SortOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's settings and account state, kept in the app's preference file: the signed-in user,
 * the subscription, the social links and sharing choices, playback and sleep-timer choices,
 * onboarding progress, and the install referral.
 */
public class cu {
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_WIZARD_CONTINUED = "wizard_continued";
    private static final String KEY_LOGIN_PENDING = "login_pending";
    private static final String KEY_FIRST_PLAY_PENDING = "first_play_pending";
    private static final String KEY_SUBSCRIPTION_STATE = "subscription_state";
    private static final String KEY_SUBSCRIPTION_EXPIRATION = "subscription_expiration";
    private static final String KEY_SUBSCRIPTION_PLATFORM = "subscription_platform";
    private static final String KEY_SUBSCRIPTION_SOURCE = "subscription_source";
    private static final String KEY_SKIP_HEARD = "skip_heard";
    private static final String KEY_FACEBOOK_TOKEN = "facebook_token";
    private static final String KEY_FACEBOOK_ID = "facebook_id";
    private static final String KEY_GOOGLE_PLUS_ID = "google_plus_id";
    private static final String KEY_SHARE_STATUS = "share_status";
    private static final String KEY_SHARE_LISTENS = "share_listens";
    private static final String KEY_SHARE_LIKES = "share_likes";
    private static final String KEY_SHARE_FAVORITES = "share_favorites";
    private static final String KEY_ADS_DISABLED = "ads_disabled";
    private static final String KEY_CONTINUOUS_PLAYBACK = "continuous_playback";
    private static final String KEY_STREAM_ON_CELLULAR = "stream_on_cellular";
    private static final String KEY_PAUSE_ON_DUCK = "pause_on_duck";
    private static final String KEY_SPEED = "playback_speed";
    private static final String KEY_LISTENING_SECONDS = "listening_seconds";
    private static final String KEY_HEARD_EPISODES = "heard_episodes";
    private static final String KEY_SLEEP_CHOICE = "sleep_timer_choice";
    private static final String KEY_SLEEP_SECONDS = "sleep_timer_seconds";
    private static final String KEY_SLEEP_END_OF_EPISODE = "sleep_timer_end_of_episode";
    private static final String KEY_WIZARD_STATE = "wizard_state";
    private static final String KEY_WIZARD_DONE = "wizard_done";
    private static final String KEY_ANIMATIONS = "transition_animations";
    private static final String KEY_AUTO_REFRESH = "auto_refresh";
    private static final String KEY_FAVORITE_TO_LISTS = "favorite_to_lists";
    private static final String KEY_VIBRATE = "push_vibrate";
    private static final String KEY_ADS_SHOWN = "ads_shown";
    private static final String KEY_INVITE_ID = "invite_id";
    private static final String KEY_INVITE_HANDLED = "invite_handled";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_REFERRAL_PENDING = "referral_pending";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_CONTENT_PLAYED = "content_played_logged";
    private static final String KEY_FEATURE_FLAGS = "feature_flags";
    private static final String KEY_ACCOUNT_INFO = "account_info";
    private static final String KEY_PROMO_CODE = "promo_code";
    private static final String KEY_LOAD_FRONT_PAGE_ADS = "load_front_page_ads";
    private static final String KEY_FRONT_PAGE_CLEAR_PENDING = "front_page_clear_pending";
    private static final String KEY_PRELOADED_FAVORITES = "preloaded_favorites";
    private static final String KEY_LINKED_USER_NAME = "linked_user_name";
    private static final String KEY_LINKED_LIST_ID = "linked_list_id";

    /** What the social ids and token read while no account is linked. */
    private static final String NOT_LINKED = "not_linked";
    /** What the linked account's provider reads while no account is linked. */
    private static final String NO_PROVIDER = "no_id";
    /** The subscription platform of subscriptions bought in the older app. */
    private static final String HOWL_PLATFORM = "howl-mobile";
    private static final float[] SPEEDS = new float[]{1.0f, 1.25f, 1.5f, 2.0f, 0.75f};
    private static final String SHARE_URL = "https://www.podcast-app.example/podcast?fid=";

    private static cu instance;

    private final Context context;

    public static synchronized cu a() {
        Context context = StitcherApp.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new cu(context);
        }
        return instance;
    }

    private cu(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(StitcherApp.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    private void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    // ----- user --------------------------------------------------------------------------------

    /** The signed-in user's id; 0 when nobody is signed in. */
    public int getUserId() {
        return preferences().getInt(KEY_USER_ID, 0);
    }

    public int q() {
        return getUserId();
    }

    /** The user id as the requests send it ("0" when nobody is signed in). */
    public String getUid() {
        return String.valueOf(getUserId());
    }

    /** Keeps the user the backend answered with: id, email, subscription state, sharing status. */
    public void setUser(User user) {
        preferences().edit()
                .putInt(KEY_USER_ID, user.getUserId())
                .putString(KEY_EMAIL, user.getEmail())
                .putInt(KEY_SUBSCRIPTION_STATE, user.getCategory())
                .putString(KEY_SHARE_STATUS, user.getStatus().name())
                .apply();
    }

    /** The account is gone: nobody is signed in any more. */
    public void clearUser() {
        preferences().edit().remove(KEY_USER_ID).remove(KEY_EMAIL).remove(KEY_SUBSCRIPTION_STATE).apply();
    }

    /** Somebody is signed in. */
    public boolean d() {
        return q() != 0;
    }

    public String s() {
        return preferences().getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public void b(String email) {
        setEmail(email);
    }

    /** The account details of the last log-in or registration, as the backend sent them. */
    public void setAccountInfo(JSONObject info) {
        put(KEY_ACCOUNT_INFO, info.toString());
    }

    /** The promotion code the user redeemed last. */
    public void setPromoCode(String code) {
        put(KEY_PROMO_CODE, code);
    }

    /** The account row's title: the email. */
    public String B() {
        return s();
    }

    /** The account row's summary: the account chosen in the settings. */
    public String A() {
        return preferences().getString(KEY_ACCOUNT, "");
    }

    public void i(String account) {
        put(KEY_ACCOUNT, account);
    }

    /** The user tapped continue in the welcome wizard. */
    public void q(boolean continued) {
        put(KEY_WIZARD_CONTINUED, continued);
    }

    /** A login/registration begun in the welcome flow is unfinished (set there, cleared on play). */
    public void r(boolean pending) {
        put(KEY_LOGIN_PENDING, pending);
    }

    public boolean r() {
        return preferences().getBoolean(KEY_LOGIN_PENDING, false);
    }

    /** The first playback after the welcome flow is still to come (cleared on play). */
    public void s(boolean pending) {
        put(KEY_FIRST_PLAY_PENDING, pending);
    }

    /** Signed in, with no unfinished login. */
    public boolean t() {
        return d() && !r();
    }

    /** A share intent (plain text with the feed's page) for the given feed. */
    public Intent createShareIntent(long feedId, String name) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, name + " " + SHARE_URL + feedId);
    }

    // ----- subscription ------------------------------------------------------------------------

    public SortOptions.SubscriptionState getSubscriptionState() {
        return SortOptions.SubscriptionState.fromIndex(preferences().getInt(KEY_SUBSCRIPTION_STATE, SortOptions.SubscriptionState.NONE.ordinal()));
    }

    public SortOptions.SubscriptionState u() {
        return getSubscriptionState();
    }

    /** Stores the subscription state by its ordinal, as the backend sends it. */
    public void setSubscriptionInfo(int state) {
        put(KEY_SUBSCRIPTION_STATE, state);
    }

    public void c(int state) {
        setSubscriptionInfo(state);
    }

    /** Stores the expiration as the backend sends it ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"). */
    public void setSubscriptionExpiration(String expiration) {
        put(KEY_SUBSCRIPTION_EXPIRATION, expiration);
    }

    public void c(String expiration) {
        setSubscriptionExpiration(expiration);
    }

    /** Which subscription the user holds: its platform and expiration; a new purchase or renewal changes it. */
    public String getSubscriptionId() {
        return w() + "/" + preferences().getString(KEY_SUBSCRIPTION_EXPIRATION, "");
    }

    /** The subscription was bought in the older app. */
    public boolean isHowlUser() {
        return HOWL_PLATFORM.equals(w().trim());
    }

    /** The subscription's expiration; the epoch when none or unreadable. */
    public Date v() {
        String expiration = preferences().getString(KEY_SUBSCRIPTION_EXPIRATION, null);
        if (expiration != null) {
            for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(expiration);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return new Date(0L);
    }

    /** The platform the subscription was bought on. */
    public String w() {
        return preferences().getString(KEY_SUBSCRIPTION_PLATFORM, "");
    }

    public void setSubscriptionInfo(String platform) {
        put(KEY_SUBSCRIPTION_PLATFORM, platform);
    }

    public void d(String platform) {
        setSubscriptionInfo(platform);
    }

    /** The subscription's source. */
    public String x() {
        return preferences().getString(KEY_SUBSCRIPTION_SOURCE, "");
    }

    public void setSubscriptionSource(String source) {
        put(KEY_SUBSCRIPTION_SOURCE, source);
    }

    public void e(String source) {
        setSubscriptionSource(source);
    }

    /** Where an authentication prompt comes from when its sender says nothing. */
    public Serializable y() {
        return SortOptions.EntryPoint.UNKNOWN;
    }

    // ----- social ------------------------------------------------------------------------------

    /** The Facebook access token; "not_linked" (that very string) when none. */
    public String E() {
        return preferences().getString(KEY_FACEBOOK_TOKEN, NOT_LINKED);
    }

    /** The Facebook user id; "not_linked" when none. */
    public String H() {
        return preferences().getString(KEY_FACEBOOK_ID, NOT_LINKED);
    }

    /** The Google+ user id; "not_linked" (that very string) when none. */
    public String S() {
        return preferences().getString(KEY_GOOGLE_PLUS_ID, NOT_LINKED);
    }

    /** A Facebook account is linked. */
    public boolean G() {
        return !NOT_LINKED.equals(E());
    }

    /** A Facebook login was cancelled or failed: its credentials are dropped. */
    public void F() {
        preferences().edit().remove(KEY_FACEBOOK_TOKEN).remove(KEY_FACEBOOK_ID).apply();
    }

    /** A Facebook login completed: its token and the account's id, kept for linking and sign-in. */
    public void setFacebookAccount(String accessToken, String facebookId) {
        preferences().edit().putString(KEY_FACEBOOK_TOKEN, accessToken).putString(KEY_FACEBOOK_ID, facebookId).apply();
    }

    /** No user matched the social account: all social credentials are dropped. */
    public void U() {
        preferences().edit().remove(KEY_FACEBOOK_TOKEN).remove(KEY_FACEBOOK_ID).remove(KEY_GOOGLE_PLUS_ID).apply();
    }

    /**
     * The social account to link at the next log-in or registration: the Facebook account, else
     * the Google+ one; "not_linked" when none.
     */
    public String getLinkedAccountId() {
        return !NOT_LINKED.equals(H()) ? H() : S();
    }

    /** The linked account's provider ("facebook" or "google"); "no_id" when none. */
    public String getLinkedAccountProvider() {
        if (!NOT_LINKED.equals(H())) {
            return "facebook";
        }
        return !NOT_LINKED.equals(S()) ? "google" : NO_PROVIDER;
    }

    /** The linked account's user name; "not_linked" when none. */
    public String getLinkedAccountUserName() {
        return preferences().getString(KEY_LINKED_USER_NAME, NOT_LINKED);
    }

    /** The linked account's list; -1 when none. */
    public long getLinkedAccountListId() {
        return preferences().getLong(KEY_LINKED_LIST_ID, -1L);
    }

    /** The Facebook sharing status. */
    public User.AccountStatus I() {
        return User.AccountStatus.valueOf(preferences().getString(KEY_SHARE_STATUS, User.AccountStatus.DISABLED.name()));
    }

    public void a(User.AccountStatus status) {
        put(KEY_SHARE_STATUS, status.name());
    }

    /** Turns Facebook sharing on. */
    public void J() {
        a(User.AccountStatus.ENABLED);
    }

    /** Sharing to Facebook is on. */
    public boolean K() {
        return I() == User.AccountStatus.ENABLED;
    }

    /** Share listens. */
    public boolean L() {
        return preferences().getBoolean(KEY_SHARE_LISTENS, true);
    }

    public void e(boolean share) {
        put(KEY_SHARE_LISTENS, share);
    }

    /** Share likes (thumbs). */
    public boolean M() {
        return preferences().getBoolean(KEY_SHARE_LIKES, true);
    }

    public void f(boolean share) {
        put(KEY_SHARE_LIKES, share);
    }

    /** Share favorites. */
    public boolean N() {
        return preferences().getBoolean(KEY_SHARE_FAVORITES, true);
    }

    public void g(boolean share) {
        put(KEY_SHARE_FAVORITES, share);
    }

    // ----- ads ---------------------------------------------------------------------------------

    /** The ads setting: true turns the banner ads off. */
    public void b(boolean adsDisabled) {
        put(KEY_ADS_DISABLED, adsDisabled);
    }

    public boolean isAdsDisabled() {
        return preferences().getBoolean(KEY_ADS_DISABLED, false);
    }

    /** The feature flags of the last user load (name to boolean). */
    public void setFeatureFlags(JSONObject flags) {
        preferences().edit()
                .putString(KEY_FEATURE_FLAGS, flags.toString())
                // each user load decides whether the next front page asks for its ad again
                .putBoolean(KEY_LOAD_FRONT_PAGE_ADS, flags.optBoolean("frontPageAds", false))
                .apply();
    }

    private boolean featureFlag(String name, boolean fallback) {
        try {
            return new JSONObject(preferences().getString(KEY_FEATURE_FLAGS, "{}")).optBoolean(name, fallback);
        } catch (JSONException e) {
            return fallback;
        }
    }

    /** The next front page load asks for its ad (cleared once one came). */
    public boolean shouldLoadFrontPageAds() {
        return preferences().getBoolean(KEY_LOAD_FRONT_PAGE_ADS, true);
    }

    public void setShouldLoadFrontPageAds(boolean load) {
        put(KEY_LOAD_FRONT_PAGE_ADS, load);
    }

    /** Front page loads ask for the promotions unless the user's feature flags turn them off. */
    public boolean shouldLoadFrontPagePromos() {
        return featureFlag("frontPagePromos", true);
    }

    /** The front page waits to be loaded again from the top. */
    public void setFrontPageClearPending(boolean pending) {
        put(KEY_FRONT_PAGE_CLEAR_PENDING, pending);
    }

    /** The favorites were preloaded once. */
    public boolean hasPreloadedFavorites() {
        return preferences().getBoolean(KEY_PRELOADED_FAVORITES, false);
    }

    /** Counts a shown ad banner. */
    public void ap() {
        put(KEY_ADS_SHOWN, preferences().getInt(KEY_ADS_SHOWN, 0) + 1);
    }

    // ----- playback ----------------------------------------------------------------------------

    /** Play on into the next episode. */
    public boolean l() {
        return preferences().getBoolean(KEY_CONTINUOUS_PLAYBACK, true);
    }

    /** Episodes may stream over cellular (otherwise they play from downloads there). */
    public boolean h() {
        return preferences().getBoolean(KEY_STREAM_ON_CELLULAR, true);
    }

    /** Pause, rather than lower the volume, when another app ducks the audio. */
    public boolean k() {
        return preferences().getBoolean(KEY_PAUSE_ON_DUCK, false);
    }

    /** Skip episodes already heard. */
    public boolean C() {
        return preferences().getBoolean(KEY_SKIP_HEARD, false);
    }

    /** The playback speed. */
    public float aF() {
        return preferences().getFloat(KEY_SPEED, 1.0f);
    }

    /** Moves to the next playback speed (1, 1.25, 1.5, 2, 0.75, then 1 again). */
    public void aD() {
        float speed = aF();
        int next = 0;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (SPEEDS[i] == speed) {
                next = (i + 1) % SPEEDS.length;
            }
        }
        preferences().edit().putFloat(KEY_SPEED, SPEEDS[next]).apply();
    }

    /** The speed as a label, e.g. "1.25x". */
    public String aE() {
        return new BigDecimal(Float.toString(aF())).stripTrailingZeros().toPlainString() + "x";
    }

    /** Adds listening time (seconds). */
    public void d(int seconds) {
        preferences().edit().putLong(KEY_LISTENING_SECONDS, preferences().getLong(KEY_LISTENING_SECONDS, 0L) + seconds).apply();
    }

    /** Counts an episode heard (15 s or more). */
    public void aq() {
        put(KEY_HEARD_EPISODES, preferences().getInt(KEY_HEARD_EPISODES, 0) + 1);
    }

    // ----- sleep timer -------------------------------------------------------------------------

    /** The chosen sleep-timer option (its radio button id); -1 for none. */
    public void k(int choice) {
        put(KEY_SLEEP_CHOICE, choice);
    }

    public int aG() {
        return preferences().getInt(KEY_SLEEP_CHOICE, -1);
    }

    /** The sleep timer's length in seconds; 0 for none. */
    public void l(int seconds) {
        put(KEY_SLEEP_SECONDS, seconds);
    }

    public int aH() {
        return preferences().getInt(KEY_SLEEP_SECONDS, 0);
    }

    /** Stop at the end of the episode. */
    public void m(boolean endOfEpisode) {
        put(KEY_SLEEP_END_OF_EPISODE, endOfEpisode);
    }

    public boolean aI() {
        return preferences().getBoolean(KEY_SLEEP_END_OF_EPISODE, false);
    }

    // ----- onboarding and screens --------------------------------------------------------------

    /** The welcome wizard's state (2 genres saved, 4 search used). */
    public void f(int state) {
        put(KEY_WIZARD_STATE, state);
    }

    /** The welcome wizard is done. */
    public void i(boolean done) {
        put(KEY_WIZARD_DONE, done);
    }

    public boolean ab() {
        return preferences().getBoolean(KEY_WIZARD_DONE, false);
    }

    /** A flag kept under its name, e.g. whether the named notice or overlay has been seen. */
    public boolean getBoolean(String name) {
        return preferences().getBoolean(name, false);
    }

    public boolean n(String name) {
        return getBoolean(name);
    }

    public void putBoolean(String name, boolean value) {
        put(name, value);
    }

    public void a(String name, boolean seen) {
        putBoolean(name, seen);
    }

    /** The lines an expanded description shows: all of them. */
    public int getDescriptionMaxLines() {
        return Integer.MAX_VALUE;
    }

    /** Activity transition animations. */
    public boolean j() {
        return preferences().getBoolean(KEY_ANIMATIONS, true);
    }

    /** Refresh stale lists when they open. */
    public boolean e() {
        return preferences().getBoolean(KEY_AUTO_REFRESH, true);
    }

    /** Favoriting asks which favorite lists to add to. */
    public boolean an() {
        return preferences().getBoolean(KEY_FAVORITE_TO_LISTS, false);
    }

    /** Vibrate on push notifications. */
    public boolean W() {
        return preferences().getBoolean(KEY_VIBRATE, true);
    }

    // ----- invites -----------------------------------------------------------------------------

    /** The invite the user came with; 0 for none. */
    public int aA() {
        return preferences().getInt(KEY_INVITE_ID, 0);
    }

    /** The invite flow was gone through. */
    public void l(boolean handled) {
        put(KEY_INVITE_HANDLED, handled);
    }

    public boolean aC() {
        return preferences().getBoolean(KEY_INVITE_HANDLED, false);
    }

    // ----- install referral --------------------------------------------------------------------

    public void a(String referrer) {
        put(KEY_REFERRER, referrer);
    }

    /** The install referrer. */
    public String o() {
        return preferences().getString(KEY_REFERRER, "");
    }

    /** The device id that goes with the referrer. */
    public String as() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /** A referred install waits for its first use. */
    public void o(boolean pending) {
        put(KEY_REFERRAL_PENDING, pending);
    }

    public boolean aJ() {
        return preferences().getBoolean(KEY_REFERRAL_PENDING, false);
    }

    /** The install time (ms). */
    public void d(long installTime) {
        preferences().edit().putLong(KEY_INSTALL_TIME, installTime).apply();
    }

    public long aK() {
        return preferences().getLong(KEY_INSTALL_TIME, 0L);
    }

    /** The first played content has been reported. */
    public boolean ad() {
        return preferences().getBoolean(KEY_CONTENT_PLAYED, false);
    }

    public void ae() {
        put(KEY_CONTENT_PLAYED, true);
    }
}
