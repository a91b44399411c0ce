/*
 * Central local-broadcast receiver for BaseActivity that routes nineteen app-wide actions to the
 * owning activity. They cover buffering, errors, messages, storage, invites and authentication
 * prompts. onReceive maps the action string to an index in a first switch, then dispatches in a
 * second switch to BaseActivity static helpers or instance methods. registerLocalReceiver lists
 * the same nineteen actions, so the filter and the first switch must stay in step. Message and
 * toast actions are also suppressed when aa() on cr.a() returns true.
 */
package com.pelvarel.app;

import android.support.v7.cr;
import android.support.v7.cu;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class BaseActivity$2 extends StitcherBroadcastReceiver {
	    final BaseActivity activity;

	    BaseActivity$2(BaseActivity owner, String filter) {
	        super(filter);
	        this.activity = owner;
	        return;
	    }

	    public void onReceive(String filter, android.content.Intent intent) {
	        // A stopped activity drops every action here; this receiver does not queue them for
	        // later.
	        if (!this.activity.isStopped()) {
	            int actionIndex = -1;
	            switch (filter) {
	                case "USER_DATA_LOADED":
	                    actionIndex = 0;
	                    break;
	                case "BUFFER_START":
	                    actionIndex = 1;
	                    break;
	                case "BUFFER_END":
	                    actionIndex = 2;
	                    break;
	                case "BUFFER_ERROR":
	                    actionIndex = 3;
	                    break;
	                case "VERSION_ERROR":
	                    actionIndex = 4;
	                    break;
	                case "FACEBOOK_ERROR":
	                    actionIndex = 5;
	                    break;
	                case "GOOGLE_PLUS_ERROR":
	                    actionIndex = 6;
	                    break;
	                case "PLAYBACK_SOURCE_ERROR":
	                    actionIndex = 7;
	                    break;
	                case "END_OF_PLAYLIST":
	                    actionIndex = 8;
	                    break;
	                case "SKIPPING_EPISODE":
	                    actionIndex = 9;
	                    break;
	                case "SEEK_TO_DISABLED":
	                    actionIndex = 10;
	                    break;
	                case "TOAST_MESSAGE":
	                    actionIndex = 11;
	                    break;
	                case "DIALOG_MESSAGE":
	                    actionIndex = 12;
	                    break;
	                case "SLEEP_TIMER_DONE":
	                    actionIndex = 13;
	                    break;
	                case "UNAVAILABLE_OFFLINE":
	                    actionIndex = 14;
	                    break;
	                case "UNAVAILABLE_STORAGE":
	                    actionIndex = 15;
	                    break;
	                case "UNAVAILABLE_STORAGE_FULL":
	                    actionIndex = 16;
	                    break;
	                case "EXTERNAL_INVITE_LAUNCH_INTENT":
	                    actionIndex = 17;
	                    break;
	                case "PROMPT_FOR_AUTHENTICATION":
	                    actionIndex = 18;
	                    break;
	                default:
	            }
	            // Dispatch on the index; -1, from an unknown action, reaches default and returns
	            // without effect.
	            switch (actionIndex) {
	                case 0:
	                    // USER_DATA_LOADED reloads user data only when the fromHowl extra is true;
	                    // the extra defaults to false.
	                    if (intent.getBooleanExtra("fromHowl", false)) {
	                        this.activity.reloadUserData();
	                    }
	                    break;
	                case 1:
	                    // BUFFER_START and BUFFER_END share one handler, so the owner is told the
	                    // buffer state changed either way.
	                    BaseActivity.onBufferStateChanged(this.activity);
	                    break;
	                case 2:
	                    BaseActivity.onBufferStateChanged(this.activity);
	                    break;
	                case 3:
	                    BaseActivity.onBufferError(this.activity);
	                    break;
	                case 4:
	                    BaseActivity.onVersionError(this.activity);
	                    break;
	                case 5:
	                    BaseActivity.onFacebookError(this.activity);
	                    break;
	                case 6:
	                    this.activity.handleGooglePlusError();
	                    break;
	                case 7:
	                    BaseActivity.onPlaybackSourceError(this.activity);
	                    break;
	                // END_OF_PLAYLIST and PLAYBACK_SOURCE_ERROR are also received by
	                // PlaybackActivity's playback receiver, which uses them to stop waiting for
	                // playback.
	                case 8:
	                    BaseActivity.onEndOfPlaylist(this.activity);
	                    break;
	                case 9:
	                    break;
	                case 10:
	                    BaseActivity.showMessage(this.activity, 2131296663);
	                    break;
	                case 11:
	                    if (!cr.a().aa()) {
	                        // A missing duration extra reads as 1. The ternary maps 1 or more to
	                        // Toast.LENGTH_LONG (1) and 0 or less to Toast.LENGTH_SHORT (0), so
	                        // duration 3 still gives a long toast.
	                        int duration = intent.getIntExtra("duration", 1);
	                        android.widget.Toast.makeText(this.activity, intent.getStringExtra("messageText"), (duration >= 1) ? 1 : 0).show();
	                    }
	                    break;
	                case 12:
	                    if (!cr.a().aa()) {
	                        boolean isError = intent.getBooleanExtra("messageTypeError", false);
	                        String title = intent.getStringExtra("messageTitle");
	                        // For an error dialog, an empty or missing title falls back to a
	                        // string resource; non-error dialogs keep whatever title was sent,
	                        // even null.
	                        if ((isError) && (android.text.TextUtils.isEmpty(title))) {
	                            title = this.activity.getString(2131296667);
	                        }
	                        String message = intent.getStringExtra("messageText");
	                        // The message gets the same treatment: only errors fall back to a
	                        // default string.
	                        if ((isError) && (android.text.TextUtils.isEmpty(message))) {
	                            message = this.activity.getString(2131296666);
	                        }
	                        BaseActivity.showMessageDialog(this.activity, isError, title, message);
	                    }
	                    break;
	                case 13:
	                    BaseActivity.onSleepTimerDone(this.activity);
	                    break;
	                case 14:
	                    this.activity.showOfflineDialog();
	                    break;
	                case 15:
	                    this.activity.showUnavailableStorage();
	                    break;
	                case 16:
	                    this.activity.showUnavailableStorageFull();
	                    break;
	                case 17:
	                    int inviteId = intent.getIntExtra("INVITE_ID", 0);
	                    // An INVITE_ID of 0, which is also the value when the extra is absent,
	                    // launches nothing; any other id starts InviteContactsActivity with that
	                    // id.
	                    if (inviteId != 0) {
	                        this.activity.startActivity(new android.content.Intent(this.activity.getBaseContext(), InviteContactsActivity.class).putExtra("INVITE_ID", inviteId));
	                    }
	                    break;
	                case 18:
	                    String authMethod = intent.getStringExtra("authMethod");
	                    // Nothing happens without an authMethod; BaseActivity$7 sends one from
	                    // PlaylistStore along with an authSource.
	                    if (!android.text.TextUtils.isEmpty(authMethod)) {
	                        if (!intent.hasExtra("authSource")) {
	                            // When the sender gave no authSource, one is taken from y() on
	                            // cu.a() and written into the received intent, so the putExtras
	                            // call below copies it along with every other extra.
	                            intent.putExtra("authSource", cu.a().y());
	                        }
	                        // Any authMethod containing subscriptionLogin, such as
	                        // "subscriptionLogin", opens SubscriptionLoginActivity; every other
	                        // non-empty method opens PremiumBillingActivity.
	                        Class classDest = (authMethod.contains("subscriptionLogin"))?SubscriptionLoginActivity.class:PremiumBillingActivity.class;
	                        // new task, clear top, single top, reset task if needed
	                        this.activity.startActivity(new android.content.Intent(this.activity, classDest).setFlags(874512384).putExtras(intent));
	                    }
	                    break;
	                default:
	                    return;
	            }
	        }
	        return;
	    }

	    @Override
	    public void registerLocalReceiver() {
	        // Each action added here needs a matching case in onReceive's first switch, or it maps
	        // to -1 and is dropped.
	        android.content.IntentFilter filter = new android.content.IntentFilter();
	        filter.addAction("USER_DATA_LOADED");
	        filter.addAction("BUFFER_START");
	        filter.addAction("BUFFER_END");
	        filter.addAction("BUFFER_ERROR");
	        filter.addAction("VERSION_ERROR");
	        filter.addAction("FACEBOOK_ERROR");
	        filter.addAction("GOOGLE_PLUS_ERROR");
	        filter.addAction("PLAYBACK_SOURCE_ERROR");
	        filter.addAction("END_OF_PLAYLIST");
	        filter.addAction("SKIPPING_EPISODE");
	        filter.addAction("SEEK_TO_DISABLED");
	        filter.addAction("DIALOG_MESSAGE");
	        filter.addAction("TOAST_MESSAGE");
	        filter.addAction("SLEEP_TIMER_DONE");
	        filter.addAction("UNAVAILABLE_OFFLINE");
	        filter.addAction("UNAVAILABLE_STORAGE");
	        filter.addAction("UNAVAILABLE_STORAGE_FULL");
	        filter.addAction("EXTERNAL_INVITE_LAUNCH_INTENT");
	        filter.addAction("PROMPT_FOR_AUTHENTICATION");
	        this.registerLocalReceiver(filter);
	        return;
	    }
}
