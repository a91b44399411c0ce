/*
 * Turns headset and media key presses into the app's playback broadcasts, and pauses playback when
 * audio output becomes noisy. A noisy event matters only while PlaybackService was started with an
 * episode. Every other action first passes the cr.a().X() check, which can abort the ordered
 * broadcast. Media button actions are then mapped from their key code.
 */
package com.pelvarel.receivers;

import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.cr;
import android.view.KeyEvent;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherLogger;

public class MediaButtonReceiver extends StitcherBroadcastReceiver {
	private static final String TAG = MediaButtonReceiver.class.getSimpleName();
	
	public MediaButtonReceiver() {
		super(MediaButtonReceiver.class.getName());
	}
	
	@Override
	public void onReceive(final String action, final Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			// When no episode was started, a noisy event does nothing here at all, because the
			// media button handling sits in the else branch.
			if (PlaybackService.isStartedWithEpisode()) {
				if (AppConfig.DEBUG) {
					StitcherLogger.d(TAG, "AudioManager.ACTION_AUDIO_BECOMING_NOISY, pausing the media player");
				}

				// audio output changed, pause
				StitcherApp.sendBroadcastIntent(new Intent("PAUSE"));
				return;
			}
		}
		else {
			if (cr.a().X()) {
				if (AppConfig.DEBUG) {
					StitcherLogger.d(TAG, "Connected to Panasonic, aborting broadcast");
				}
				
				// Aborting only stops the broadcast from reaching later receivers; this method
				// carries on and still handles the key below.
				abortBroadcast();
			}
			
			if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				final KeyEvent keyEvent = KeyEvent.class.cast(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));

				if (keyEvent != null) {
					int keyCode = keyEvent.getKeyCode();
					int keyAction = keyEvent.getAction();

					if (AppConfig.DEBUG) {
						StitcherLogger.d(TAG, "EXTRA_KEY_EVENT: keyCode = " + keyCode + " (" + KeyEvent.keyCodeToString(keyCode) + ") : keyAction = " + keyAction);
					}
					
					// Only the release of a key is acted on, so each press sends one broadcast
					// rather than one for down and one for up.
					if (KeyEvent.ACTION_UP == keyAction) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
								StitcherApp.sendBroadcastIntent(new Intent("PLAY_PAUSE_TOGGLE"));
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_NEXT: {
								StitcherApp.sendBroadcastIntent(new Intent("SKIP"));
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
								// Previous jumps back within the episode rather than to an earlier
								// one. It sends the same THIRTY_BACK as rewind, but without the
								// seekable check.
								StitcherApp.sendBroadcastIntent(new Intent("THIRTY_BACK"));
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_REWIND: {
								if (PlaybackService.isSeekable()) {
									StitcherApp.sendBroadcastIntent(new Intent("THIRTY_BACK"));
								}
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
								if (PlaybackService.isSeekable()) {
									StitcherApp.sendBroadcastIntent(new Intent("THIRTY_FORWARD"));
								}
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_PAUSE: {
								StitcherApp.sendBroadcastIntent(new Intent("PAUSE"));
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_PLAY: {
								StitcherApp.sendBroadcastIntent(new Intent("PLAY"));
								break;
							}
							
							case KeyEvent.KEYCODE_MEDIA_STOP: {
								StitcherApp.sendBroadcastIntent(new Intent("STOP"));
								break;
							}
						}
					}
				}
			}
		}
	}
}
