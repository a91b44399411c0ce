/*
 * Handles C2DM/GCM push messaging. registerPushNotifications and unregisterPushNotifications send
 * requests to the push service; results come back as REGISTRATION broadcasts and messages as
 * RECEIVE broadcasts. handleRegistration stores the token in StitcherPrefs and, when cu.a().q() is
 * non-zero, passes it to PostService as REGISTER_GCM. handleMessage turns a message into a
 * notification that opens LaunchContainer with the message's target in its extras.
 */
package com.pelvarel.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.cu;
import android.text.TextUtils;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

public class PushNotificationReceiver extends StitcherBroadcastReceiver {
	private static final String TAG = PushNotificationReceiver.class.getSimpleName();
	
	public PushNotificationReceiver() {
		super(PushNotificationReceiver.class.getName());
	}

	// Broadcast Actions for push notifications
	private static final String PUSH_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String PUSH_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String PUSH_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PUSH_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	// Broadcast parameters for push notifications
	private static final String SENDER_ID_PARAM = "YOUR_GCM_SENDER_ID";
	private static final String INTENT_KEY_APPLICATION = "app";
	private static final String INTENT_KEY_SENDER = "sender";

	// Extras fields for incoming intents from push notifications
	private static final String REGISTRATION_ID = "registration_id";
	private static final String UNREGISTERED = "unregistered";
	private static final String ALERT_ID = "alertId";
	private static final String TITLE = "title";
	private static final String ALERT = "alert";
	private static final String AID = "aid";
	private static final String FID = "fid";
	private static final String SID = "sid";
	private static final String URL = "url";
	private static final String VALUE = "value";
	private static final String TYPE = "type";

	/**
	 * Resolves the implicit action to a service and, when one is found, sets it as the explicit
	 * component; otherwise the intent goes out implicit.
	 */
	private static Intent buildPushServiceIntent(final String action) {
		final Intent intent = new Intent(action);

		final PackageManager packageManager = StitcherApp.getAppContext().getPackageManager();
		final ResolveInfo info = packageManager.resolveService(intent, 0);

		if ((null != info) && (null != info.serviceInfo)) {
			final ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			intent.setComponent(component);
		}

		return intent;
	}
	
	private void handleMessage(final Intent intent) {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "Received Alert!");
	
			final Bundle extras = intent.getExtras();
			for (final String key : extras.keySet()) {
				StitcherLogger.d(TAG, "  " + key + " - " + extras.get(key));
			}
		}
	
		// This bundle becomes the launch intent's extras; fromAlert is always true.
		final Bundle b = new Bundle();
		b.putBoolean("fromAlert", true);
	
		String title = intent.getStringExtra(TITLE);
		String alert = intent.getStringExtra(ALERT);
		String aid = intent.getStringExtra(AID);
		String fid = intent.getStringExtra(FID);
		String sid = intent.getStringExtra(SID);
		String url = intent.getStringExtra(URL);
	
		// ALERT_ID always holds aid, even when aid is null or another field is chosen below.
		b.putString(ALERT_ID, aid);
		// Only the first non-empty target is kept, in the order url, aid, fid, sid. For example,
		// an empty url with aid "42" and fid "7" gives value "42" and type "aid". When all four
		// are empty, neither key is set.
		if (!TextUtils.isEmpty(url)) {
			b.putString(VALUE, url);
			b.putString(TYPE, URL);
		}
		else if (!TextUtils.isEmpty(aid)) {
			b.putString(VALUE, aid);
			b.putString(TYPE, AID);
		}
		else if (!TextUtils.isEmpty(fid)) {
			b.putString(VALUE, fid);
			b.putString(TYPE, FID);
		}
		else if (!TextUtils.isEmpty(sid)) {
			b.putString(VALUE, sid);
			b.putString(TYPE, SID);
		}
	
		// With CLEAR_TOP and SINGLE_TOP, a LaunchContainer already in the task is brought to the
		// top, the activities above it are cleared, and it receives this intent through
		// onNewIntent.
		final Intent launchIntent = new Intent(StitcherApp.getAppContext(), LaunchContainer.class).setAction("ALERT_LAUNCH")
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(b);
		
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent of an earlier alert,
		// so only the newest alert's extras can be launched.
		final PendingIntent pendingIntent = TaskStackBuilder.create(StitcherApp.getAppContext()).addParentStack(LaunchContainer.class)
				.addNextIntent(launchIntent).getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(StitcherApp.getAppContext()).setOngoing(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setContentTitle(title);
		builder.setContentText(alert);
		builder.setTicker(title);
		
		try {
			// If the sound URI fails to build, the error is logged and the notification goes out
			// with no sound set.
			final Uri sound = Uri.parse(UrlUtils.resourceUri(R.raw.safari));
			builder.setSound(sound);
		}
		catch (final Exception ex) {
			StitcherLogger.e(TAG, ex);
		}
	
		final Notification notification = builder.build();
		
		if (cu.a().W()) {
			// Vibration is set on the built notification, and only when cu.a().W() is true.
			notification.vibrate = AppConfig.VIBRATE_PATTERN;
		}
		
		final NotificationManager manager = (NotificationManager) StitcherApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed, so each new alert replaces the one shown before.
		manager.notify(AppConfig.NOTIFICATION_ID, notification);
	}
	
	private void handleRegistration(final Intent intent) {
		final String registrationId = intent.getStringExtra(REGISTRATION_ID);
		final int registrationState = cu.a().q();
		
		// The unregistered extra wins over a registration id in the same intent; both stored ids
		// are blanked.
		if (null != intent.getStringExtra(UNREGISTERED)) {
			StitcherLogger.d(TAG, "C2DM/GCM is now UNREGISTERED");
			
			final SharedPreferences prefs = StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", Context.MODE_PRIVATE);
			// commit writes synchronously, so the stored ids are cleared before PostService is
			// started.
			prefs.edit().putString("c2dm_id", "").putString("gcm_id", "").commit();
			
			if (registrationState != 0) {
				// Sends an empty token; this step is skipped when cu.a().q() is 0.
				StitcherApp.startServiceIntent(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("REGISTER_GCM").putExtra("token", ""));
			}
		}
		else if (null != registrationId) {
			StitcherLogger.d(TAG, "C2DM/GCM is now REGISTERED");
			
			final SharedPreferences prefs = StitcherApp.getAppContext().getSharedPreferences("StitcherPrefs", Context.MODE_PRIVATE);
			// Only gcm_id is written; an older c2dm_id is left as it is.
			prefs.edit().putString("gcm_id", registrationId).commit();
			
			if (registrationState != 0) {
				StitcherApp.startServiceIntent(new Intent(StitcherApp.getAppContext(), PostService.class).setAction("REGISTER_GCM").putExtra("token", registrationId));
			}
		}
	}
	
	public static void registerPushNotifications() {
		try {
			final Intent intent = buildPushServiceIntent(PUSH_REGISTER);
			// The app extra is a broadcast PendingIntent created by this app, with request code 0
			// and an empty intent.
			intent.putExtra(INTENT_KEY_APPLICATION, PendingIntent.getBroadcast(StitcherApp.getAppContext(), 0, new Intent(), 0));
	        intent.putExtra(INTENT_KEY_SENDER, SENDER_ID_PARAM);

	        // A failure to build or start the intent is logged and swallowed, so callers get no
	        // error.
	        StitcherApp.startServiceIntent(intent);
		}
		catch (final Exception ex) {
			StitcherLogger.e(TAG, ex);
		}
	}

	public static void unregisterPushNotifications() {
		try {
			final Intent intent = buildPushServiceIntent(PUSH_UNREGISTER);
			intent.putExtra(INTENT_KEY_APPLICATION, PendingIntent.getBroadcast(StitcherApp.getAppContext(), 0, new Intent(), 0));

	        StitcherApp.startServiceIntent(intent);
		}
		catch (final Exception ex) {
			StitcherLogger.e(TAG, ex);
		}
	}
	
	@Override
	public void onReceive(final String action, final Intent intent) {
		// Any other action is ignored.
		switch (action) {
			case PUSH_REGISTRATION : {
				handleRegistration(intent);
				break;
			}
			
			case PUSH_MESSAGE : {
				handleMessage(intent);
				break;
			}
		}
	}
}
