/*
 * Drives a home-screen player widget from now-playing broadcasts. Each entry point first calls
 * kickstart, which waits for StitcherApp.isReady, builds the shared static handler, widget
 * manager, component and image loader once, starts PlaybackService, and refuses work while
 * WidgetActivity is configuring a widget. A refresh is requested by scheduling sUpdateRunnable,
 * which broadcasts GET_NOW_PLAYING_INFO; a WIDGET_HAS_NEW_DATA broadcast redraws all widgets
 * through setUpViews, or through setUpSplashView when nothing is loaded. Album art arrives through
 * the ImageListener callbacks, which may schedule another refresh, and WidgetActivity edits the
 * per-widget WidgetSettings that setUpViews reads on every redraw.
 */
package com.pelvarel.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.do_;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.PlayerActivity;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.PlaylistStore.WidgetSettings;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.io.Serializable;

public class WidgetPlayer extends AppWidgetProvider implements ImageLoader.ImageListener {
	private static final String TAG = WidgetPlayer.class.getSimpleName();
    /**
     * Delay handed with sUpdateRunnable to sUpdateHandler whenever setUpdateNeeded(true) asks for
     * a refresh.
     */
    private static final long UPDATE_DELAY = 3333L;

	/**
	 * Set while WidgetActivity is open; kickstart then returns false, so broadcasts do not redraw
	 * widgets mid-configuration.
	 */
	private static boolean sIsConfiguringWidget = false;
	private static do_ sUpdateHandler = null;
    private static AppWidgetManager sWidgetManager = null;
    private static ComponentName sWidgetComponent = null;
    private static ImageLoader sImageLoader = null;

    /**
     * Returns true only when the app is ready and no widget is being configured. The static fields
     * are created together the first time the app is ready, guarded by sUpdateHandler being null,
     * so PlaybackService is started only on that pass. setUpdateNeeded and setUpViews need these
     * fields, so callers must get true from here first.
     */
    private static boolean kickstart(final Context context) {
    	if(StitcherApp.isReady()) {
	    	if(sUpdateHandler == null) {
		    	sUpdateHandler = new do_(context.getMainLooper());
	    		sWidgetManager = AppWidgetManager.getInstance(context);
	    		sWidgetComponent = new ComponentName(context, WidgetPlayer.class);
	    		sImageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());

	    		Intent serviceIntent = new Intent(context, PlaybackService.class);
	    		StitcherApp.startAppService(serviceIntent);
	    	}
	        if(sIsConfiguringWidget) return false;
	        else return true;
    	} else return false;
    }

    /**
     * Draws the waiting layout on every given widget, where a tap opens LaunchContainer as the
     * launcher entry; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 199
     * for this intent.
     */
    private void setUpSplashView(Context context, int[] appWidgetIds) {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setComponent(new ComponentName(context, LaunchContainer.class));
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
    	PendingIntent launchIntent = PendingIntent.getActivity(context, 199, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player_waiting);
    	views.setOnClickPendingIntent(R.id.widgetBackGround, launchIntent);

    	for(int appWidgetId : appWidgetIds) {
    		sWidgetManager.updateAppWidget(appWidgetId, views);
    	}
    }

    /**
     * Now-playing values copied from a WIDGET_HAS_NEW_DATA intent by setUpViews.
     */
    private boolean mIsLive = false;
    private int mPercent = 0;

	private String mFeedName;
	private String mEpisodeName;
	private int mPlaylistIndex = 0;

	/**
	 * mAlbumArtUrl is the art currently wanted, and onResponse ignores results for any other URL;
	 * mAlbumArtRequested limits a cache miss to one scheduled refresh per URL.
	 */
	private String mAlbumArtUrl = null;
	private Bitmap mAlbumArtBitmap = null;
	private boolean mAlbumArtRequested = false;

	/**
	 * Set by onReceive from the LOADING status just before setUpViews; swaps the play button for
	 * the spinner.
	 */
	private boolean mIsLoading = false;

    /**
     * Applies the intent's extras and each widget's WidgetSettings to one shared RemoteViews and
     * pushes it per widget id; every settings-dependent property is set again on each pass, so
     * nothing carries over from the previous widget.
     */
    private void setUpViews(Context context, Intent intent, int[] appWidgetIds) {
		String albumArtUrl = intent.getStringExtra("albumArt");
		mIsLive = intent.getBooleanExtra("live", false);
		// A missing percent defaults to 100, which hides the progress bar below.
		mPercent = intent.getIntExtra("percent", 100);
		mFeedName = intent.getStringExtra("feedName");
		mEpisodeName = intent.getStringExtra("title");
		mPlaylistIndex = intent.getIntExtra("playlistIndex", 0);

    	Intent resultIntent = new Intent(context, PlayerActivity.class).setAction("NOW_PLAYING_INFO").putExtra("playlistIndex", mPlaylistIndex);
    	resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("fromWidget", true);

    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player);

    	for(int appWidgetId : appWidgetIds) {
    		WidgetSettings settings = PlaylistStore.getInstance().getWidgetSettings(appWidgetId);

    		views.setViewVisibility(R.id.widgetSolidBackground, settings.solidBackground ? View.VISIBLE : View.GONE);

    		// Art is fetched only for a non-empty, changed URL, so inside the loop this runs for
    		// the first widget only. Volley's get answers at once through onResponse with isCache
    		// true, carrying the bitmap on a cache hit or null on a miss, so getBitmap here picks
    		// up a hit immediately.
    		if(!TextUtils.isEmpty(albumArtUrl) && !TextUtils.equals(albumArtUrl, mAlbumArtUrl)) {
        		mAlbumArtRequested = false;
    			mAlbumArtUrl = albumArtUrl;
    			ImageLoader.ImageContainer container = sImageLoader.get(mAlbumArtUrl, this);
    			mAlbumArtBitmap = container.getBitmap();
    		}

    		// Without art the default image shows and the foreground overlay is hidden.
    		if(mAlbumArtBitmap == null) {
    			views.setImageViewResource(R.id.widgetAlbumArt, R.drawable.album_art_default);
    			views.setViewVisibility(R.id.widgetForeground, View.GONE);
    		} else {
    			views.setImageViewBitmap(R.id.widgetAlbumArt, mAlbumArtBitmap);
    			views.setViewVisibility(R.id.widgetForeground, View.VISIBLE);
    		}

    		views.setTextViewText(R.id.widgetFeedName, mFeedName);
        	views.setTextViewText(R.id.widgetEpisodeName, mEpisodeName);
        	views.setViewVisibility(R.id.widgetEpisodeName, settings.showEpisodeTitle ? View.VISIBLE : View.GONE);
        	// Seek and skip buttons show only when enabled in settings and the stream is not live;
        	// live always hides them.
        	views.setViewVisibility(R.id.widgetThirtyBack, settings.showThirtyBack && !mIsLive ? View.VISIBLE : View.GONE);

        	int playResId = 0;
    		// Playing shows a stop icon, with a separate drawable for live; any other state shows
    		// play.
    		if(PlaybackService.isPlaying()) playResId = mIsLive ? R.drawable.stop_widget_live : R.drawable.stop_widget;
    		else playResId = R.drawable.play_widget;
        	views.setImageViewResource(R.id.widgetPlayPause, playResId);
        	if(mIsLoading) {
            	views.setViewVisibility(R.id.widgetPlayPause, View.GONE);
            	views.setViewVisibility(R.id.widgetLoading, View.VISIBLE);
        	} else {
            	views.setViewVisibility(R.id.widgetPlayPause, View.VISIBLE);
            	views.setViewVisibility(R.id.widgetLoading, View.GONE);
        	}

        	views.setViewVisibility(R.id.widgetThirtyForward, settings.showThirtyForward && !mIsLive ? View.VISIBLE : View.GONE);
        	views.setViewVisibility(R.id.widgetSkipNext, settings.showSkipNext && !mIsLive ? View.VISIBLE : View.GONE);

        	views.setProgressBar(R.id.widgetProgress, 100, mPercent, false);
    		// Example: percent 42 shows the bar at 42 of 100, while 100 or more leaves it
    		// invisible but still taking space.
    		views.setViewVisibility(R.id.widgetProgress, mPercent < 100 ? View.VISIBLE : View.INVISIBLE);

    		// The per-widget request code keeps each widget's tap target separate, and
    		// addParentStack puts PlayerActivity's declared parent beneath it in the back stack.
    		PendingIntent resultPendingIntent = TaskStackBuilder.create(context).addParentStack(PlayerActivity.class).addNextIntent(resultIntent).getPendingIntent(appWidgetId, PendingIntent.FLAG_CANCEL_CURRENT);
    		views.setOnClickPendingIntent(R.id.widgetBackGround, resultPendingIntent);

    		// The control broadcasts all use request code 199 and flags 0; their different actions
    		// keep them distinct PendingIntents, and an existing one with the same action is
    		// reused.
    		PendingIntent intentThirtyBack = PendingIntent.getBroadcast(context, 199, new Intent("THIRTY_BACK").putExtra("fromWidget", true), 0);
    		views.setOnClickPendingIntent(R.id.widgetThirtyBack, intentThirtyBack);

    		PendingIntent intentThirtyForward = PendingIntent.getBroadcast(context, 199, new Intent("THIRTY_FORWARD").putExtra("fromWidget", true), 0);
    		views.setOnClickPendingIntent(R.id.widgetThirtyForward, intentThirtyForward);

    		PendingIntent intentPlayPause = PendingIntent.getBroadcast(context, 199, new Intent("PLAY_PAUSE_TOGGLE").putExtra("fromWidget", true), 0);
    		views.setOnClickPendingIntent(R.id.widgetPlayPause, intentPlayPause);

    		PendingIntent intentSkipNext = PendingIntent.getBroadcast(context, 199, new Intent("SKIP").putExtra("fromWidget", true), 0);
    		views.setOnClickPendingIntent(R.id.widgetSkipNext, intentSkipNext);

    		sWidgetManager.updateAppWidget(appWidgetId, views);
    	}
    }

    /**
     * Static, so every receiver instance schedules and removes this same Runnable object.
     */
    private static final Runnable sUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if(AppConfig.DEBUG) StitcherLogger.d(TAG, "UpdateRunnable: REQUESTING NOW PLAYING INFO");
			StitcherApp.broadcast(new Intent("GET_NOW_PLAYING_INFO"));
		}
	};

    /**
     * Needs sUpdateHandler, so it may run only after kickstart has built it; true hands
     * sUpdateRunnable to the handler with UPDATE_DELAY, false removes any pending run.
     */
    private static void setUpdateNeeded(boolean isNeeded) {
		if(isNeeded) sUpdateHandler.a(sUpdateRunnable, UPDATE_DELAY);
		else sUpdateHandler.removeCallbacks(sUpdateRunnable);
    }

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		if(AppConfig.DEBUG) StitcherLogger.d(TAG, "onAppWidgetOptionsChanged()");
	    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	    if(kickstart(context)) setUpdateNeeded(true);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if(AppConfig.DEBUG) StitcherLogger.d(TAG, "onDeleted()");
		super.onDeleted(context, appWidgetIds);
	    // Removal also schedules a refresh for the widgets that remain.
	    if(kickstart(context)) setUpdateNeeded(true);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if(AppConfig.DEBUG) StitcherLogger.e(TAG, "error retrieving album art for url = " + mAlbumArtUrl, error);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
	        // super dispatches the standard widget actions to onUpdate, onDeleted and
	        // onAppWidgetOptionsChanged before the custom handling below.
	        super.onReceive(context, intent);
	        if(!kickstart(context)) return;

			String action = intent == null ? null : intent.getAction();
	        if(action == null) return;
	        String widgetAction = intent.getStringExtra("widgetAction");

			if(AppConfig.VERBOSE) StitcherLogger.d(TAG, "onReceive(): action = " + action + " : widgetAction = " + widgetAction + " : extras = " + UrlUtils.bundleToString(intent));
			// Every widget of this provider is redrawn, not only those named in the intent.
			int[] appWidgetIds = sWidgetManager.getAppWidgetIds(sWidgetComponent);

			switch(action) {
			case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
				// onUpdate, reached through super, also schedules a refresh for this action.
				setUpdateNeeded(true);
				break;
			case "WIDGET_HAS_NEW_DATA":
				Serializable playbackStatus = intent.getSerializableExtra("playbackStatus");
				// Only a PlaybackStatus2 other than NO_FEED_LOADED draws the player; a missing,
				// foreign or NO_FEED_LOADED status falls back to the splash view.
				if(playbackStatus instanceof PlaybackService.PlaybackStatus2 && !PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(playbackStatus)) {
					mIsLoading = PlaybackService.PlaybackStatus2.LOADING.equals(playbackStatus);
					setUpViews(context, intent, appWidgetIds);
				} else {
					setUpSplashView(context, appWidgetIds);
				}
				break;
			default:
				setUpSplashView(context, appWidgetIds);
				break;
			}
		}catch(Exception e){
			// Any exception is logged and not rethrown, so one bad broadcast leaves later ones
			// unaffected.
			StitcherLogger.e(TAG, e);
		}
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer response, boolean isCache) {
		// Responses for a URL other than mAlbumArtUrl are stale and dropped. For a new URL, a
		// cache miss first arrives with isCache true and a null bitmap, setting mAlbumArtRequested
		// and scheduling one refresh; the network result then arrives with isCache false and a
		// bitmap, scheduling a refresh that redraws with the art. A cache hit arrives with isCache
		// true and a bitmap that setUpViews already reads, so the pending refresh is removed.
		if(TextUtils.equals(mAlbumArtUrl, response.getRequestUrl())) {
			mAlbumArtBitmap = response.getBitmap();
			if(mAlbumArtBitmap == null) {
				if(isCache && !mAlbumArtRequested) {
					mAlbumArtRequested = true;
					setUpdateNeeded(true);
				}
				return;
			}
			setUpdateNeeded(!isCache);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if(AppConfig.DEBUG) StitcherLogger.d(TAG, "onUpdate()");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	    if(kickstart(context)) setUpdateNeeded(true);
	}

	/**
	 * Configuration screen for one widget: it loads that widget's WidgetSettings, lets checkboxes
	 * edit them in memory, and only onClick_OK saves them and confirms the widget.
	 */
	static public class WidgetActivity extends AppCompatActivity {
		private static final String TAG = WidgetActivity.class.getSimpleName();

		private WidgetSettings mSettings = null;

		public void onClick_Cancel(View v) {
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_Cancel()");

			setResult(RESULT_CANCELED);
			finish();
		}

		/**
		 * Each checkbox handler casts the clicked view, throwing ClassCastException if it is not a
		 * CheckBox, and changes only the in-memory settings.
		 */
		public void onClick_ConfigEpisodeTitle(View v) {
			CheckBox c = CheckBox.class.cast(v);
			mSettings.showEpisodeTitle = c.isChecked();
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_ConfigEpisodeTitle(): isEpisodeTitle = " + mSettings.showEpisodeTitle);
		}

		public void onClick_ConfigSkipNext(View v) {
			CheckBox c = CheckBox.class.cast(v);
			mSettings.showSkipNext = c.isChecked();
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_ConfigSkipNext(): isSkipNext = " + mSettings.showSkipNext);
		}

		public void onClick_ConfigSolidBackground(View v) {
			CheckBox c = CheckBox.class.cast(v);
			mSettings.solidBackground = c.isChecked();
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_ConfigSolidBackground(): isSolidBackground = " + mSettings.solidBackground);
		}


		public void onClick_ConfigThirtyBack(View v) {
			CheckBox c = CheckBox.class.cast(v);
			mSettings.showThirtyBack = c.isChecked();
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_ConfigThirtyBack(): isThirtyBack = " + mSettings.showThirtyBack);
		}

		public void onClick_ConfigThirtyForward(View v) {
			CheckBox c = CheckBox.class.cast(v);
			mSettings.showThirtyForward = c.isChecked();
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_ConfigThirtyForward(): isThirtyForward = " + mSettings.showThirtyForward);
		}

		public void onClick_OK(View v) {
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onClick_OK()");

			mSettings.save();

			// The widget id is echoed back with RESULT_OK so the widget host keeps the new widget.
			Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mSettings.widgetId);
			setResult(RESULT_OK, resultValue);
			// Cleared before kickstart below; otherwise kickstart would return false and no
			// refresh would be scheduled.
			sIsConfiguringWidget = false;
			finish();

		    if(kickstart(getApplicationContext())) setUpdateNeeded(true);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			if(AppConfig.DEBUG) StitcherLogger.e(TAG, "onCreate(): savedInstanceState = " + savedInstanceState);
			super.onCreate(savedInstanceState);
			
			// Defaults to cancelled, so backing out or finishing early does not add the widget.
			setResult(RESULT_CANCELED);

			Intent intent = getIntent();
			if(intent != null) {
				Bundle extras = intent.getExtras();
				if(extras != null) {
					// A missing id reads as 0, and settings are fetched for whatever id results.
					mSettings = PlaylistStore.getInstance().getWidgetSettings(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

					ActionBar actionBar = getSupportActionBar();
					actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
					actionBar.setLogo(R.drawable.icon);
					actionBar.setTitle("Stitcher Widget Options");

					setContentView(R.layout.widget_config);

					(CheckBox.class.cast(findViewById(R.id.isEpisodeTitle))).setChecked(mSettings.showEpisodeTitle);
					(CheckBox.class.cast(findViewById(R.id.isThirtyBack))).setChecked(mSettings.showThirtyBack);
					(CheckBox.class.cast(findViewById(R.id.isThirtyForward))).setChecked(mSettings.showThirtyForward);
					(CheckBox.class.cast(findViewById(R.id.isSkipNext))).setChecked(mSettings.showSkipNext);
					(CheckBox.class.cast(findViewById(R.id.isSolidBackground))).setChecked(mSettings.solidBackground);

					sIsConfiguringWidget = true;
					return;
				}
			}
			// Without extras there is no widget to configure, so the screen closes straight away.
			sIsConfiguringWidget = false;
			finish();
		}

		@Override
		protected void onStop() {
			super.onStop();
			// Leaving the screen by any route clears the flag, so widget broadcasts are handled
			// again.
			sIsConfiguringWidget = false;
		}
	}
}
