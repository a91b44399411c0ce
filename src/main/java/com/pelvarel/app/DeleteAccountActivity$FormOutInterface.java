package com.pelvarel.app;

import android.webkit.JavascriptInterface;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

import java.util.regex.Pattern;

/**
 * The "FORMOUT" bridge of the account-deletion page. The scripts DeleteAccountActivity injects
 * report a click on one of the page's buttons (processFormSubmitted), their own errors, and the
 * page's whole HTML. A "page not found" page ends the screen with -7 (error loading), a page
 * carrying the success value with -6 (account deleted); AccountSettingsActivity acts on both.
 * The scripts call in on the web view's own thread, so the result is set on the UI thread.
 */
class DeleteAccountActivity$FormOutInterface {
    private static final String TAG = "FormOutInterface";
    static final int RESULT_ACCOUNT_DELETED = -6;
    static final int RESULT_ERROR_LOADING = -7;

    private final DeleteAccountActivity activity;

    DeleteAccountActivity$FormOutInterface(DeleteAccountActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void processFormSubmitted() {
        DeleteAccountActivity.setFormSubmitted(activity, true);
    }

    @JavascriptInterface
    public void processScriptError(String message) {
        StitcherLogger.e(TAG, "processScriptError(): " + message);
    }

    @JavascriptInterface
    public void processAllHTML(String html) {
        if (html == null) {
            return;
        }
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "processAllHTML(): " + html.length() + " chars");
        }
        Pattern notFound = Pattern.compile(DeleteAccountActivity.getPageNotFoundPattern(activity), Pattern.DOTALL);
        if (notFound.matcher(html).find()) {
            finishWith(RESULT_ERROR_LOADING);
        } else if (html.contains(DeleteAccountActivity.getSuccessValue(activity))) {
            finishWith(RESULT_ACCOUNT_DELETED);
        }
    }

    private void finishWith(final int resultCode) {
        activity.runOnUiThread(() -> {
            activity.setResult(resultCode);
            activity.finish();
        });
    }
}
