/*
 * Click handler that, when x() on cr.a() is true, first tries to open the system battery
 * optimization settings and otherwise shows a help FAQ article.
 */
package com.pelvarel.app;

import android.support.v7.cr;
import android.view.View;

import com.helpshift.support.Support;

class BaseActivity$4 implements View.OnClickListener {
	    final BaseActivity activity;

	    BaseActivity$4(BaseActivity owner) {
	        this.activity = owner;
	        return;
	    }

	    @Override
	    public void onClick(android.view.View v) {
	        if (cr.a().x()) {
	            // The settings screen is tried only on API 23 or later. A successful start returns
	            // at once, while an exception is logged and falls through to the FAQ check.
	            if ((android.os.Build.VERSION.SDK_INT >= 23)) {
	                try {
	                    android.content.Intent intent = new android.content.Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
	                    this.activity.startActivityForResult(intent, 300);
	                    return;
	                } catch (Exception e) {
	                    com.pelvarel.utils.StitcherLogger.e(BaseActivity.getLogTag(), e);
	                }
	            }
	            if (cr.a().d()) {
	                try {
	                    Support.showSingleFAQ(this.activity, "295");
	                } catch (Exception e) {
	                    com.pelvarel.utils.StitcherLogger.e(BaseActivity.getLogTag(), e);
	                }
	            }
	        }
	        return;
	    }
}
