package com.pelvarel.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.cr;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.AudioDownloader;

/**
 * The alarm of the scheduled refresh: while auto-caching is on, it starts LoaderService REFRESH as
 * an auto refresh twice a day.
 */
public class AutoRefreshReceiver extends StitcherBroadcastReceiver {

	private static final long INTERVAL_MS = AlarmManager.INTERVAL_HALF_DAY;

	public AutoRefreshReceiver() { super(AutoRefreshReceiver.class.getName()); }

	@Override
	public void onReceive(String action, Intent intent) {
		AudioDownloader.autoRefresh();
	}

	/**
	 * Sets the alarm while auto-caching is on and cancels it otherwise. A pending alarm is kept
	 * unless reschedule is set.
	 */
	public static void ensureAutoRefresh(boolean reschedule) {
		Context context = StitcherApp.getAppContext();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarm = new Intent(context, AutoRefreshReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (!cr.a().isAutoCacheEnabled()) {
			if (pending != null) {
				alarms.cancel(pending);
				pending.cancel();
			}
			return;
		}
		if (pending != null && !reschedule) {
			return;
		}
		pending = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, pending);
	}
}
