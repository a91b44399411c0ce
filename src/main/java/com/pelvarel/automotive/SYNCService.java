package com.pelvarel.automotive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

/**
 * Holds the SYNC head-unit session while Bluetooth is on. AutomotiveBroadcastReceiver starts it
 * when Bluetooth comes on and stops it when Bluetooth goes off. The session (SyncProtocol and its
 * proxy) lives from onCreate to onDestroy, so repeated starts keep the running session.
 */
public class SYNCService extends Service
{
	private static final String TAG = SYNCService.class.getSimpleName();

	private SyncProtocol syncProtocol = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		// This is a started-only service; binding is not supported.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "onCreate(): starting the SYNC session");
		}

		// The constructor registers with the head unit through the proxy and calls init() itself.
		syncProtocol = new SyncProtocol(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "onDestroy(): closing the SYNC session");
		}

		// onStart() is the protocols' teardown: pause, clear the lockout, dispose the proxy,
		// restore the saved player state.
		if (syncProtocol != null)
		{
			syncProtocol.onStart();
			syncProtocol = null;
		}

		super.onDestroy();
	}
}
