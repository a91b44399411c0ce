/*
 * Supplies the cast framework's settings: the receiver application id from resources, the
 * reconnection service, resumption of a saved session, and a media notification whose button taps
 * go to CastMediaIntentReceiver.
 */
package com.pelvarel.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
	private static final String TAG = CastOptionsProvider.class.getSimpleName();
	
	@Override
	public CastOptions getCastOptions(Context context) {
		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG,  "getCastOptions(): context = " + context);
		}
		
		List<String> buttonActions = new ArrayList<String>();
		buttonActions.add(MediaIntentReceiver.ACTION_REWIND);
		buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
	    buttonActions.add(MediaIntentReceiver.ACTION_FORWARD);
	    buttonActions.add(MediaIntentReceiver.ACTION_SKIP_NEXT);
	    buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);
		
		// Every one of the five actions is also listed for the compact notification view by its
		// index in buttonActions, so the order of the adds above decides which button each index
		// picks.
		int[] compatButtonActionsIndices = new int[]{ 0, 1, 2, 3, 4 };
		
		NotificationOptions notificationOptions = new NotificationOptions.Builder()
			    .setActions(buttonActions, compatButtonActionsIndices)
			    .setSkipStepMs(30000L)
			    .setTargetActivityClassName(LaunchContainer.class.getName())
			    .build();

		CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
			    .setNotificationOptions(notificationOptions)
			    .setMediaIntentReceiverClassName(CastMediaIntentReceiver.class.getName())
			    .build();
		
		return new CastOptions.Builder()
			    .setReceiverApplicationId(context.getString(R.string.cast_web_app_id))
			    .setEnableReconnectionService(true)
			    .setResumeSavedSession(true)
			    .setCastMediaOptions(mediaOptions)
			    .build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context)
	{
		// No session providers are added beyond the cast one configured above.
		return null;
	}
}
