/*
 * Receives the SUBSCRIPTION_UPDATED local broadcast for a BaseActivity and turns the result into
 * user feedback. onReceive does nothing while the activity is stopped. Otherwise it reads the
 * error code and message extras and logs the attached PendingPost when AppConfig.debug is set. It
 * then either shows an error dialog or reacts to the subscription state read through cu.a(). For
 * an active subscription it may also reload the feed named in the post's URL.
 */
package com.pelvarel.app;

import android.support.v7.cu;

import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.UrlUtils;

class BaseActivity$1 extends StitcherBroadcastReceiver {
	    final BaseActivity activity;

	    BaseActivity$1(com.pelvarel.app.BaseActivity owner, String name) {
	        super(name);
	        this.activity = owner;
	        return;
	    }

	    public void onReceive(String action, android.content.Intent intent) {
	        if (!this.activity.isStopped()) {
	            int actionIndex = -1;
	            // The action is first matched by hash code and then confirmed with equals, because
	            // distinct strings can share a hash; any other action leaves actionIndex at -1 and
	            // is ignored.
	            switch (action.hashCode()) {
	                case 784787321:
	                    if (!action.equals("SUBSCRIPTION_UPDATED")) {
	                    } else {
	                        actionIndex = 0;
	                    }
	                    break;
	                default:
	            }
	            switch (actionIndex) {
	                case 0:
	                    cu userInfo = cu.a();
	                    // An absent EXTRA_ERROR reads as 0, which the code below treats as
	                    // success.
	                    int errorCode = intent.getIntExtra("com.pelvarel.app.EXTRA_ERROR", 0);
	                    String errorMessage = intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE");
	                    if (com.pelvarel.api.classes.AppConfig.debug) {
	                        com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: uid = ").append(userInfo.q()).append(" : error code = ").append(errorCode).append(" : error message = ").append(errorMessage).toString());
	                        com.pelvarel.api.classes.PendingPost usageData = ((com.pelvarel.api.classes.PendingPost) intent.getSerializableExtra(com.pelvarel.api.classes.PendingPost.class.getName()));
	                        if (usageData != null) {
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: id = ").append(usageData.getId()).toString());
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: retries = ").append(usageData.getRetries()).toString());
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: timestamp = ").append(usageData.getTimestamp()).toString());
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: url = ").append(usageData.getUrl()).toString());
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: encoded data = ").append(usageData.getEncodedData()).toString());
	                            // The decoded line runs the post's encoded data through
	                            // UrlUtils.urlDecode, so the log shows both forms.
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: decoded data = ").append(com.pelvarel.utils.UrlUtils.urlDecode(usageData.getEncodedData())).toString());
	                        } else {
	                            com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), "SUBSCRIPTION_UPDATED: usage data is UNAVAILABLE");
	                        }
	                        com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("SUBSCRIPTION_UPDATED: response = ").append(intent.getStringExtra("postResponse")).toString());
	                    }
	                    if (errorCode != 0) {
	                        // The message joins the code and the text, so errorCode 5 with message
	                        // "timeout" becomes "(error code 5)\n\ntimeout"; a missing message is
	                        // appended by StringBuilder as "null".
	                        BaseActivity.showMessageDialog(this.activity, true, this.activity.getString(2131296667), new StringBuilder().append("(error code ").append(errorCode).append(")\n\n").append(errorMessage).toString());
	                    } else if (!userInfo.r()) {
	                        switch (userInfo.u()) {
	                            case ACTIVE:
	                                if (userInfo.t()) {
	                                    // Only the two listed values, compared after
	                                    // UrlUtils.trimWhitespace, show the info message; any
	                                    // other value falls to the empty default.
	                                    switch (UrlUtils.trimWhitespace(userInfo.x())) {
	                                        case "howl-android":
	                                        case "howl-ios":
	                                            this.activity.showInfo(2131296776);
	                                            break;
	                                        default:
	                                    }
	                                }
	                                com.pelvarel.api.classes.PendingPost pendingPost = ((com.pelvarel.api.classes.PendingPost) intent.getSerializableExtra(com.pelvarel.api.classes.PendingPost.class.getName()));
	                                if (pendingPost != null) {
	                                    // The feed to reload comes from the fid query parameter of
	                                    // the usage URL, so a URL ending in ?fid=42 reloads feed
	                                    // 42; a URL without fid yields null and skips the reload.
	                                    String feedId = android.net.Uri.parse(pendingPost.getUrl()).getQueryParameter("fid");
	                                    if (com.pelvarel.api.classes.AppConfig.debug) {
	                                        com.pelvarel.utils.StitcherLogger.i(BaseActivity.getLogTag(), new StringBuilder().append("MediaIntent.POST_RESULT: feed id = ").append(feedId).append(" : usage url = ").append(pendingPost.getUrl()).toString());
	                                    }
	                                    if (feedId != null) {
	                                        LoaderService.ProtocolLoader.loadFeed(Long.parseLong(feedId), false);
	                                    }
	                                }
	                                break;
	                            // An expired subscription shows an alert built from two resource
	                            // ids, while ACTIVE_EXPIRED_PROMPTED and NONE show nothing.
	                            case ACTIVE_EXPIRED:
	                                this.activity.showAlert(2131296778, 2131296582);
	                                break;
	                            case ACTIVE_EXPIRED_PROMPTED:
	                            case NONE:
	                                break;
	                            default:
	                                // Every other subscription state shows an alert from a single
	                                // resource id, with 0 passed as the second argument.
	                                this.activity.showAlert(2131296777, 0);
	                        }
	                    }
	                default:
	                    return;
	            }
	        }
	        return;
	    }

	    @Override
	    public void registerLocalReceiver() {
	        android.content.IntentFilter filter = new android.content.IntentFilter();
	        // Only SUBSCRIPTION_UPDATED is registered, matching the single case in onReceive.
	        filter.addAction("SUBSCRIPTION_UPDATED");
	        this.registerLocalReceiver(filter);
	        return;
	    }
}
