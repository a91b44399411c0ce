/*
 * Base for screens that start playback and then wait for the playback service to report back.
 * beginPlayback resets the flags and registers a local receiver. The first PLAYBACK_LOADING or
 * PLAYBACK_STARTED either hands off to PlayerActivity or opens the player through Section.launch.
 * Player-created, end-of-playlist and source-error broadcasts later unregister the receiver
 * through resetPlayback, as does a recommendation broadcast when authRequired is set. onCreate
 * also decodes a shared placeholder bitmap once, builds a Volley ImageLoader and starts
 * PlaybackService; onDestroy unregisters the receiver.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.SaveInstanceState;

public abstract class PlaybackActivity extends BaseActivity {
	private static final String TAG;
	/**
	 * Static, so the decoded placeholder is shared by every PlaybackActivity instance and decoded
	 * only while it is still null.
	 */
	protected static Bitmap placeholderBitmap;
	/**
	 * Set by beginPlayback and cleared by resetPlayback; while true, a RECO_LIST_LOADED broadcast
	 * also ends the wait.
	 */
	private boolean authRequired;
	protected ImageLoader imageLoader;
	/**
	 * Ensures only the first loading or started broadcast after beginPlayback acts; later ones are
	 * ignored until beginPlayback clears it.
	 */
	private boolean playbackStarted;
	private final StitcherBroadcastReceiver playbackReceiver;

	static {
	        TAG = PlaybackActivity.class.getSimpleName();
	    }

	public PlaybackActivity() {
	        this.authRequired = false;
	        this.playbackStarted = false;
	        this.playbackReceiver = new StitcherBroadcastReceiver("PlaybackReceiver") {
	            public void onReceive(String action, Intent intent) {
	                int actionIndex = -1;
	                switch (action) {
	                    case "PLAYBACK_LOADING":
	                        actionIndex = 0;
	                        break;
	                    case "PLAYBACK_STARTED":
	                        actionIndex = 1;
	                        break;
	                    case "PLAYER_ACTIVITY_CREATED":
	                        actionIndex = 2;
	                        break;
	                    case "RECO_LIST_LOADED":
	                        actionIndex = 3;
	                        break;
	                    case "END_OF_PLAYLIST":
	                        actionIndex = 4;
	                        break;
	                    case "PLAYBACK_SOURCE_ERROR":
	                        actionIndex = 5;
	                        break;
	                    default:
	                }
	                switch (actionIndex) {
	                    case 0:
	                    case 1:
	                        // For example, a non-player screen receiving PLAYBACK_STARTED with
	                        // authRequired false launches the section and keeps the receiver
	                        // registered, whereas a PlayerActivity calls handlePlaybackStart and
	                        // then unregisters at once.
	                        if (!PlaybackActivity.this.playbackStarted) {
	                            PlaybackActivity.this.playbackStarted = true;
	                            boolean isPlayer = PlaybackActivity.this instanceof PlayerActivity;
	                            if (isPlayer) {
	                                PlayerActivity.class.cast(PlaybackActivity.this).handlePlaybackStart();
	                            }
	                            // Outside the player, open it unless authentication comes first
	                            if (!isPlayer && !intent.getBooleanExtra("authRequired", false)) {
	                                Section.launch(PlaybackActivity.this);
	                                return;
	                            }
	                            // Reached by the player and by the authRequired case, both of
	                            // which stop listening here.
	                            PlaybackActivity.this.resetPlayback();
	                        }
	                        return;
	                    case 2:
	                        // PLAYER_ACTIVITY_CREATED always ends the wait, whatever
	                        // playbackStarted holds.
	                        PlaybackActivity.this.resetPlayback();
	                        return;
	                    case 3:
	                        if (PlaybackActivity.this.authRequired) {
	                            PlaybackActivity.this.resetPlayback();
	                        }
	                        return;
	                    case 4:
	                    case 5:
	                        PlaybackActivity.this.resetPlayback();
	                        return;
	                    default:
	                }
	            }

	            @Override
	            public void registerLocalReceiver() {
	                IntentFilter filter = new IntentFilter();
	                filter.addAction("PLAYBACK_LOADING");
	                filter.addAction("PLAYBACK_STARTED");
	                filter.addAction("PLAYER_ACTIVITY_CREATED");
	                filter.addAction("RECO_LIST_LOADED");
	                filter.addAction("END_OF_PLAYLIST");
	                filter.addAction("PLAYBACK_SOURCE_ERROR");
	                registerLocalReceiver(filter);
	            }
	        };
	        return;
	    }

	private void resetPlayback() {
	        // Stops listening and clears authRequired but leaves playbackStarted as it is;
	        // beginPlayback clears that.
	        this.playbackReceiver.unregisterLocalReceiver();
	        this.authRequired = false;
	        return;
	    }

	public void beginPlayback(boolean authRequired) {
	        this.authRequired = authRequired;
	        this.playbackStarted = false;
	        // The flags are reset before registering, so a broadcast arriving straight after
	        // registration sees the new authRequired value and playbackStarted false.
	        this.playbackReceiver.registerLocalReceiver();
	        if ((this instanceof MiniPlayerActivity)) {
	            MiniPlayerActivity.class.cast(this).hideMiniPlayer2();
	        }
	        return;
	    }

	/**
	 * Plays the podcast's feed; the player opens once playback starts.
	 */
	public void playPodcast(Podcast podcast) {
	        // The receiver is registered before the play request is sent, so an early
	        // PLAYBACK_LOADING is not missed.
	        beginPlayback(false);
	        PlaybackService.PlayIntents.playFeed(podcast.getPodcastId(), false);
	    }

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
	        // This class's fields are restored from the bundle before super.onCreate runs, and
	        // onSaveInstanceState saves them with the same class key.
	        SaveInstanceState.Fields.restore(PlaybackActivity.class, this, savedInstanceState);
	        super.onCreate(savedInstanceState);
	        if (PlaybackActivity.placeholderBitmap == null) {
	            PlaybackActivity.placeholderBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.player_placeholder_art);
	        }
	        // Each instance builds its own ImageLoader over BitmapCache's request queue and cache.
	        this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
	        // The player takes its play requests as local broadcasts: it runs while a screen that
	        // starts playback is up.
	        StitcherApp.launchService(new Intent(this, PlaybackService.class));
	        return;
	    }

	@Override
	protected void onDestroy() {
	        // Unregistering on destroy stops a pending wait from calling back into a destroyed
	        // activity.
	        this.playbackReceiver.unregisterLocalReceiver();
	        super.onDestroy();
	        return;
	    }

	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
	        SaveInstanceState.Fields.save(PlaybackActivity.class, this, outState);
	        super.onSaveInstanceState(outState);
	        return;
	    }
}
