/*
 * Renders the car-mode player screen from state held by the host activity: its playbackStatus, its
 * loading flag and the extras of its statusIntent. refreshViews runs the three update methods,
 * which split the screen into track metadata, transport buttons and the progress row, and onResume
 * calls it so the screen is current whenever it returns to the foreground. onAttach stores the
 * host activity and onDetach clears it, and each update method returns early unless the fragment
 * is added. Widgets are bound in onCreateView and the session stores and image loader are fetched
 * in onCreate, so both must have run before an update touches them.
 */
package com.pelvarel.automotive;

import com.pelvarel.app.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.cr;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.ColorPalette;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SaveInstanceState;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;
import com.pelvarel.ux.StitcherTextView;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AutomotivePlayerFragment extends Fragment {

    private static final String TAG = AutomotivePlayerFragment.class.getSimpleName();

    // Activity
    AutomotiveActivityCarMode     carModeActivity;

    protected View                rootView;
    
    // UI widgets
    protected RelativeLayout      backgroundLayout;
    protected ProgressBar         loadingBar;
    protected StitcherTextView    statusTextView;
    
    protected NetworkImageView    albumArtView;
    protected ImageView           premiumIconView;
    protected StitcherTextView      feedNameView;
    protected StitcherTextView      titleView;
    protected ImageButton         favoriteButton;
    
    protected ImageButton         rewindButton;
    protected ImageButton         playPauseButton;
    protected ImageButton         forwardButton;
    protected ImageButton         nextButton;

    protected ProgressBar         progressBar;
    protected StitcherTextView      elapsedTimeView;
    protected StitcherTextView      remainingTimeView;
    
    // Managers
    
    protected ImageLoader         imageLoader;
    
    /**
     * Looked up by feed id in updateMetadata to decide whether the favorite button shows as
     * activated.
     */
    protected PlaylistStore    appSession;
    /**
     * Its c() result, when true, keeps the favorite button disabled even for non-ad content.
     */
    protected cr      userSession;
    
  	public AutomotivePlayerFragment() { super(); }

  	/**
  	 * Metadata, controls and progress read the same activity state independently, so calling all
  	 * three keeps the whole screen consistent after any status change.
  	 */
  	public void refreshViews() {
  		updateMetadata();
    	updateControls();
    	updateProgress(); 
  	}
  	
  	public void updateMetadata() {
  	    
  	    // Returning early avoids touching resources and the activity reference while the fragment
  	    // is not attached, when carModeActivity may be null.
  	    if (!isAdded()) {
  	        return;
  	    }
  	    
  	    // The idle layout is used both when no feed is loaded and while loading; the loading flag
  	    // only decides whether the spinner shows and which status string is displayed.
  	    if (PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(carModeActivity.playbackStatus) || carModeActivity.loading) {		    // nothing loaded or still loading
  	        
  	        backgroundLayout.setBackgroundColor(carModeActivity.getResources().getColor(R.color.car_background_idle));
  	        
    		loadingBar.setVisibility(carModeActivity.loading ? View.VISIBLE : View.INVISIBLE);
    		statusTextView.setVisibility(View.VISIBLE);
    		statusTextView.setText(carModeActivity.getResources().getString(carModeActivity.loading ? R.string.car_loading : R.string.car_nothing_playing));

    		albumArtView.setVisibility(View.INVISIBLE);
    		// Clearing the default resource and passing a null URL leaves no stale artwork from
    		// the previous episode behind the hidden view.
    		albumArtView.setDefaultImageResId(0);
    		albumArtView.setImageUrl((String)null, imageLoader);

    		premiumIconView.setVisibility(View.INVISIBLE);
    		feedNameView.setVisibility(View.INVISIBLE);
    		feedNameView.setText((String)null);
    		titleView.setVisibility(View.INVISIBLE);
    		titleView.setText((String)null);

    		// On Honeycomb and later the button's activated state drives its look; older versions
    		// get an explicit disabled drawable instead.
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		    favoriteButton.setActivated(false);
    		} else {
    		    favoriteButton.setImageDrawable(carModeActivity.getResources().getDrawable(R.drawable.car_favorite_disabled));
    		}
    		favoriteButton.setEnabled(false);
    		favoriteButton.setVisibility(View.INVISIBLE);
    	} 
    	else {	// If loaded and paused or loaded and playing
    		
            backgroundLayout.setBackgroundColor(carModeActivity.getResources().getColor(R.color.car_background));

    		loadingBar.setVisibility(View.INVISIBLE);
    		statusTextView.setVisibility(View.INVISIBLE);
    		statusTextView.setText((String)null);

    		// Ads replace the artwork with a fixed drawable, hide the premium icon, blank the feed
    		// name and disable favoriting, so this flag is read once and reused below.
    		boolean isAd = carModeActivity.statusIntent.getBooleanExtra("isAd", false);
    		if (isAd) {
    		    albumArtView.setDefaultImageResId(R.drawable.car_ad_art);
    		    albumArtView.setImageUrl((String)null, imageLoader);
    		} else {
    		    albumArtView.setDefaultImageResId(R.drawable.album_art_default);
    		    albumArtView.setImageUrl(carModeActivity.statusIntent.getStringExtra("albumArt"), imageLoader);
    		}
    		albumArtView.setVisibility(View.VISIBLE);
    		
    		// The premium icon is GONE rather than INVISIBLE, so it takes no layout space when
    		// absent.
    		premiumIconView.setVisibility(!isAd && carModeActivity.statusIntent.getBooleanExtra("premium", false) ? View.VISIBLE : View.GONE);

    		feedNameView.setText(isAd ? "" : UrlUtils.fromHtmlString(carModeActivity.statusIntent.getStringExtra("feedName")));
    		feedNameView.setVisibility(View.VISIBLE);
    		titleView.setText(isAd ? "Advertisement" : UrlUtils.fromHtmlString(carModeActivity.statusIntent.getStringExtra("title")));
    		titleView.setVisibility(View.VISIBLE);

    		// A missing feedId extra defaults to 0; if the store has no podcast for that id the
    		// null check below treats it as not expanded.
    		final long feedId = carModeActivity.statusIntent.getLongExtra("feedId", 0);
    		Podcast currentPodcast = appSession.getPodcast(feedId);
    		boolean podcastIsExpanded = currentPodcast != null && currentPodcast.isExpanded();
			
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		    favoriteButton.setActivated(podcastIsExpanded);
    		} else {
    		    favoriteButton.setImageDrawable(carModeActivity.getResources().getDrawable(podcastIsExpanded ? R.drawable.car_favorite_on : R.drawable.car_favorite_off));
    		}
    		// Favoriting is allowed only for non-ad content and only when userSession.c() returns
    		// false.
    		favoriteButton.setEnabled(!isAd && !userSession.c());
    		favoriteButton.setVisibility(View.VISIBLE);
    	} 
  	}
  	
  	/**
  	 * Chooses which transport buttons are enabled from the playback status and the isAd and live
  	 * extras, then sets visibility for all four buttons on every path.
  	 */
  	public void updateControls() {
  	    
  	    if (!isAdded()) {
  	        return;
  	    }
  		
  		boolean isAd = carModeActivity.statusIntent.getBooleanExtra("isAd", false);
  		boolean isLive = carModeActivity.statusIntent.getBooleanExtra("live", false);
  		
  		// The loading flag overrides PLAYING and PAUSED, so a track still loading falls through to
  		// the disabled branch.
  		if (PlaybackService.PlaybackStatus2.PLAYING.equals(carModeActivity.playbackStatus) && !carModeActivity.loading) {     // playing

  			rewindButton.setEnabled(!isAd);
  			playPauseButton.setEnabled(true);
  			// Live streams show a stop icon instead of pause, since there is no position to resume
  			// from.
  			playPauseButton.setImageResource(isLive ? R.drawable.car_stop : R.drawable.car_pause);
  			forwardButton.setEnabled(!isAd);
  			nextButton.setEnabled(true);
  		}
  		else if (PlaybackService.PlaybackStatus2.PAUSED.equals(carModeActivity.playbackStatus) && !carModeActivity.loading) { // paused

  		    rewindButton.setEnabled(!isAd);
  			playPauseButton.setEnabled(true);
  			playPauseButton.setImageResource(R.drawable.car_play);
  			forwardButton.setEnabled(!isAd);
  			nextButton.setEnabled(true);
  		}
  		else {	// nothing loaded or still loading
  		    // While loading or idle, play/pause and seeking are disabled, but next stays enabled
  		    // as long as some feed is loaded, so the user can skip a track that is still loading.
  		    rewindButton.setEnabled(false);
  			playPauseButton.setEnabled(false);
  			playPauseButton.setImageResource(R.drawable.car_play);
  			forwardButton.setEnabled(false);
  			nextButton.setEnabled(!PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(carModeActivity.playbackStatus));
  		}
  		
  		// Rewind and forward stay hidden for live streams whatever the playback status, while
  		// play/pause and next are always visible.
  		rewindButton.setVisibility(isLive ? View.INVISIBLE : View.VISIBLE);
  		playPauseButton.setVisibility(View.VISIBLE);
  		forwardButton.setVisibility(isLive ? View.INVISIBLE : View.VISIBLE);
  		nextButton.setVisibility(View.VISIBLE);
  	}

    /**
     * Fills the progress bar and the two time labels; positions are scaled to a 0 to 10000
     * progress range.
     */
    public void updateProgress() {

        if (!isAdded()) {
            return;
        }
        
        // Resetting drawable, progress and text here keeps an earlier episode's position from
        // flashing when the views are shown again.
        if (PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(carModeActivity.playbackStatus) || carModeActivity.loading) {
            progressBar.setVisibility(View.INVISIBLE);
            elapsedTimeView.setVisibility(View.INVISIBLE);
            remainingTimeView.setVisibility(View.INVISIBLE);
            progressBar.setProgressDrawable(carModeActivity.getResources().getDrawable(R.drawable.car_progress));
            progressBar.setSecondaryProgress(0);
            progressBar.setProgress(0);
            elapsedTimeView.setText("");
            remainingTimeView.setText("");
        } else {
            // Live streams have no duration, so the bar is drawn full and the right-hand label
            // shows the bitrate instead of remaining time.
            if (carModeActivity.statusIntent.getBooleanExtra("live", false)) {
                int bitrate = carModeActivity.statusIntent.getIntExtra("bitrate", 0);
                progressBar.setProgressDrawable(carModeActivity.getResources().getDrawable(R.drawable.car_progress));
                progressBar.setSecondaryProgress(0);
                progressBar.setProgress(10000);
                elapsedTimeView.setText(carModeActivity.getResources().getString(R.string.car_live));
                elapsedTimeView.setTextColor(carModeActivity.getResources().getColor(R.color.car_time_text));
                remainingTimeView.setText(bitrate + "kbps");
                remainingTimeView.setTextColor(carModeActivity.getResources().getColor(R.color.car_time_text));
                progressBar.setVisibility(View.VISIBLE);
                elapsedTimeView.setVisibility(View.VISIBLE);
                // With no bitrate extra the value is 0 and the label is hidden rather than showing
                // "0kbps".
                remainingTimeView.setVisibility(bitrate > 0 ? View.VISIBLE : View.INVISIBLE);
            } else {
                boolean isPremium = carModeActivity.statusIntent.getBooleanExtra("cached", false);
                // Negative offset or duration extras are clamped to 0 so the progress and time
                // math below never sees negatives.
                int offset = Math.max(0, carModeActivity.statusIntent.getIntExtra("offset", 0));
                int duration = Math.max(0, carModeActivity.statusIntent.getIntExtra("duration", 0));
                int percentDownloaded = carModeActivity.statusIntent.getIntExtra("percent", 0);
                
                progressBar.setProgressDrawable(carModeActivity.getResources().getDrawable(isPremium ? R.drawable.car_progress_cached : R.drawable.car_progress));
                // The download percentage is scaled by 100 onto the same range as progress; for
                // example 40 percent becomes a secondary progress of 4000.
                progressBar.setSecondaryProgress(percentDownloaded <= 0 ? 0 : percentDownloaded * 100);
                // For example offset 90 and duration 360 give 90/360 = 0.25, times 10000 = 2500; a
                // zero duration gives 0 instead of dividing by zero.
                progressBar.setProgress(duration == 0 ? 0 : (int)(((float)offset/duration)*10000.0));
                elapsedTimeView.setText(ColorPalette.formatTime(offset));
                // Remaining time is clamped at 0, so an offset past the duration shows zero
                // instead of a negative time.
                remainingTimeView.setText(ColorPalette.formatTime(Math.max(0, (duration - offset))));
                elapsedTimeView.setTextColor(carModeActivity.getResources().getColor(isPremium ? R.color.car_time_text_cached : R.color.car_time_text));
                // Remaining text takes a different color while any download percentage is
                // reported, and elapsed text takes another when the cached extra is true.
                remainingTimeView.setTextColor(carModeActivity.getResources().getColor(percentDownloaded > 0 ? R.color.car_remaining_text_downloading : R.color.car_remaining_text));
                progressBar.setVisibility(View.VISIBLE);
                elapsedTimeView.setVisibility(View.VISIBLE);
                remainingTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onActivityCreated( savedInstanceState = " + savedInstanceState + " )"); }
        
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onAttach()"); }
        
        // Attaching to any other host fails fast with a RuntimeException, before super.onAttach
        // and before carModeActivity is set.
        if (getActivity() instanceof AutomotiveHost) {
            super.onAttach(context);
            carModeActivity = AutomotiveActivityCarMode.class.cast(getActivity());
            
        } else {
            throw new RuntimeException("The container activity does not implement the Atmos Interface.");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onCreate( savedInstanceState = " + savedInstanceState + " )"); }
        
    	// Restores the saved fields from the bundle onto this instance before super.onCreate runs,
    	// which onSaveInstanceState writes back with the same class key.
    	SaveInstanceState.Fields.restore(AutomotivePlayerFragment.class,this, savedInstanceState);
    	
    	super.onCreate(savedInstanceState);
    	
    	// These session stores and the image loader are needed by updateMetadata, so they must
    	// exist before the first refresh in onResume.
    	userSession = cr.a();
        appSession = PlaylistStore.getInstance();
        imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onCreateView( savedInstanceState = " + savedInstanceState + " )"); }
        
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.automotive_player_fragment, container, false);

        backgroundLayout = RelativeLayout.class.cast(rootView.findViewById(R.id.backgroundLayout));
        loadingBar = ProgressBar.class.cast(rootView.findViewById(R.id.loadingBar));
        statusTextView = StitcherTextView.class.cast(rootView.findViewById(R.id.statusTextView));
        
        albumArtView = NetworkImageView.class.cast(rootView.findViewById(R.id.albumArtView));
        premiumIconView = ImageView.class.cast(rootView.findViewById(R.id.premiumLabelView));
        titleView = StitcherTextView.class.cast(rootView.findViewById(R.id.titleView));
        feedNameView = StitcherTextView.class.cast(rootView.findViewById(R.id.feedNameView));
        favoriteButton = ImageButton.class.cast(rootView.findViewById(R.id.favoriteButton));
        
        rewindButton = ImageButton.class.cast(rootView.findViewById(R.id.rewindButton));
        playPauseButton = ImageButton.class.cast(rootView.findViewById(R.id.playPauseButton));
        forwardButton = ImageButton.class.cast(rootView.findViewById(R.id.forwardButton));
        nextButton = ImageButton.class.cast(rootView.findViewById(R.id.nextButton));

        progressBar = ProgressBar.class.cast(rootView.findViewById(R.id.progressBar));
        elapsedTimeView = StitcherTextView.class.cast(rootView.findViewById(R.id.elapsedTimeView));
        remainingTimeView = StitcherTextView.class.cast(rootView.findViewById(R.id.remainingTimeView));

        return rootView;
    }
    
    @Override
    public void onDetach() {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onDetach()"); }
        
        super.onDetach();
        // Cleared after super.onDetach so no activity reference outlives attachment; the isAdded
        // guards keep the update methods from using it afterwards.
        carModeActivity = null;
    }
    
    @Override
    public void onResume() {
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "onResume()"); }
        
        super.onResume();
        // Refreshing on every resume picks up any status that changed while the fragment was
        // paused.
        refreshViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before super so the fields are written under the same class key that onCreate
        // restores from.
        SaveInstanceState.Fields.save(AutomotivePlayerFragment.class,this, outState);
    	
        super.onSaveInstanceState(outState);
    }
}
