/*
 * Overlay that runs a Facebook dialog through facebookLinker and closes with RESULT_OK when the
 * dialog completes. onCreate stores the object returned by cs.a(). onClickLinkWithFacebook passes
 * this activity, AppConfig.FACEBOOK_PERMISSIONS and a listener to facebookLinker.a. On completion,
 * the result bundle goes back to facebookLinker.a. Cancel and both error callbacks call
 * cu.a().F(), and the two error callbacks also show an alert with the error's localized message.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.cs;
import android.support.v7.cu;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

public class FacebookLinkingOverlayActivity extends OverlayActivity {
    private static final String TAG7 = FacebookLinkingOverlayActivity.class.getSimpleName();
    /**
     * Assigned in onCreate; it is used both to start the dialog and to receive the completed
     * bundle.
     */
    private cs facebookLinker;


    private void showErrorDialog(Throwable throwable) {
        // The ContextThemeWrapper applies the alertDialog style to the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new android.view.ContextThemeWrapper(this,
                        R.style.alertDialog));
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error_web_login_failure);
        // The error's localized message fills the format string. The neutral OK button has no
        // listener, so it only dismisses the alert.
        builder.setMessage(getString(
                R.string.error_web_login_failure_msg_format,
                new Object[]{
                        throwable.getLocalizedMessage()
                }));
        builder.setNeutralButton(
                android.R.string.ok,
                null);
        builder.show();
    }

    @Override
    public String getTrackingName() {
        return "SEEN_OVERLAY_FACEBOOK_LINKING";
    }

    public void onClickLinkWithFacebook(View view) {
        facebookLinker.a(this, AppConfig.FACEBOOK_PERMISSIONS,
                new Facebook.DialogListener() {
                    public void onCancel() {
                        StitcherLogger.d(TAG7, "facebook.onCancel()");
                        cu.a().F();
                    }

                    public void onComplete(Bundle bundle) {
                        StitcherLogger.d(TAG7, "facebook.onComplete()");
                        facebookLinker.a(bundle, true);
                        // Only completion sets a result and finishes; cancel and the error
                        // callbacks do neither here, so the overlay stays open.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    public void onError(DialogError dialogerror) {
                        StitcherLogger.d(TAG7, "facebook.onError()");
                        cu.a().F();
                        showErrorDialog(dialogerror);
                    }

                    public void onFacebookError(FacebookError facebookerror) {
                        StitcherLogger.d(TAG7, "facebook.onFacebookError()");
                        cu.a().F();
                        showErrorDialog(facebookerror);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.facebook_overlay_activity);
        facebookLinker = cs.a();
    }
}
