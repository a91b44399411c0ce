package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.cr;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.AudioDownloader;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.DialogQueueHandler;
import com.pelvarel.utils.PlaylistStore;

/**
 * Base of the app's content screens: it answers the app-wide broadcasts (buffering, playback and
 * account errors, messages and dialogs, offline and storage notices, authentication prompts,
 * subscription changes, network and power-save changes) for the screen it belongs to, and shows
 * its dialogs through a DialogQueueHandler, which holds them back while the screen is paused.
 */
public abstract class BaseActivity extends ActionBarHelper {
    private static final String TAG = BaseActivity.class.getSimpleName();

    private final BaseActivity$1 subscriptionReceiver = new BaseActivity$1(this, "SubscriptionReceiver");
    private final BaseActivity$2 messageReceiver = new BaseActivity$2(this, "MessageReceiver");
    private final BaseActivity$3 networkReceiver = new BaseActivity$3(this, "NetworkReceiver");
    private final BaseActivity$5 errorReceiver = new BaseActivity$5(this, "ErrorReceiver");
    private final DialogQueueHandler dialogQueue = new DialogQueueHandler();
    /** The message dialog on show; a new one replaces it. */
    private AlertDialog alertDialog = null;
    private ProgressBar progressView = null;
    private boolean stopped = true;
    private boolean canAskForOfflinePlayback = true;

    static String getLogTag() {
        return TAG;
    }

    // ----- the broadcasts' handlers (BaseActivity$1..$5) -----------------------------------------

    /** BUFFER_START / BUFFER_END: the progress indicator follows the player's buffering. */
    static void onBufferStateChanged(BaseActivity activity) {
        activity.showProgress(PlaybackService.isSeekingOrLoading());
    }

    static void onBufferError(BaseActivity activity) {
        activity.showProgress(false);
        showMessageDialog(activity, true, activity.getString(R.string.buffer_error_title), activity.getString(R.string.buffer_error_message));
    }

    static void onVersionError(BaseActivity activity) {
        showMessageDialog(activity, true, activity.getString(R.string.version_error_title), activity.getString(R.string.version_error_message));
    }

    static void onFacebookError(BaseActivity activity) {
        showMessageDialog(activity, true, activity.getString(R.string.facebook_no_user), activity.getString(R.string.facebook_no_user_msg));
    }

    static void onPlaybackSourceError(BaseActivity activity) {
        activity.showProgress(false);
        showMessage(activity, R.string.playback_source_error);
    }

    static void onEndOfPlaylist(BaseActivity activity) {
        activity.showProgress(false);
        showMessage(activity, R.string.end_of_playlist);
    }

    static void onSleepTimerDone(BaseActivity activity) {
        showMessage(activity, R.string.sleep_timer_done);
        activity.onReset();
    }

    static void showMessage(BaseActivity activity, int messageId) {
        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
    }

    /** An error dialog gets the alert icon; either kind has one OK button. */
    static void showMessageDialog(BaseActivity activity, boolean isError, String title, String message) {
        activity.showAlertDialog(isError ? R.drawable.ic_alert_error : 0, title, message, null, 0, 0);
    }

    /** MAINTENANCE: the request that met it can be sent again. */
    static void onMaintenance(BaseActivity activity, Intent intent) {
        activity.showProgress(false);
        activity.showAlertDialog(R.drawable.ic_alert_error, activity.getString(R.string.maintenance_title), activity.getString(R.string.maintenance_message), retryListener(intent), R.string.try_again, 0);
    }

    /** NO_NETWORK: the request that failed can be sent again. */
    static void onNoNetwork(BaseActivity activity, Intent intent) {
        activity.showProgress(false);
        activity.showAlertDialog(R.drawable.ic_alert_error, activity.getString(R.string.error_no_network_title), activity.getString(R.string.error_no_network_message), retryListener(intent), R.string.try_again, 0);
    }

    /** The error broadcast carries the failed request (KEY_RETRY_INTENT_*), when there was one. */
    private static DialogInterface.OnClickListener retryListener(final Intent error) {
        if ((error == null) || (error.getStringExtra("KEY_RETRY_INTENT_ACTION") == null)) {
            return null;
        }
        return (dialog, which) -> AudioDownloader.retry(error);
    }

    static void setAlertDialog(BaseActivity activity, AlertDialog dialog) {
        activity.alertDialog = dialog;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void showInfo(int messageId) {
        showMessageDialog(this, false, null, getString(messageId));
    }

    /** A subscription notice with a button to subscribe again (BaseActivity$7); message 0 = none. */
    public void showAlert(int titleId, int messageId) {
        showAlertDialog(R.drawable.ic_alert_error, getString(titleId), (messageId != 0) ? getString(messageId) : null, new BaseActivity$7(this), R.string.payment_button_renew_label, 0);
    }

    public void reloadUserData() {
        LoaderService.ProtocolLoader.loadUser(false);
    }

    public void handleGooglePlusError() {
        showMessageDialog(this, true, getString(R.string.google_plus_no_user), getString(R.string.google_plus_no_user_msg));
    }

    /** The content needs a network connection (or is not saved for offline listening). */
    public void showOfflineDialog() {
        showAlertDialog(R.drawable.ic_offline, getString(R.string.offline_title), getString(R.string.offline_message), null, 0, 0);
    }

    public void showUnavailableStorage() {
        showAlertDialog(R.drawable.ic_alert_error, getString(R.string.storage_unavailable_title), getString(R.string.storage_unavailable_message), null, 0, 0);
    }

    public void showUnavailableStorageFull() {
        SpannableStringBuilder message = new SpannableStringBuilder(getString(R.string.storage_full_message));
        // Another storage location is offered only when there is one.
        if (cr.a().J().size() > 1) {
            message.append(getString(R.string.storage_full_choose_other));
        }
        message.append('.');
        showAlertDialog(R.drawable.ic_alert_error, getString(R.string.storage_full_title), message, null, 0, 0);
    }

    /**
     * Network or power-save state changed: the menu is rebuilt for it, and while battery saver is
     * on and the app is not exempt from it, a notice offers the settings (BaseActivity$4).
     */
    public void onNetworkChanged() {
        supportInvalidateOptionsMenu();
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!this.stopped && (power != null) && power.isPowerSaveMode() && cr.a().x()) {
            View content = findViewById(android.R.id.content);
            if (content != null) {
                Snackbar.make(content, R.string.battery_saver_notice, Snackbar.LENGTH_LONG).setAction(R.string.settingsLabel, new BaseActivity$4(this)).show();
            }
        }
    }

    // ----- what the screens and fragments ask for -------------------------------------------------

    /** Sign-in is needed: offers the sign-in screen. */
    public void promptSignIn() {
        showAlertDialog(0, getString(R.string.sign_in_required_title), getString(R.string.sign_in_required_message),
                (dialog, which) -> startActivity(new Intent(this, LoginActivity.class)), R.string.sign_in, R.string.cancel);
    }

    /** The subscription offer: the purchase or the subscriber sign-in, as BaseActivity$2 decides. */
    public void showAcquisition() {
        StitcherApp.broadcast(new Intent("PROMPT_FOR_AUTHENTICATION").putExtra("authMethod", PlaylistStore.getInstance().getAuthMethod().toString()));
    }

    /** Premium content: offers the subscription. */
    public void showPremiumDialog() {
        showAlertDialog(0, getString(R.string.title_upgrade_dialog), getString(R.string.main_premium_upsell_status),
                (dialog, which) -> showAcquisition(), R.string.pref_title_premium_link, R.string.cancel);
    }

    /** The podcast's details: its author and description. */
    public void openFeedInfo(Podcast podcast) {
        String author = TextUtils.isEmpty(podcast.getAuthor()) ? "" : podcast.getAuthor() + "\n\n";
        showAlertDialog(0, podcast.getName(), author + (TextUtils.isEmpty(podcast.getDescription()) ? "" : podcast.getDescription()), null, 0, 0);
    }

    /** The feed's page with its episodes, on the main screen. */
    public void showEpisodeList(Podcast feed) {
        startActivity(new Intent(this, LaunchContainer.class).setAction("GOTO_FEED").putExtra("EXTRA_FEED_ID", feed.getPodcastId())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** Opens the player on what is playing. */
    public void openPlayer(boolean disableAds) {
        Section.launch(this, disableAds);
    }

    /** An indeterminate progress indicator over the screen's content. */
    public void showProgress(boolean show) {
        if (this.progressView == null) {
            if (!show) {
                return;
            }
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            this.progressView = new ProgressBar(this);
            this.progressView.setIndeterminate(true);
            content.addView(this.progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Whether the playback about to start may ask about offline listening (the wizard's plays may not). */
    public void setCanAskForOfflinePlayback(boolean canAsk) {
        this.canAskForOfflinePlayback = canAsk;
    }

    /** The host of the screen's dialog fragments: this screen, which queues them (showDialog). */
    public BaseActivity getDialogHost() {
        return this;
    }

    /** Shows the dialog once the screen is in front. */
    public void showDialog(DialogFragment dialog) {
        this.dialogQueue.enqueueFragment(dialog);
    }

    /** After onSaveInstanceState, no fragment transaction may be committed. */
    public boolean isStateSaved() {
        return getSupportFragmentManager().isStateSaved();
    }

    /** The sleep timer ran out; a screen showing its state resets it. */
    public void onReset() {
    }

    /**
     * Builds a dialog with an OK button, or with the given positive button and a negative one,
     * and queues it; it replaces the dialog on show (BaseActivity$6 forgets it once dismissed).
     */
    private void showAlertDialog(int iconId, CharSequence title, CharSequence message, DialogInterface.OnClickListener positive, int positiveId, int negativeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogTheme));
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (positive != null) {
            builder.setPositiveButton(positiveId, positive);
            builder.setNegativeButton((negativeId != 0) ? negativeId : R.string.ok, null);
        } else {
            builder.setNeutralButton(R.string.ok, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new BaseActivity$6(this));
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
        setAlertDialog(this, dialog);
        this.dialogQueue.enqueueAlertDialog(dialog);
    }

    // ----- lifecycle ------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogQueue.setDialogActivity(this);
        this.dialogQueue.pause();
        // Registered for the screen's whole life: $1 and $2 skip while stopped, $3 and $5 act
        // even then.
        this.subscriptionReceiver.registerLocalReceiver();
        this.messageReceiver.registerLocalReceiver();
        this.networkReceiver.registerLocalReceiver();
        this.errorReceiver.registerLocalReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.dialogQueue.resume();
    }

    @Override
    protected void onPause() {
        this.dialogQueue.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.stopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.subscriptionReceiver.unregisterLocalReceiver();
        this.messageReceiver.unregisterLocalReceiver();
        this.networkReceiver.unregisterLocalReceiver();
        this.errorReceiver.unregisterLocalReceiver();
        this.dialogQueue.release();
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
        super.onDestroy();
    }
}
