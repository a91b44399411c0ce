/*
 * Binds the rows of a preference screen held by an Android PreferenceManager, looking each row up
 * by a key read from string resources. Each binder seeds a row's checked state, entries or title
 * from userSettings, sharingPrefs or storageManager, and attaches listeners that write the user's
 * choice back, start PostService or broadcast an intent. The storage rows show a list of storage
 * locations with their free space and a summary line. A storage change sets loaderActive, which
 * dismissActiveDialog later consumes. The share-activity checkbox changes only after a
 * confirmation dialog, kept in activeDialog so dismissActiveDialog can close it.
 */
package com.pelvarel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do$b;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.User;
import com.pelvarel.app.PremiumBillingActivity;
import com.pelvarel.app.R;
import com.pelvarel.app.SettingsFragment;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.PushNotificationReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsPreferenceController {

    /**
     * Log tag passed to StitcherLogger for the failures caught in this class.
     */
    private static final String TAG = SettingsPreferenceController.class.getSimpleName();
    /**
     * Used only for the expiry line in bindSubscriptionStatus. The pattern gives an abbreviated
     * month name, an unpadded day and a four-digit year.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy");
    /**
     * Obtained once from cu.a() in the public constructor. The sharing, account, sign-in, logout
     * and subscription rows read and write through this object.
     */
    private final cu userSettings;
    /**
     * Taken from PlaylistStore.getInstance(). In this class it backs only the switch bound in
     * bindSwitchPreference.
     */
    private final PlaylistStore sharingPrefs;
    /**
     * Set to true after the storage location changes. dismissActiveDialog clears it before calling
     * cacheEpisodesForList(0L), so that call runs once per pending change.
     */
    public boolean loaderActive;
    /**
     * Every getter finds its row through this manager. The constructor points it at the named
     * shared-preferences file before any lookup.
     */
    private final PreferenceManager preferenceManager;
    /**
     * Obtained from cr.a(). Its d() result gates the topics, premium, subscription and sign-in
     * rows, and its K() and J() results feed the storage list and summary.
     */
    private final cr storageManager;
    /**
     * Holds only the confirmation dialog from bindAdsToggle. The rate and link dialogs are shown
     * without being stored. It is reset to null on dismiss or cancel and by dismissActiveDialog.
     */
    private AlertDialog activeDialog;

    /**
     * The application context. findPreference uses it to turn resource ids into keys, and it also
     * serves the file-size formatting and the logout intent.
     */
    private final Context context;

    /**
     * Installs the same share-box listener as the public constructor but leaves all five final
     * collaborators null. Only the public constructor fills them.
     */
    private SettingsPreferenceController(){
        activeDialog = null;
        loaderActive = false;
        // Same share-box listener as the one built in the public constructor below.
        shareClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final CheckBoxPreference checkBox = (CheckBoxPreference) preference;
                if (preference != null && preference.getKey() != null) {
                    switch (checkBox.getKey()) {
                        case SHARE_ACTS_PREF_KEY:
                            if(checkBox.isChecked()){
                                userSettings.a(User.AccountStatus.ENABLED);
                            } else {
                                userSettings.a(User.AccountStatus.DISABLED_MANUALLY);
                            }
                            break;
                        case SHARE_LISTEN_PREF_KEY:
                            userSettings.e(checkBox.isChecked());
                            break;
                        case SHARE_LIKE_PREF_KEY:
                            userSettings.f(checkBox.isChecked());
                            break;
                        case SHARE_FAVS_PREF_KEY:
                            userSettings.g(checkBox.isChecked());
                            break;
                    }
                    final Intent intent = new Intent(preference.getContext(), PostService.class);
                    intent.setAction("UPDATE_FACEBOOK_SETTINGS");
                    StitcherApp.startAppService(intent);
                }
                return true;
            }
        };
        this.context = null;
        this.userSettings = null;
        this.sharingPrefs = null;
        this.storageManager = null;
        this.preferenceManager = null;
    }

    /**
     * preferenceFileName names the shared-preferences file that the manager reads and writes for
     * every row bound here. Lookups find rows only once the manager holds the screen that contains
     * them.
     */
    public SettingsPreferenceController(PreferenceManager preferenceManager, final String preferenceFileName) {
        this.activeDialog  = null;
        this.loaderActive  = false;
        // Shared by the four share boxes in bindShareToggles. A CheckBoxPreference toggles itself
        // in onClick before its click listener runs, so isChecked() here already reports the new
        // state.
        this.shareClickListener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                final CheckBoxPreference checkBox = (CheckBoxPreference) preference;
                if (preference != null && preference.getKey() != null) {
                    // The row's key is compared with the four SHARE_*_PREF_KEY literals. A
                    // non-null key that matches none of them skips the switch, but PostService is
                    // still started.
                    switch (checkBox.getKey()) {
                        case SHARE_ACTS_PREF_KEY:
                            // The activity box maps to an account status rather than a boolean.
                            // For example, unchecking it writes DISABLED_MANUALLY, and checking it
                            // writes ENABLED.
                            if(checkBox.isChecked()){
                                userSettings.a(User.AccountStatus.ENABLED);
                            } else {
                                userSettings.a(User.AccountStatus.DISABLED_MANUALLY);
                            }
                            break;
                        case SHARE_LISTEN_PREF_KEY:
                            userSettings.e(checkBox.isChecked());
                            break;
                        case SHARE_LIKE_PREF_KEY:
                            userSettings.f(checkBox.isChecked());
                            break;
                        case SHARE_FAVS_PREF_KEY:
                            userSettings.g(checkBox.isChecked());
                            break;
                    }

                    // One PostService start with action UPDATE_FACEBOOK_SETTINGS follows every
                    // click that has a key, whichever case matched.
                    final Intent intent = new Intent(preference.getContext(), PostService.class);
                    intent.setAction("UPDATE_FACEBOOK_SETTINGS");
                    StitcherApp.startAppService(intent);
                }

                // Returning true marks the click as handled, so Preference.performClick does not
                // go on to launch an intent attached to the row.
                return true;
            }
        };
        // The application context is taken rather than the preference's own, so the controller
        // keeps no reference to an activity.
        this.context = StitcherApp.getAppContext();
        this.userSettings = cu.a();
        this.sharingPrefs = PlaylistStore.getInstance();
        this.storageManager = cr.a();
        this.preferenceManager = preferenceManager;
        // Must come before any row persists a value. Otherwise the rows would read and write the
        // manager's default file.
        this.preferenceManager.setSharedPreferencesName(preferenceFileName);
    }

    /**
     * Shown from the subscription row when the trimmed platform is "android" or empty. The neutral
     * button only closes the dialog, and the positive button opens the app's store page.
     */
    private void showRateDialog(final Preference preference) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(preference.getContext(), R.style.MasterTheme_Dialog));
        builder.setIcon(com.pelvarel.app.R.drawable.ic_notification_icon_white);
        builder.setTitle(R.string.title_upgrade_dialog);
        builder.setMessage(R.string.message_rate_dialog);
        builder.setNeutralButton(R.string.button_cancel_upgrade, null);
        builder.setPositiveButton(R.string.button_goto_google_plus, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // try to open the Google Play app
                    PackageManager manager = preference.getContext().getPackageManager();
                    // A non-null launch intent means the store app is installed. When it is null,
                    // the explicit throw sends control into the same catch path as a failed
                    // startActivity.
                    if (manager.getLaunchIntentForPackage("com.android.vending") != null) {
                        preference.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvarel.app")));
                    } else {
                        throw new ActivityNotFoundException("com.android.vending package is missing");
                    }
                } catch (final Exception e) {
                    try {
                        // if we failed, try to open the Google Play web app
                        preference.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pelvarel.app")));
                    } catch (final Exception e2) {
                        // If the web page cannot open either, the failure is only logged, because
                        // the dialog has already closed.
                        StitcherLogger.breadcrumb(TAG, e2);
                    }
                }
            }

        });
        builder.show();
    }

    /**
     * Uses the same icon, title and buttons as showRateDialog, but the message and target URL come
     * from the caller. bindSubscriptionStatus passes the ios and web cases here.
     */
    private void showLinkDialog(final Preference preference, final int messageId, final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(preference.getContext(), R.style.MasterTheme_Dialog));
        builder.setIcon(com.pelvarel.app.R.drawable.ic_notification_icon_white);
        builder.setTitle(R.string.title_upgrade_dialog);
        builder.setMessage(messageId);
        builder.setNeutralButton(R.string.button_cancel_upgrade, null);
        builder.setPositiveButton(R.string.button_goto_google_plus, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    preference.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (final Exception e) {
                    // A missing browser or a malformed url only produces a log entry.
                    StitcherLogger.breadcrumb(TAG, e);
                }
            }

        });
        builder.show();
    }


    /**
     * The rate row gets a listener that returns true, which consumes the click so that no intent
     * declared for the row is started.
     */
    public void setNoOpClick() {
        getRatePref().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });
    }


    /**
     * The switch is seeded from sharingPrefs before the listener is attached, so the seeding does
     * not trigger a write back.
     */
    public void bindSwitchPreference() {
        SwitchPreference pref = getSwitchPreference();
        pref.setChecked(sharingPrefs.isEnabled());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A SwitchPreference passes a Boolean. Returning true lets the switch persist the
                // value as well, so both stores end up holding the same flag.
                boolean checked = Boolean.class.cast(newValue);
                sharingPrefs.setEnabled(checked);
                return true;
            }

        });
    }


    public void bindSecondSwitch() {
        SwitchPreference pref = getSecondSwitch();
    }


    // storage pref

    public void bindStorageList() {
        // Also called from its own change listener. Each call replaces both listeners and rebuilds
        // the entries, the selection and the summary.
        final ListPreference listPref = getStorageList();
        listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Runs after the framework has opened the list dialog. The entries shown are
                // therefore those built by the last bindStorageList call.
                OfflineManager.refreshStorageOptions();
                return true;
            }
        });
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // String.valueOf(null) yields "null", hence the literal check. An empty or null
                // choice changes nothing, yet the listener still returns true.
                final String path = String.valueOf(newValue);
                if (!TextUtils.isEmpty(path) && !"null".equals(path)) {
                    storageManager.c(path);
                    // Marking the loader active makes dismissActiveDialog call
                    // LoaderService.ProtocolLoader.cacheEpisodesForList(0L) later. Rebinding then rebuilds
                    // the entries and the free-space figures for the new location.
                    setLoaderActive(true);
                    bindStorageList();
                }
                // Returning true lets the ListPreference store the chosen path in the
                // shared-preferences file.
                return true;
            }

        });

        // get SDCard state
        final File sdcard = storageManager.K();
        // A null result or a path that is not an existing directory counts as unavailable here.
        final boolean sdcardUnavailable = sdcard == null || !sdcard.isDirectory();

        // enumerate possible options
        final List<File> possible = storageManager.J();

        // at most one option and the current location is usable, so disable this option
        if (possible.size() <= 1 && !sdcardUnavailable) {
            listPref.setEnabled(false);

        }

        // multiple options, build ui into pref
        else {
            // current storage location, selected only if it is among the options
            String defaultValue = sdcardUnavailable ? null : sdcard.getAbsolutePath();
            // Example: with options /a and /b and a storage location of /b, the loop sets
            // currentValue to "/b". If the location is unavailable, defaultValue is null,
            // TextUtils.equals(null, path) is false and nothing is selected.
            String currentValue = null;

            // build arrays
            CharSequence[] entries = new CharSequence[possible.size()];
            CharSequence[] entryValues = new CharSequence[possible.size()];
            for (int i = 0; i < possible.size(); i++) {
                final File option = possible.get(i);

                // Free space is measured per option with File.getFreeSpace and formatted as a
                // readable size, such as "3.2 GB".
                final String freespace = Formatter.formatFileSize(context, option.getFreeSpace());

                final SpannableStringBuilder entry = new SpannableStringBuilder();

                // The entry starts with a newline, so the bold span begins at index 1 and covers
                // only the free-space label.
                entry.append('\n').append(context.getString(R.string.pref_storage_freespace));
                entry.setSpan(new StyleSpan(Typeface.BOLD), 1, entry.length(), 0);

                // The entry takes the form "\n<label> 3.2 GB\n/path\n". The label comes from the
                // string resource.
                entry.append(' ').append(freespace).append('\n');

                entry.append(option.getAbsolutePath()).append('\n');
                // Applied after all text is appended, so the 0.75 size covers the whole entry,
                // including the bold label.
                entry.setSpan(new RelativeSizeSpan(0.75f), 0, entry.length(), 0);

                entries[i] = entry;
                // The stored value is the absolute path. This string reaches the change listener
                // and then storageManager.c.
                entryValues[i] = option.getAbsolutePath();

                if (TextUtils.equals(defaultValue, entryValues[i])) {
                    currentValue = defaultValue;
                }
            }
            listPref.setEntries(entries);
            listPref.setEntryValues(entryValues);
            listPref.setValue(currentValue);
            // This branch sees zero options only when the location is unavailable, and then the
            // row is disabled. A single option with an unavailable location keeps the row enabled
            // so the user can pick it.
            listPref.setEnabled(possible.size() > 0);
        }

        // update usage
        updateStorageSummary(NO_TOTALSTORAGE);
    }

    public CheckBoxPreference getShareFacebook() {
        // These getters cast whatever findPreference returns. A missing row gives null, because
        // casting null is allowed, while a row of another type throws ClassCastException.
        return (CheckBoxPreference) findPreference(R.string.share_facebook);
    }

    public CheckBoxPreference getShareTwitter() {
        return (CheckBoxPreference) findPreference(R.string.share_twitter);
    }

    public CheckBoxPreference getShareTumblr() {
        return (CheckBoxPreference) findPreference(R.string.share_tumblr);
    }

    public CheckBoxPreference getShareOther() {
        return (CheckBoxPreference) findPreference(R.string.share_other);
    }

    public SwitchPreference getSwitchPreference() {
        return (SwitchPreference) findPreference(R.string.pref_share_pandora);
    }

    public SwitchPreference getSecondSwitch() {
        return (SwitchPreference) findPreference(R.string.pref_share_spotify);
    }

    public CheckBoxPreference getShareActs() {
        return (CheckBoxPreference) findPreference(R.string.share_acts);
    }

    public CheckBoxPreference getShareListen() {
        return (CheckBoxPreference) findPreference(R.string.share_listen);
    }

    public CheckBoxPreference getShareLike() {
        return (CheckBoxPreference) findPreference(R.string.share_like);
    }

    public CheckBoxPreference getShareFavs() {
        return (CheckBoxPreference) findPreference(R.string.share_favs);
    }

    public CheckBoxPreference getAmazonPush() {
        return (CheckBoxPreference) findPreference(R.string.pref_push_amazon);
    }

    public CheckBoxPreference getShareActsBox() {
        return (CheckBoxPreference) findPreference(R.string.pref_share_acts_box);
    }

    public CheckBoxPreference getShareFavsBox() {
        return (CheckBoxPreference) findPreference(R.string.pref_share_favs_box);
    }

    public CheckBoxPreference getShareListenBox() {
        return (CheckBoxPreference) findPreference(R.string.pref_share_listen_box);
    }

    public CheckBoxPreference getShareLikeBox() {
        return (CheckBoxPreference) findPreference(R.string.pref_share_like_box);
    }

    public ListPreference getStorageList() {
        return ListPreference.class.cast(findPreference(R.string.pref_storage_dest));
    }

    public MultiSelectListPreference getTopicsPreference() {
        return (MultiSelectListPreference) findPreference(R.string.pref_topics_mult);
    }

    public Preference getSubscriptionPref() {
        return findPreference(R.string.pref_premium_subscription);
    }

    public Preference getAccountPref() {
        return findPreference(R.string.pref_account);
    }

    public Preference getPremiumPref() {
        return findPreference(R.string.pref_premium_link);
    }

    public Preference getSignInPref() {
        return findPreference(R.string.pref_sign_in);
    }

    public Preference getSignOutPref() {
        return findPreference(R.string.pref_sign_out);
    }

    /**
     * Resolves the key from the resource id through the application context.
     * PreferenceManager.findPreference returns null when no row carries that key.
     */
    public Preference findPreference(int prefKeyId) {
        return preferenceManager.findPreference(context.getString(prefKeyId));
    }

    /**
     * The loader flag is handled before the dialog, so cacheEpisodesForList(0L) runs even when no
     * dialog is open.
     */
    public void dismissActiveDialog() {
        if (loaderActive) {
            loaderActive = false;
            LoaderService.ProtocolLoader.cacheEpisodesForList(0L);
        }
        if (activeDialog != null) {
            // An exception from dismiss is logged. The reference is cleared either way, so a later
            // call will not try again.
            try {
                activeDialog.dismiss();
            } catch (final Exception e) {
                StitcherLogger.e(TAG, e);
            }
            activeDialog = null;
        }
    }

    // storage pref

    /**
     * update displayed storage summary for current storage location
     *
     * @param usedstorage
     *         computed used storage, use NO_TOTALSTORAGE to trigger background calculation
     */
    public void updateStorageSummary(final long usedstorage) {
        // Does nothing when the screen has no storage row.
        final Preference pref = getStoragePref();
        if (pref != null) {
            // get SDCard state
            final File sdcard = storageManager.K();
            // This check uses canWrite, while bindStorageList uses isDirectory. A directory that
            // exists but is not writable counts as available in the list but unavailable here.
            final boolean sdcardUnavailable = sdcard == null || !sdcard.canWrite();

            // storage file selected
            final SpannableStringBuilder status = new SpannableStringBuilder();
            // With no usable location, the row is disabled and its title becomes only the bold
            // sdcard label.
            if (sdcardUnavailable) {
                pref.setEnabled(false);
                int segmentstart = status.length();
                status.append(context.getString(R.string.pref_storage_location_sdcard));
                status.setSpan(new StyleSpan(Typeface.BOLD), segmentstart, status.length(), 0);

            } else {
                pref.setEnabled(true);

                // get available system resources
                final long available = storageManager.Q();
                final String freespace = Formatter.formatFileSize(context, available);
                // The order matters because -2 is also negative. -2 shows "(deleting)", -1 or any
                // other negative shows "(calculating)", and a value of 0 or more is shown as a
                // formatted size.
                final String usedspace = usedstorage == STORAGE_DELETING	? "(deleting)" :
									 usedstorage < 0	?
										 "(calculating)" :
										 Formatter.formatFileSize(context, usedstorage);

				// Each label is bolded from its own segmentstart. The result reads "<free> X
				// <separator> <used> Y\n<location> /path".
				int segmentstart = status.length();
				status.append(context.getString(R.string.pref_storage_freespace));
				status.setSpan(new StyleSpan(Typeface.BOLD), segmentstart, status.length(), 0);
				status.append(' ').append(freespace).append(" \u2022 ");

				segmentstart = status.length();
				status.append(context.getString(R.string.pref_storage_usedspace));
				status.setSpan(new StyleSpan(Typeface.BOLD), segmentstart, status.length(), 0);
				status.append(' ').append(usedspace).append('\n');

				segmentstart = status.length();
				status.append(context.getString(R.string.pref_storage_location));
				status.setSpan(new StyleSpan(Typeface.BOLD), segmentstart, status.length(), 0);
				status.append(' ').append(sdcard.getAbsolutePath());
			}
			// The status replaces the row's title rather than its summary.
			pref.setTitle(status);

			// if no storage data, trigger a new calculation
			if (usedstorage < 0) {
				storageManager.O();
			}
		}
	}

	public void setLoaderActive(boolean loaderActive) {
		this.loaderActive = loaderActive;
	}

	/**
	 * Literal keys that shareClickListener compares with the clicked row's key. They must match
	 * the keys the share boxes carry on screen.
	 */
	private static final String SHARE_ACTS_PREF_KEY = "share_acts";
    private static final String SHARE_LISTEN_PREF_KEY = "share_listen";
    private static final String SHARE_LIKE_PREF_KEY = "share_like";
    private static final String SHARE_FAVS_PREF_KEY = "share_favs";


    public Preference getAboutPref(){
        return findPreference(R.string.about);
    }

    public Preference getVersionPref(){
        return findPreference(R.string.pref_version);
    }

    public Preference getRatePref() {
        return findPreference(R.string.pref_share_rate);
    }

    public Preference getFeedbackPref() {
        return findPreference(R.string.pref_share_feedback);
    }

    public Preference getSubscriptionStatusPref() {
        return findPreference(R.string.pref_premium_status);
    }

    public Preference getLogoutPref() {
        return findPreference(R.string.pref_logout);
    }

    public Preference getStoragePref() {
        return findPreference(R.string.pref_storage);
    }

    public Preference getBuildVersionPref() {
        return findPreference( R.string.pref_build_version );
    }

    /**
     * Category getters use the same cast-after-lookup pattern, so a missing category returns null.
     */
    public PreferenceCategory getSubscriptionCategory() { return (PreferenceCategory) findPreference(R.string.prefs_sub); }

    public PreferenceCategory getSharingCategory() { return (PreferenceCategory) findPreference(R.string.prefs_share); }

    public PreferenceCategory getPushCategory() { return (PreferenceCategory) findPreference(R.string.pref_push); }

    public PreferenceCategory getAccountCategory(){ return (PreferenceCategory) findPreference(R.string.prefs_account); }

    public PreferenceCategory getStorageCategory() { return (PreferenceCategory) findPreference(R.string.prefs_storage); }



    /**
     * Assigned in both constructors before any binder runs. bindShareToggles attaches this one
     * instance to all four share boxes.
     */
    private Preference.OnPreferenceClickListener shareClickListener;

    public void refreshAbout() {
        final Preference pref = getAboutPref();
    }


    /**
     * Runs its binders in sequence. None of them uses another's result, so their order only
     * decides which listener is attached first.
     */
    public void initSharingSection(){
        getSharingCategory();

        bindShareTargetListener();
        bindTopicsList();
        bindNothing();
        bindNetworkListener();
        bindShareOther();
    }

    /**
     * A change on the account row is handed to userSettings.i as a String. Returning true lets the
     * row store the value too.
     */
    public void bindShareTargetListener() {
        Preference pref = getAccountPref();
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				userSettings.i((String) newValue);
				return true;
			}

		});
    }

    /**
     * Lists the feeds from FeedBanManager.getBannedFeeds(). Labels are feed names and values are
     * podcast ids, kept in parallel arrays indexed by i.
     */
    public void bindTopicsList() {
        MultiSelectListPreference list = getTopicsPreference();
        List<Podcast> banned = FeedBanManager.getBannedFeeds();
        CharSequence[] entries = new CharSequence[banned.size()];
        CharSequence[] entryValues = new CharSequence[banned.size()];
        int i = 0;
        for(Podcast p : banned) {
        	// fromHtmlString parses markup in the name, and toString drops the spans, so only
        	// plain text is shown.
        	entries[i] = UrlUtils.fromHtmlString(p.getName()).toString();
        	entryValues[i] = String.valueOf(p.getPodcastId());
        	i++;
        }
        list.setEntries(entries);
        list.setEntryValues(entryValues);

        // Every banned feed starts checked. For example, banned ids 7 and 9 give values {"7","9"}.
        Set<String> checkedEntries = new HashSet<>();
        for(CharSequence i2 : entryValues) {
        	checkedEntries.add((String) i2);
        }
        list.setValues(checkedEntries);

        list.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Preference.performClick runs onClick, which opens the dialog, before this
                // listener. getDialog() therefore returns the open dialog, and any other result
                // ends with false.
                final MultiSelectListPreference multiSelect = MultiSelectListPreference.class.cast(preference);
                final Dialog dialog = multiSelect.getDialog();
                if (!(dialog instanceof AlertDialog)) {
                    return false;
                } else {
                    final AlertDialog alertDialog = AlertDialog.class.cast(dialog);
                    final ListView listView = alertDialog.getListView();
                    if (listView == null) {
                        return false;
                    } else {
                        listView.setDivider(preference.getContext().getResources().getDrawable(R.drawable.list_divider_dark));
                        // Sets the list's dividers to list_divider_dark at a height of one pixel.
                        listView.setDividerHeight(1);
                        final Runnable selectItem = new Runnable() {
                            public void run() {
                                // A run does nothing once the list has left its window or has no
                                // rows. This covers a delayed post that fires after the dialog has
                                // closed.
                                if (listView.getWindowToken() != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                                    listView.performItemClick(listView, 0, listView.getItemIdAtPosition(0));
                                }
                            }
                        };
                        // The same runnable is posted twice, each time with the delay returned by
                        // timeout.a(). Each run that passes the guard performs an item click at
                        // position 0.
                        do$b timeout = new do$b(42L);
                        listView.postDelayed(selectItem, timeout.a());
                        listView.postDelayed(selectItem, timeout.a());
                        // The dialog is already open. Returning false only lets performClick go on
                        // to any intent set on the row.
                        return false;
                    }
                }
            }
        });

        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the set of ids still checked. For example, unchecking 9 from
                // {"7","9"} passes {"7"} to unbanFeeds.
                FeedBanManager.unbanFeeds((HashSet<CharSequence>)newValue);
                // Returning false stops MultiSelectListPreference from saving newValue. The
                // checked set stays as bindTopicsList set it until the next bind.
                return false;
            }
        });

        // Enabled only when at least one feed is banned and storageManager.d() is true. An empty
        // list is always disabled.
        boolean enabled = false;
        if (banned.size() > 0 && storageManager.d()) {
            enabled = true;
        }
        list.setEnabled(enabled);
    }

    public void bindNothing() {
    }

    public void bindNetworkListener() {
        final Preference pref = getShareTwitter();
        // The row found by the share_twitter key broadcasts NETWORK_CHANGED on every change.
        // Returning true lets the change stand.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				StitcherApp.broadcast(new Intent("NETWORK_CHANGED"));
				return true;
			}

		});
    }

    public void bindShareOther() {
        final CheckBoxPreference pref = getShareTumblr();
    }

    public void refreshAboutRow() {
        final Preference pref = getFeedbackPref();
    }

    /**
     * Rows are hidden by swapping in the pref_hidden layout. No branch sets a layout back, so on
     * the same row objects a hidden row stays hidden.
     */
    public void updateSignInLayout() {
        final Preference inPref = getSignInPref();
        final Preference outPref = getSignOutPref();

        // Online, exactly one of the two rows is hidden, chosen by whether a user is signed in.
        // Offline, sign-in is always hidden, and sign-out (edit account) too unless signed in.
        if (storageManager.d()) {
            if (userSettings.d()) {
                if (inPref != null) {
                    inPref.setLayoutResource(R.layout.pref_hidden);
                }
            } else {
                if (outPref != null) {
                    outPref.setLayoutResource(R.layout.pref_hidden);
                }
            }
        } else {
            if (inPref != null) {
                inPref.setLayoutResource(R.layout.pref_hidden);
            }
            if (outPref != null && !userSettings.d()) {
                outPref.setLayoutResource(R.layout.pref_hidden);
            }
        }
    }


    /**
     * Each box is seeded from its own userSettings getter and then gets the shared listener, which
     * tells the boxes apart by key. A missing box is skipped.
     */
    public void bindShareToggles() {
        CheckBoxPreference pref = getShareActsBox();
        if (pref != null) {
            pref.setChecked(userSettings.K());
            pref.setOnPreferenceClickListener(shareClickListener);
        }
        pref = getShareListenBox();
        if (pref != null) {
            pref.setChecked(userSettings.L());
            pref.setOnPreferenceClickListener(shareClickListener);
        }
        pref = getShareLikeBox();
        if (pref != null) {
            pref.setChecked(userSettings.M());
            pref.setOnPreferenceClickListener(shareClickListener);
        }
        pref = getShareFavsBox();
        if (pref != null) {
            pref.setChecked(userSettings.N());
            pref.setOnPreferenceClickListener(shareClickListener);
        }
    }



    /**
     * The binders run in this order. The share-activity confirmation flow comes from
     * bindAdsToggle.
     */
    public void initAccountSection(){
        PreferenceCategory category = getStorageCategory();

        bindPushToggle();
        bindFacebookToggle();
        bindAdsToggle();
        bindOtherToggle();
        bindListenToggle();

    }

    public void bindPushToggle() {
        CheckBoxPreference pref = getShareFavs();
    }

    public void bindFacebookToggle() {
        CheckBoxPreference pref = getShareLike();
    }

    /**
     * The change listener returns false, so the framework never toggles this box itself. The new
     * state is applied only from the dialog's positive button.
     */
    public void bindAdsToggle() {
        CheckBoxPreference pref = getShareActs();
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final CheckBoxPreference checkBox = CheckBoxPreference.class.cast(preference);
                // enabled is the state the user asked for. It picks the icon, title and message,
                // so turning sharing off shows the error icon.
                final boolean enabled = Boolean.class.cast(newValue);
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(preference.getContext(), R.style.MasterTheme_Dialog));
                builder.setIcon(enabled ? com.pelvarel.app.R.drawable.ic_notification_icon_white : R.drawable.ic_alert_error);
                builder.setTitle(enabled ? R.string.share_activity_on_title : R.string.share_activity_off_title);
                builder.setMessage(enabled ? R.string.share_activity_on_message : R.string.share_activity_off_message);
                // Cancelling needs no undo, because the checkbox was never changed.
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.button_cancel_upgrade, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The write goes through a fresh cu.a() lookup. The box is then checked by
                        // hand, since the listener returned false, and NETWORK_CHANGED is
                        // broadcast afterwards.
                        cu.a().b(enabled);
                        checkBox.setChecked(enabled);
                        StitcherApp.broadcast(new Intent("NETWORK_CHANGED"));
                    }

                });
                // the dismiss listener on the builder needs API 17
                if (Build.VERSION.SDK_INT > 16) {
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activeDialog = null;
                        }
                    });
                } else {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activeDialog = null;
                        }
                    });
                }
                // Kept so that dismissActiveDialog can close the dialog. The listeners above reset
                // the field when it goes away.
                activeDialog = builder.show();
                // the value is applied only after confirmation in the dialog
                return false;
            }

        });
    }

    public void bindOtherToggle() {
        CheckBoxPreference pref = getShareOther();
    }

    public void bindListenToggle() {
        CheckBoxPreference pref = getShareListen();
    }


    /**
     * bind push notification preferences
     */
    public void bindPushSettings() {
        // Looks up both the push row and, in the Amazon branch, the share_facebook row. Each is
        // null-checked before use.
        CheckBoxPreference pref = getAmazonPush();
        // A case-sensitive substring match on Build.MANUFACTURER. On a match, the push category is
        // hidden and both rows are disabled, unchecked and hidden.
        if (Build.MANUFACTURER.contains("Amazon")) {
            final PreferenceCategory category = getPushCategory();
            if (category != null) {
                category.setLayoutResource(R.layout.pref_hidden);
            }
            if (pref != null) {
                pref.setEnabled(false);
                pref.setChecked(false);
                pref.setLayoutResource(R.layout.pref_hidden);
            }
            pref = getShareFacebook();
            if (pref != null) {
                pref.setEnabled(false);
                pref.setChecked(false);
                pref.setLayoutResource(R.layout.pref_hidden);
            }
        } else if (pref != null) {
            // The checkbox has already toggled when this runs. Checked calls
            // registerPushNotifications, unchecked calls unregisterPushNotifications.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final CheckBoxPreference pref = CheckBoxPreference.class.cast(preference);
                    if (pref.isChecked()) {
                        PushNotificationReceiver.registerPushNotifications();
                    } else {
                        PushNotificationReceiver.unregisterPushNotifications();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Binds the three subscription rows. bindSubscriptionStatus also sets the enabled state, using
     * the same d() check as the other two.
     */
    public void initSubscriptionSection(){
        PreferenceCategory category = getSubscriptionCategory();

        bindPremiumEnabled();
        bindSubscriptionStatus();
        bindPremiumLink();
    }

    public void bindPremiumEnabled() {
        Preference pref = getSubscriptionPref();
        // The subscription row is enabled only while storageManager.d() is true.
        pref.setEnabled(storageManager.d());
    }

    public void bindSubscriptionStatus() {
        final Preference pref = getSubscriptionStatusPref();

        // Trimming lets values padded with whitespace match the exact platform strings in the
        // switch below.
        final String platform = UrlUtils.trimWhitespace(userSettings.w());

        SpannableStringBuilder subscriptionStatus = new SpannableStringBuilder();

        // Debug builds prefix raw state, platform and source lines. These stay unstyled because
        // segmentStart is taken after them.
        if (AppConfig.DEBUG) {
            subscriptionStatus.append("DEBUG Subscription State = \"")
                    .append(String.valueOf(userSettings.u()))
                    .append("\"\n")
                    .append("DEBUG Subscription Platform = \"").append(userSettings.w()).append("\"\n")
                    .append("DEBUG Subscription Source = \"").append(userSettings.x()).append("\"\n");
        }

        int segmentStart = subscriptionStatus.length();
        // Only ACTIVE changes the title and installs a click listener. Any other state keeps the
        // row's title and shows an offer line instead.
        switch (userSettings.u()) {
            case ACTIVE:

                if ("howl-mobile".equals(platform)) {
                    pref.setTitle("Nightcast Subscriber");
                } else {
                    pref.setTitle("Brightcast Premium Member");
                }

                // The expiry from userSettings.v() is formatted with DATE_FORMAT, then italicised
                // and coloured mp_red from segmentStart to the end.
                subscriptionStatus.append("Expires ").append(DATE_FORMAT.format(userSettings.v()));
                subscriptionStatus.setSpan(new StyleSpan(Typeface.ITALIC), segmentStart, subscriptionStatus.length(), 0);
                subscriptionStatus.setSpan(new ForegroundColorSpan(pref.getContext().getResources().getColor(R.color.mp_red)), segmentStart, subscriptionStatus.length(), 0);

                // clear the default intent
                pref.setIntent(null);

                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Routes by the trimmed platform. "howl-mobile" opens
                        // PremiumBillingActivity, "ios" opens a link dialog, "android" or "" opens
                        // the rate dialog, and "howl-web", "web" or any other value opens the web
                        // link dialog.
                        switch (platform) {
                            case "howl-mobile":
                                preference.getContext().startActivity(new Intent(
                                        preference.getContext(),
                                        PremiumBillingActivity.class
                                ).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                                break;
                            case "ios":
                                showLinkDialog(preference, R.string.message_rate_dialog_ios,
                                        "https://support.apple.com/en-us/HT202039");
                                break;
                            case "android":
                            case "":
                                showRateDialog(preference);
                                break;
                            case "howl-web":
                                showLinkDialog(preference, R.string.howl_web_subscription_message,
                                        "http://nightcast.example/");
                                break;
                            case "web":
                            default:
                                showLinkDialog(preference, R.string.howl_web_subscription_message,
                                        "http://nightcast.example/");
                                break;

                        }
                        return true;
                    }
                });
                break;

            default:
                subscriptionStatus.append("Subscribe to Brightcast Premium");
                subscriptionStatus.setSpan(new StyleSpan(Typeface.ITALIC), segmentStart, subscriptionStatus.length(), 0);
                subscriptionStatus.setSpan(new ForegroundColorSpan(pref.getContext().getResources().getColor(R.color.mp_red)), segmentStart, subscriptionStatus.length(), 0);
                break;
        }
        // The status text is set as the summary in every state. The row is enabled only while
        // storageManager.d() is true.
        pref.setSummary(subscriptionStatus);
        pref.setEnabled(storageManager.d());
    }

    public void bindPremiumLink() {
        Preference pref = getPremiumPref();
        // Like the subscription row, the premium link row follows storageManager.d().
        pref.setEnabled(storageManager.d());
    }

    public void bindAccountInfo() {
        final Preference pref = getVersionPref();
        // Title and summary come straight from userSettings.B() and userSettings.A().
        pref.setTitle(userSettings.B());
        pref.setSummary(userSettings.A());
    }

    public void bindBuildVersion() {
        final Preference pref = getBuildVersionPref();
        pref.setTitle("Version 3.9.8.60920");
    }

    /**
     * The row is hidden for a signed-out user. Its click listener is attached in either case.
     */
    public void bindLogout() {
        Preference pref = getLogoutPref();
        // Only a signed-in user can log out.
        if (!userSettings.d()) {
            pref.setLayoutResource(R.layout.pref_hidden);
        }
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The backend hears of the logout and the user is forgotten; the settings screen is
                // built again, so it offers "Sign In".
                StitcherApp.startAppService(new Intent(context, PostService.class).setAction("LOGOUT").putExtra("user_id", userSettings.getUserId()));
                // The user is cleared only after the intent above has read getUserId(), so the
                // LOGOUT request still carries the id.
                userSettings.clearUser();
                // Assumes the row's context is an Activity. The fragment is found by its
                // class-name tag and reloaded only if that tag resolves to a SettingsFragment.
                android.app.Fragment shown = ((Activity) preference.getContext()).getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
                if (shown instanceof SettingsFragment) {
                    ((SettingsFragment) shown).reloadFragment();
                }
                return true;
            }
        });
    }






    /**
     * Sentinel for updateStorageSummary meaning no size is known. It shows "(calculating)" and
     * triggers the storageManager.O() call.
     */
    private static final long NO_TOTALSTORAGE = -1L;

    /**
     * Sentinel that shows "(deleting)". Being negative, it also triggers the storageManager.O()
     * call.
     */
    private static final long STORAGE_DELETING = -2L;

    /**
     * Another name for getAccountCategory, returning the same lookup result.
     */
    public PreferenceCategory getAccountSection () { return getAccountCategory(); }
}
