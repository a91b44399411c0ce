/*
 * Dismiss listener that clears the owning activity's stored alert dialog through
 * BaseActivity.setAlertDialog, so a dismissed dialog is no longer referenced there.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

class BaseActivity$6 implements DialogInterface.OnDismissListener {
	    final BaseActivity activity;

	    BaseActivity$6(BaseActivity owner) {
	        this.activity = owner;
	        return;
	    }

	    public void onDismiss(android.content.DialogInterface dialog) {
	        BaseActivity.setAlertDialog(this.activity, (AlertDialog) null);
	        return;
	    }
}
