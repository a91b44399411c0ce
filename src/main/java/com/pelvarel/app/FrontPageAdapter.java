/*
 * Binds a list of podcast episodes to expandable rows and animates each row between two layouts.
 * getView reuses or inflates a row, keeps its views in a ViewHolder tagged on the row, fills in
 * the text and images, and binds click handlers. A tap on the row or on a button runs
 * ViewHolder.onTap, which fades the button overlay and uses the holder's state to pick one of two
 * animation builders. One builder hides the action buttons and ends in STATE_CLOSED; the other
 * shows them and ends in STATE_OPEN. Button clicks act only while the row is in STATE_OPEN, and
 * they report back through the ItemActionListener or through static service and utility calls.
 */
package com.pelvarel.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ActionUtils;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.FeedBanManager;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.UrlUtils;
import com.pelvarel.ux.FrontPageFadeInNetworkImageView;

import java.util.List;

public class FrontPageAdapter extends ArrayAdapter<Episode> {

	private static final String TAG = FrontPageAdapter.class.getSimpleName();
	
	/**
	 * Letter spacing for the source line, read from a dimen resource; stays 0 (no extra spacing)
	 * if the resource cannot be read.
	 */
	private float textScaleFactor = 0.0f;
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ItemActionListener callbacks;
	private Resources resources;
	private Activity activity;
	/**
	 * True only when the subscription state read in the constructor equals ACTIVE; when false,
	 * rows with a valid feed are shown as flagged in getView.
	 */
	private boolean subscriptionActive = false;
	/**
	 * Static, so every adapter instance shares it and the most recently built adapter decides it;
	 * it picks between the fade-only animation path and the sliding path throughout ViewHolder.
	 */
	private static boolean compactMode;
	
	
	/**
	 * Reads once the values that stay fixed for the adapter's lifetime: the compact flag, the
	 * letter-spacing factor and the subscription state; rows built later depend on them.
	 */
	public FrontPageAdapter(Activity activity, ItemActionListener callbacks, List<Episode> episodes) {
		super(activity, R.layout.list_item, episodes);
		this.callbacks = callbacks;
		this.activity = activity;
		this.resources = activity.getResources();
		this.inflater = LayoutInflater.from(activity);
		this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
		// Volley's ImageLoader holds back image responses that arrive within this many
		// milliseconds and delivers them together, so rows update in batches.
		this.imageLoader.setBatchedResponseDelay(123);
		
		FrontPageAdapter.compactMode = cr.a().ae();
		
		// Any failure, such as a missing resource or a value that is not a float, falls back to 0
		// rather than stopping construction.
		try {
			TypedValue floatVal = new TypedValue();
			this.resources.getValue(R.dimen.sz_letter_space_factor, floatVal, true);
			this.textScaleFactor = floatVal.getFloat();
		} catch (Exception ex) {
			this.textScaleFactor = 0.0f;
		}
		
		SortOptions.SubscriptionState subscriptions = cu.a().u(); 
		this.subscriptionActive = SortOptions.SubscriptionState.ACTIVE.equals(subscriptions);
	}
	
	/**
	 * Passes the episode id and its list position to the listener; the listener decides how
	 * playback starts.
	 */
	private void playAt(int position) {
		Episode action = getItem(position);
		this.callbacks.onPlayEpisode(action.getId(), position);
	}
	
	/**
	 * Only the position is passed; any change to the list is up to the listener.
	 */
	private void removeAt(int position) {
		this.callbacks.onRemove(position);
	}
	
	/**
	 * Sets the same icon on both play buttons, and the icon depends only on whether a local file
	 * exists; the heard status is ignored, unlike in updateIcons.
	 */
	private void updateButtons(ViewHolder holder) {
		if (holder == null) {
			return;
		}
		
		Episode ep = getItem(holder.position);
		boolean hasFile = ep.hasLocalFile();

		if (hasFile) {	
			holder.primaryButton.setImageResource(R.drawable.play);
			holder.secondaryButton.setImageResource(R.drawable.play);
		} else {
			holder.primaryButton.setImageResource(R.drawable.resume);
			holder.secondaryButton.setImageResource(R.drawable.resume);
		}
	}
	
	/**
	 * Reports the episode id and its raw title to the listener.
	 */
	private void openItem(int position) {
		Episode ep = getItem(position);
		this.callbacks.onOpenEpisode(ep.getId(), ep.getTitle());
	}
	
	/**
	 * Refreshes the download icon, then the two play icons: the episode that is playing right now
	 * shows play or resume by its local file, and any other episode shows an icon picked by its
	 * heard status.
	 */
	private void updateIcons(ViewHolder holder) {
		if (holder == null) {
			return;
		}
		Episode ep = getItem(holder.position);
		
		// Only the download button is null-checked here; the play buttons are assumed present in
		// the layout.
		if (holder.downloadButton != null) {
			holder.downloadButton.setImageResource(ActionUtils.isDownloaded(ep) ? R.drawable.download_on : R.drawable.download_off);
		}
		boolean hasFile = ep.hasLocalFile();
		
		// The playing episode returns early, so the heard-status icons below never replace its
		// play or resume icon.
		if (PlaybackService.isPlaying() && PlaybackService.getCurrentEpisode().getId() == ep.getId()) {
			if (hasFile) {	
				holder.primaryButton.setImageResource(R.drawable.play);
				holder.secondaryButton.setImageResource(R.drawable.play);
			} else {
				holder.primaryButton.setImageResource(R.drawable.resume);
				holder.secondaryButton.setImageResource(R.drawable.resume);
			}
			return;
		}		

		// Heard status 0, 1 and 2 map to the play, resume and preview icon sets, each in an on
		// variant when a local file exists and an off variant otherwise; any other value leaves
		// both icons as they were.
		if (ep.getHeardStatus() == 0) {
			holder.primaryButton.setImageResource(hasFile ? R.drawable.play_on : R.drawable.play_off);
			holder.secondaryButton.setImageResource(hasFile ? R.drawable.play_on : R.drawable.play_off);
		} else if (ep.getHeardStatus() == 1) {
			holder.primaryButton.setImageResource(hasFile ? R.drawable.resume_on : R.drawable.resume_off);
			holder.secondaryButton.setImageResource(hasFile ? R.drawable.resume_on : R.drawable.resume_off);
		} else if (ep.getHeardStatus() == 2) {
			holder.primaryButton.setImageResource(hasFile ? R.drawable.preview_on : R.drawable.preview_off);
			holder.secondaryButton.setImageResource(hasFile ? R.drawable.preview_on : R.drawable.preview_off);
		}
	}

	/**
	 * Holds one row's views together with its animation state; non-static, so it reads the
	 * adapter's resources and compactMode. Animators it owns are kept in fadeAnimator and
	 * setAnimator, and a new animation starts only while both are null.
	 */
	public class ViewHolder {
		public Activity context;
		public ImageButton playButton,
											 queueButton,
											 downloadButton,
											 moreButton,
											 primaryButton,
											 secondaryButton;
		public TextView titleView,
										subtitleView,
										durationView,
										authorView,
										dateView,
										descriptionView;
		public FrontPageFadeInNetworkImageView thumbnailView;
		public ImageView iconView;
		public ImageView badge;
		public LinearLayout container,
												bottomBar;
		public RelativeLayout contentLayout;
		public View shadowView;
		public View dimView;
		private View overlay;
		public NetworkImageView networkThumbnail;
		/**
		 * Rebound on each getView call, so click handlers read the row's current episode rather
		 * than the one it first showed.
		 */
		public int position;
		/**
		 * altVisible true means the secondary button is the visible one (alpha 1) and the primary
		 * is hidden; showPrimaryButtons sets it true and showSecondaryButtons sets it false.
		 */
		public boolean animated,
								 altVisible = true;
		
		/**
		 * -1 marks "not yet measured"; measureOffset stores a value here only once it is above 1.
		 */
		private float  cachedOffset = -1.0f;
		/**
		 * Set while the auto-hide overlay fade is scheduled, so that a tap cancels it before
		 * building a new animation.
		 */
		private boolean pendingHide = false;
		/**
		 * Animators in flight for this row; they are nulled by their own listeners or by
		 * clearAnimators, and that is what lets onTap start again.
		 */
		private ObjectAnimator fadeAnimator = null;
		private AnimatorSet setAnimator = null;
		/**
		 * Set by the first auto-hide animator's cancel callback so that the end callback, which
		 * Android also calls after a cancel, skips the second fade stage.
		 */
		private boolean cancelled = false;
		
		/**
		 * Closed and open are resting states; the two moving states exist only while the sliding
		 * AnimatorSet runs, and chooseAnimation returns null for them.
		 */
		private static final int STATE_CLOSED = 0,
						   					 STATE_MOVING_DOWN = 1,
						   					 STATE_OPEN = 2,
						   					 STATE_MOVING_UP = 3,
						   					 STATE_UNKNOWN = -1;
		
		/**
		 * Starts as unknown, which chooseAnimation treats like closed, so the first tap on a fresh
		 * row runs buildCollapseAnimation.
		 */
		private int state = STATE_UNKNOWN;

		
		public ViewHolder() {
			this.animated = false;
		}
		
		/**
		 * Cancelling fires the animators' cancel listeners, which may also clear fields;
		 * clearAnimators afterwards makes sure both references and pendingHide end up reset in any
		 * case.
		 */
		private void cancelAnimations() {
			if (this.fadeAnimator != null) {
				this.fadeAnimator.cancel();
			}
			if (this.setAnimator != null) {
				this.setAnimator.cancel();
			}
			clearAnimators();
		}
		
		/**
		 * Only drops references and the pending flag; it does not stop anything that is still
		 * running.
		 */
		private void clearAnimators() {
			this.fadeAnimator = null;
			this.setAnimator = null;
			this.pendingHide = false;
		}
		
		/**
		 * Cross-fades over 300 ms: the secondary button fades out in 150 ms, then the primary
		 * fades in over the next 150 ms.
		 */
		private void showSecondaryButtons() {
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this.secondaryButton, "alpha", this.secondaryButton.getAlpha(), 0.0f);
			fadeOut.setDuration(150);
			fadeOut.start();
			
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this.primaryButton, "alpha", this.primaryButton.getAlpha(), 1.0f);
			fadeIn.setDuration(150);
			fadeIn.setStartDelay(150);
			fadeIn.start();
			this.altVisible = false;
		}
		
		/**
		 * Zero-duration animators switch the alphas at once (secondary to 1, primary to 0), and
		 * starting from the current alpha also overrides any fade still running.
		 */
		private void showPrimaryButtons() {
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this.secondaryButton, "alpha", this.secondaryButton.getAlpha(), 1.0f);
			fadeOut.setDuration(0);
			fadeOut.start();
			
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this.primaryButton, "alpha", this.primaryButton.getAlpha(), 0.0f);
			fadeIn.setDuration(0);
			fadeIn.setStartDelay(0);
			fadeIn.start();
			this.altVisible = true;			
		}
		
		/**
		 * Slides the primary button horizontally to the measured gap between the two buttons over
		 * 150 ms; if measurement fails, the target is -1 or 0.
		 */
		private void slideIn() {
			float offset = measureOffset();
			
			ObjectAnimator slide = ObjectAnimator.ofFloat(this.primaryButton, "translationX", this.primaryButton.getTranslationX(), offset);
			slide.setDuration(150);
			slide.setStartDelay(0);
			slide.start();		
		}
		
		/**
		 * Returns the primary button to its laid-out x position.
		 */
		private void slideOut() {
			ObjectAnimator slide = ObjectAnimator.ofFloat(this.primaryButton, "translationX", this.primaryButton.getTranslationX(), 0.0f);
			slide.setDuration(150);
			slide.setStartDelay(0);
			slide.start();
			
		}
		
		/**
		 * Gives the horizontal distance from the primary button to the secondary button on screen,
		 * divided by display density. Example: x positions 100 and 340 at density 2 give
		 * (340-100)/2 = 120, which is cached for later calls.
		 */
		public float measureOffset() {
			if (this.cachedOffset > 1.0f) return this.cachedOffset;
			
			int primary[] = new int[2];
			int secondary[] = new int[2];
			
			this.primaryButton.getLocationOnScreen(primary);
			this.secondaryButton.getLocationOnScreen(secondary);
			
			// An x of exactly 0 usually means the view has not been laid out yet; -1 is returned
			// and nothing is cached, so a later call measures again.
			if (primary[0] == 0 || secondary[0] == 0) {
				return -1.0f;
			}
			
			// Any other coordinate below 1 on either axis returns 0 without caching.
			if (primary[0] < 1 || primary[1] < 1 || secondary[0] < 1 || secondary[1] < 1) {
				return 0.0f;
			}
			
			// A result of 1 or less is returned but not cached, because the cache check at the top
			// needs a value above 1.
			this.cachedOffset = (secondary[0] - primary[0]) / FrontPageAdapter.this.resources.getDisplayMetrics().density;
			
			return this.cachedOffset;
		}
		
		/**
		 * Called on each bind: if the row is idle but left in STATE_OPEN, it runs the
		 * button-hiding builder with no interpolation so the row snaps back, then resets the
		 * primary button's scale at once.
		 */
		public void animateBounce(View view) {
			// The open-state reset runs only when no animation is tracked; getView cancels
			// animations first, so a recycled open row always takes this path.
			if (this.fadeAnimator == null && this.setAnimator == null && this.state == ViewHolder.STATE_OPEN) {
				final AnimatorSet set = this.buildExpandAnimation(view, this.context, false);
				if (null != set) {
					set.start();
				}
				
				// A 1 ms animator that forces the shadow alpha to 0 straight away.
				ObjectAnimator one = ObjectAnimator.ofFloat(this.shadowView, "alpha", 0.0f, 0.0f);
				if (null != one) {
					one.setDuration(1);
					one.start();
				}
				
			}
			// Runs on every call, even when the reset above was skipped, and clears any leftover
			// scale such as the 0.79 that buildCollapseAnimation leaves on the primary button.
			ObjectAnimator primaryX = ObjectAnimator.ofFloat(this.primaryButton, "scaleX", this.primaryButton.getScaleX(), 1.0f);
			ObjectAnimator primaryY = ObjectAnimator.ofFloat(this.primaryButton, "scaleY", this.primaryButton.getScaleY(), 1.0f);
			primaryX.setDuration(0);
			primaryY.setDuration(0);
	
			AnimatorSet bounceSet = new AnimatorSet();
			bounceSet.play(primaryY).with(primaryX);
			bounceSet.start();			
	}
		
	/**
	 * Toggles the row: it fades out the overlay and runs whichever builder chooseAnimation picks,
	 * but only when nothing else is animating.
	 */
	public void onTap(View view, Context context) {
		// A scheduled auto-hide must not stop a tap, so it is cancelled first; other animations in
		// flight make the tap do nothing.
		if (this.pendingHide) {
			this.cancelAnimations();
		}
		// fadeOutOverlay cancels again and then takes over fadeAnimator, so it must be called
		// here, after the idle check and before chooseAnimation.
		if (this.fadeAnimator == null && this.setAnimator == null) {
			ObjectAnimator fadeAnimation = this.fadeOutOverlay();
			AnimatorSet set = this.chooseAnimation(view, context, true);
			// In sliding mode the overlay fade joins the returned set and starts with it; in
			// compact mode the builder has already started its animators and returns null, so the
			// fade is started alone.
			if (set != null) {
				set.play(fadeAnimation);
				set.start();
			} else if (fadeAnimation != null) {
				fadeAnimation.start();
			}
		}
	}	
		
	/**
	 * Runs once per holder, guarded by animated: it plays the button-hiding animation and then
	 * sets button alphas to 0 at once, restacking views so the bottom bar ends up on top.
	 */
	public void animateReveal(View view, Context context, boolean interpolate) {
		if (this.animated == false) {
			this.animated = true;
			AnimatorSet set = this.buildExpandAnimation(view, context, interpolate);
			if (null != set) {
				set.start();
			}
			
			// Setting alpha directly right after starting the set lets these values apply now,
			// whatever the set's animators later do.
			this.playButton.setAlpha(0.0f);
			this.playButton.bringToFront();
			this.queueButton.setAlpha(0.0f);
			this.queueButton.bringToFront();
			this.downloadButton.setAlpha(0.0f);
			this.downloadButton.bringToFront();
			this.moreButton.setAlpha(0.0f);
			this.moreButton.bringToFront();
			this.primaryButton.bringToFront();
			this.bottomBar.bringToFront();
			if (!FrontPageAdapter.compactMode) {
				this.authorView.setAlpha(0.0f);
				this.dateView.setAlpha(0.0f);
			}
		
			if (this.dimView != null) {
				this.dimView.setAlpha(0.0f);
			}
		}
	}
	
	/**
	 * Open rows get the builder that hides the buttons, and closed or unknown rows get the one
	 * that shows them; rows in the middle of moving get null, so taps during the slide are
	 * ignored.
	 */
	public AnimatorSet chooseAnimation(View view, Context context, boolean interpolate) {
		if (this.state == ViewHolder.STATE_OPEN) {
			return this.buildExpandAnimation(view, context, interpolate);
		} else if (this.state == ViewHolder.STATE_CLOSED || this.state == ViewHolder.STATE_UNKNOWN) {
			return this.buildCollapseAnimation(view, context, interpolate);
		}
		
		return null;
	}
	
	/**
	 * Brings the overlay back and later fades it away, but only for a row that is neither open nor
	 * opening and that has an overlay.
	 */
	public void startAutoHide() {
		this.cancelAnimations();
		
		if (this.state != ViewHolder.STATE_MOVING_DOWN && this.state != ViewHolder.STATE_OPEN && this.overlay != null) {
			// fade the overlay in, then fade it back out after a pause
			ObjectAnimator fadeBack = ObjectAnimator.ofFloat(this.overlay, "alpha", this.overlay.getAlpha(), 1.0f);
			// Timeline: the fade-in starts after 1000 ms and finishes at 1500 ms; the fade-out is
			// set up in the end callback.
			fadeBack.setDuration(500);
			fadeBack.setStartDelay(1000);

			this.pendingHide = true;
			this.fadeAnimator = fadeBack;
			
			fadeBack.addListener(new Animator.AnimatorListener() {
				
				// Cancelling also triggers onAnimationEnd; the flag tells that callback not to
				// schedule the fade-out.
				public void onAnimationCancel(Animator arg0) {
					FrontPageAdapter.ViewHolder.this.cancelled = true;
					FrontPageAdapter.ViewHolder.this.clearAnimators();
				}
				
				public void onAnimationEnd(Animator arg0) {
					// The flag is cleared here so that the holder's next auto-hide is not skipped.
					if (FrontPageAdapter.ViewHolder.this.cancelled) {
						FrontPageAdapter.ViewHolder.this.cancelled = false;
					} else {
						// The second stage waits 4000 ms and then fades over 1000 ms, so the
						// overlay is gone about 6500 ms after startAutoHide; it is tracked in
						// fadeAnimator so a tap can cancel it.
						ObjectAnimator fadeOut = ObjectAnimator.ofFloat(FrontPageAdapter.ViewHolder.this.overlay, "alpha", FrontPageAdapter.ViewHolder.this.overlay.getAlpha(), 0.0f);
						fadeOut.setDuration(1000);
						fadeOut.setStartDelay(4000);
		
						FrontPageAdapter.ViewHolder.this.pendingHide = true;
						FrontPageAdapter.ViewHolder.this.fadeAnimator = fadeOut;
		
						fadeOut.addListener(new Animator.AnimatorListener() {
							public void onAnimationCancel(Animator arg0) {
								FrontPageAdapter.ViewHolder.this.clearAnimators();
							}
							public void onAnimationEnd(Animator arg0) {
								FrontPageAdapter.ViewHolder.this.clearAnimators();
							}
		
							public void onAnimationRepeat(Animator arg0) { }
							public void onAnimationStart(Animator arg0) { }
							
						});
						fadeOut.start();
					}
				}
		
				public void onAnimationRepeat(Animator arg0) { }
				public void onAnimationStart(Animator arg0) { }
				
			});		
			fadeBack.start();	
		}
		
	}
	
	/**
	 * Hides the action buttons, author, date, shadow and dim views and, in sliding mode, moves the
	 * content layout down onto the bottom bar. Compact mode starts the fades at once, sets
	 * STATE_CLOSED and returns null; sliding mode returns an unstarted set that sets STATE_CLOSED
	 * when it ends.
	 */
	public AnimatorSet buildExpandAnimation(View view, Context context, boolean interpolate) {
		
		// State and layout positions are read from the holder tagged on view, while the fades
		// target this holder's own views.
		final ViewHolder holder = (ViewHolder)view.getTag();
		if (null == holder) {
			return null;
		}
		
		// Compact mode swaps the two play buttons by alpha; sliding mode moves the primary button
		// sideways instead.
		if (FrontPageAdapter.compactMode) {
			this.showPrimaryButtons();			
		} else {
			this.slideIn();
		}
		
		int top = holder.contentLayout.getTop();
		
		// A 0 dp value converted to pixels, which is always 0, so the offset is simply the bottom
		// bar's top minus the content's top.
		float tx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, FrontPageAdapter.this.resources.getDisplayMetrics());
		
		// Example: bottom bar top 180 and content top 20 give offset 160.
		int offset = (int)(holder.bottomBar.getTop() - top - tx);
		
		float offy = holder.contentLayout.getTranslationY();
		
		ObjectAnimator moveDownStartAnimator = null,
									 moveDownFinishAnimator = null;
		
		// With interpolation the content accelerates to 10 px short of the target in 220 ms, then
		// overshoots and settles on the target in 170 ms; with offset 160 that means 150 first and
		// then 160.
		if (interpolate) {
			moveDownStartAnimator = ObjectAnimator.ofFloat(holder.contentLayout, "translationY", offy, offset - 10);
			moveDownStartAnimator.setDuration(220);
			
			moveDownFinishAnimator = ObjectAnimator.ofFloat(holder.contentLayout, "translationY", offset - 10, offset);
			moveDownFinishAnimator.setDuration(170);
		} else {
			moveDownStartAnimator = ObjectAnimator.ofFloat(holder.contentLayout, "translationY", offy, offset);
			moveDownStartAnimator.setDuration(0);
			
			moveDownFinishAnimator = ObjectAnimator.ofFloat(holder.contentLayout, "translationY", offset, offset);
			moveDownFinishAnimator.setDuration(0);
		}
		
		
		// Restacks the content and then the bottom bar, so the bottom bar is drawn on top of the
		// content.
		holder.contentLayout.bringToFront();
		holder.bottomBar.bringToFront();
		holder.contentLayout.requestLayout();
		
		moveDownStartAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {	
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
		});
		
		// Every fade takes 200 ms with interpolation and 0 ms without, so a non-interpolated call
		// applies the hidden state at once.
		ObjectAnimator fadePlay = ObjectAnimator.ofFloat(this.playButton, "alpha", this.playButton.getAlpha(), 0.0f);
		fadePlay.setDuration(interpolate ? 200 : 0);
		fadePlay.setStartDelay(0);
		
		ObjectAnimator fadeQueue = ObjectAnimator.ofFloat(this.queueButton, "alpha", this.queueButton.getAlpha(), 0.0f);
		fadeQueue.setDuration(interpolate ? 200 : 0);
		fadeQueue.setStartDelay(0);
		
		ObjectAnimator fadeDownload = ObjectAnimator.ofFloat(this.downloadButton, "alpha", this.downloadButton.getAlpha(), 0.0f);
		fadeDownload.setDuration(interpolate ? 200 : 0);
		fadeDownload.setStartDelay(0);
		
		ObjectAnimator fadeMore = ObjectAnimator.ofFloat(this.moreButton, "alpha", this.moreButton.getAlpha(), 0.0f);
		fadeMore.setDuration(interpolate ? 200 : 0);
		fadeMore.setStartDelay(0);
		
		ObjectAnimator fadeAuthor = null;
		ObjectAnimator fadeDate = null;
		
		// Author and date are faded only outside compact mode; in compact mode their alpha is left
		// as it is.
		if (!FrontPageAdapter.compactMode) {
			fadeAuthor = ObjectAnimator.ofFloat(this.authorView, "alpha", this.authorView.getAlpha(), 0.0f);
			fadeAuthor.setDuration(interpolate ? 200 : 0);
			fadeAuthor.setStartDelay(0);
			
			fadeDate = ObjectAnimator.ofFloat(this.dateView, "alpha", this.dateView.getAlpha(), 0.0f);
			fadeDate.setDuration(interpolate ? 200 : 0);
			fadeDate.setStartDelay(0);
		}
		
		
		// The shadow starts its fade 100 ms after the buttons.
		ObjectAnimator fadeShadow = ObjectAnimator.ofFloat(this.shadowView, "alpha", this.shadowView.getAlpha(), 0.0f);
		fadeShadow.setDuration(interpolate ? 200 : 0);
		fadeShadow.setStartDelay(100);
		
		
		ObjectAnimator fadeDimZero = null;
		
		// The dim view fades only in compact mode, and only when the layout has one.
		if (FrontPageAdapter.compactMode && null != this.dimView) {
			fadeDimZero = ObjectAnimator.ofFloat(this.dimView, "alpha", this.dimView.getAlpha(), 0.0f);
			fadeDimZero.setDuration(interpolate ? 200 : 0);
			fadeDimZero.setStartDelay(100);			
		}
		
		// Returns the primary button to full scale from the 0.79 that the showing builder leaves.
		ObjectAnimator pbx9 = ObjectAnimator.ofFloat(this.primaryButton, "scaleX", this.primaryButton.getScaleX(), 1.0f);
		ObjectAnimator pby9 = ObjectAnimator.ofFloat(this.primaryButton, "scaleY", this.primaryButton.getScaleY(), 1.0f);
		pbx9.setDuration(interpolate ? 200 : 0);
		pby9.setDuration(interpolate ? 200 : 0);
		AnimatorSet pbs9 = new AnimatorSet();
		pbs9.play(pby9).with(pbx9);
		
		// In compact mode the content is not moved; the translation animators built above are
		// never started.
		if (FrontPageAdapter.compactMode) {
			holder.state = ViewHolder.STATE_CLOSED;
			
			fadePlay.start();
			fadeQueue.start();
			fadeDownload.start();
			fadeMore.start();
			fadeShadow.start();
			pbs9.start();
			if (fadeAuthor != null) {
				fadeAuthor.start();
			}
			
			if (fadeDate != null) {
				fadeDate.start();
			}
			
			if (fadeDimZero != null) {
				fadeDimZero.start();
			}
		} else {
			// The strong overshoot tension gives the settle step its bounce.
			moveDownFinishAnimator.setInterpolator(new OvershootInterpolator(6.8f));
			moveDownStartAnimator.setInterpolator(new AccelerateInterpolator(0.70f));
			
			AnimatorSet moveDownAnimator = new AnimatorSet();
			moveDownAnimator.play(moveDownFinishAnimator).after(moveDownStartAnimator);
			
			// Tracked so onTap ignores taps and startAutoHide can cancel the set while it runs.
			this.setAnimator = moveDownAnimator;
			
			// The moving-up state lasts only while the set runs; both cancel and end leave the row
			// closed and release setAnimator.
			moveDownAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator arg0) {
					FrontPageAdapter.ViewHolder.this.setAnimator = null;
					holder.state = ViewHolder.STATE_CLOSED;
				}

				@Override
				public void onAnimationEnd(Animator arg0) {		
					FrontPageAdapter.ViewHolder.this.setAnimator = null;
					holder.state = ViewHolder.STATE_CLOSED;
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
					
				}

				@Override
				public void onAnimationStart(Animator arg0) {
					holder.state = ViewHolder.STATE_MOVING_UP;
				}
				
			});
			
			// The thumbnail fades out in 250 ms and is then made invisible together with the
			// badge, so neither stays drawn at alpha 0.
			if (this.networkThumbnail != null) {
				ObjectAnimator fadeThumbnail = ObjectAnimator.ofFloat(this.networkThumbnail, "alpha", this.networkThumbnail.getAlpha(), 0.0f);
				fadeThumbnail.setDuration(interpolate ? 250 : 0);
				moveDownAnimator.play(fadeThumbnail);
				fadeThumbnail.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator arg0) { }

					@Override
					public void onAnimationEnd(Animator arg0) {
						if (FrontPageAdapter.ViewHolder.this.networkThumbnail != null) {
							FrontPageAdapter.ViewHolder.this.networkThumbnail.setVisibility(View.INVISIBLE);	
						}
						if (FrontPageAdapter.ViewHolder.this.badge != null) {
							FrontPageAdapter.ViewHolder.this.badge.setVisibility(View.INVISIBLE);							
						}	
					}

					@Override
					public void onAnimationRepeat(Animator arg0) { }

					@Override
					public void onAnimationStart(Animator arg0) { }
					
				});
			} 
			
			// These fades and the scale reset start with the set, alongside the first move step.
			moveDownAnimator.play(fadePlay);
			moveDownAnimator.play(fadeQueue);
			moveDownAnimator.play(fadeDownload);
			moveDownAnimator.play(fadeMore);
			moveDownAnimator.play(fadeShadow);
			moveDownAnimator.play(pbs9);
			if (fadeAuthor != null) {
				moveDownAnimator.play(fadeAuthor);
			}
			
			if (fadeDate != null) {
				moveDownAnimator.play(fadeDate);
			}
			
			if (fadeDimZero != null) {
				moveDownAnimator.play(fadeDimZero);
			}
			
			return moveDownAnimator;
		}
		
		// Reached only in compact mode, where the animators have already been started.
		return null;
	}
	
	/**
	 * Cancels whatever the row is doing, then returns an unstarted 150 ms fade of the overlay to
	 * alpha 0, already tracked in fadeAnimator; it returns null when the layout has no overlay.
	 */
	public ObjectAnimator fadeOutOverlay() {
		this.cancelAnimations();
		if (this.overlay == null) {
			return null;
		}
		
		ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(this.overlay, "alpha", this.overlay.getAlpha(), 0.0f);
		fadeAnimation.setDuration(150);
		fadeAnimation.setStartDelay(0);
		
		this.fadeAnimator = fadeAnimation;
		fadeAnimation.addListener(new Animator.AnimatorListener() {
			public void onAnimationCancel(Animator arg0) {
				FrontPageAdapter.ViewHolder.this.clearAnimators();
			}

			public void onAnimationEnd(Animator arg0) {
				FrontPageAdapter.ViewHolder.this.clearAnimators();
			}

			public void onAnimationRepeat(Animator arg0) {
				
			}

			public void onAnimationStart(Animator arg0) {
				
			}
			
		});
		return fadeAnimation;
	}
	
	
	/**
	 * Shows the action buttons, author, date and shadow and, in sliding mode, brings the content
	 * layout back up with a bounce. Compact mode sets STATE_OPEN and starts everything at once,
	 * returning null; sliding mode returns an unstarted set that sets STATE_OPEN when it ends.
	 */
	public AnimatorSet buildCollapseAnimation(View view, Context context, boolean interpolate) {
		if (FrontPageAdapter.compactMode) {
			this.showSecondaryButtons();
		} else {
			this.slideOut();
		}
		// Captured so the cancel listeners can pin the content at the position it started from.
		final float offy = this.contentLayout.getTranslationY();
		// The set runs the finish animator first (current position to -10 in 320 ms, accelerating)
		// and this one second (-10 to 0 in 250 ms with overshoot), so the content passes its rest
		// position by 10 px and springs back.
		ObjectAnimator moveUpStartAnimator = ObjectAnimator.ofFloat(this.contentLayout, "translationY", -10.0f, 0.0f);
		moveUpStartAnimator.setDuration(interpolate ? 250 : 0);
		
		ObjectAnimator moveUpFinishAnimator = ObjectAnimator.ofFloat(this.contentLayout, "translationY", offy, -10.0f);
		moveUpFinishAnimator.setDuration(interpolate ? 320 : 0);
		
		this.contentLayout.bringToFront();
		this.bottomBar.bringToFront();
		this.contentLayout.requestLayout();
		
		// If either move step is cancelled, a 1 ms animator sets the content back to the captured
		// start position.
		moveUpFinishAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
				ObjectAnimator pistonDstopper = ObjectAnimator.ofFloat(FrontPageAdapter.ViewHolder.this.contentLayout, "translationY", offy, offy);
				pistonDstopper.setDuration(1);
				pistonDstopper.start();
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
		});			
		moveUpStartAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
				ObjectAnimator pistonDstopper = ObjectAnimator.ofFloat(FrontPageAdapter.ViewHolder.this.contentLayout, "translationY", offy, offy);
				pistonDstopper.setDuration(1);
				pistonDstopper.start();
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
						
		});
		
		// The staggered delays reveal the buttons in order: download at 0 ms, queue at 70 ms, play
		// at 140 ms.
		ObjectAnimator fadeMinusX = ObjectAnimator.ofFloat(this.playButton, "alpha", this.playButton.getAlpha(), 1.0f);
		fadeMinusX.setDuration(interpolate ? 200 : 0);
		fadeMinusX.setStartDelay(140);
		
		ObjectAnimator fadePlus = ObjectAnimator.ofFloat(this.queueButton, "alpha", this.queueButton.getAlpha(), 1.0f);
		fadePlus.setDuration(interpolate ? 200 : 0);
		fadePlus.setStartDelay(70);
		
		ObjectAnimator fadeDownload = ObjectAnimator.ofFloat(this.downloadButton, "alpha", this.downloadButton.getAlpha(), 1.0f);
		fadeDownload.setDuration(interpolate ? 200 : 0);
		fadeDownload.setStartDelay(0);
		
		// The more button stops at half opacity.
		ObjectAnimator fadeMore = ObjectAnimator.ofFloat(this.moreButton, "alpha", this.moreButton.getAlpha(), 0.5f);
		fadeMore.setDuration(interpolate ? 200 : 0);
		fadeMore.setStartDelay(0);

		// Author and date are faded in whatever the mode, and after longer delays (300 and 400 ms)
		// so they follow the buttons.
		ObjectAnimator fadeAuthor = ObjectAnimator.ofFloat(this.authorView, "alpha", this.authorView.getAlpha(), 1.0f);
		fadeAuthor.setDuration(interpolate ? 300 : 0);
		fadeAuthor.setStartDelay(300);
		
		ObjectAnimator fadeDate = ObjectAnimator.ofFloat(this.dateView, "alpha", this.dateView.getAlpha(), 1.0f);
		fadeDate.setDuration(interpolate ? 300 : 0);
		fadeDate.setStartDelay(400);		
		
		// Shadow and dim both return to 0.95, not full opacity.
		ObjectAnimator fadeShadow = ObjectAnimator.ofFloat(this.shadowView, "alpha", this.shadowView.getAlpha(), 0.95f);
		fadeShadow.setDuration(interpolate ? 200 : 0);
		fadeShadow.setStartDelay(0);
		
		fadeShadow.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
		});
		
		ObjectAnimator fadeDimOne = null;
		
		if (FrontPageAdapter.compactMode && null != this.dimView) {
			fadeDimOne = ObjectAnimator.ofFloat(this.dimView, "alpha", this.dimView.getAlpha(), 0.95f);
			fadeDimOne.setDuration(interpolate ? 200 : 0);
			fadeDimOne.setStartDelay(0);			
		}
		
		// Overshoot goes on the final step so the return to 0 bounces; acceleration goes on the
		// first step.
		moveUpStartAnimator.setInterpolator(new OvershootInterpolator(6.8f));
		moveUpFinishAnimator.setInterpolator(new AccelerateInterpolator(0.70f));
		
		// The primary button shrinks to 0.79 of its size while the row is shown; the hiding
		// builder and animateBounce bring it back to 1.
		ObjectAnimator pbx8 = ObjectAnimator.ofFloat(this.primaryButton, "scaleX", this.primaryButton.getScaleX(), 0.79f);
		ObjectAnimator pby8 = ObjectAnimator.ofFloat(this.primaryButton, "scaleY", this.primaryButton.getScaleY(), 0.79f);
		pbx8.setDuration(200);
		pby8.setDuration(200);
		AnimatorSet pbs8 = new AnimatorSet();
		pbs8.play(pby8).with(pbx8);
		
		// Each action button grows to 1.05 in 200 ms and then returns to 1.0 in 200 ms, and the
		// set's overshoot interpolator makes the pop springy.
		ObjectAnimator p0x8 = ObjectAnimator.ofFloat(this.playButton, "scaleX", this.playButton.getScaleX(), 1.05f);
		ObjectAnimator p0y8 = ObjectAnimator.ofFloat(this.playButton, "scaleY", this.playButton.getScaleY(), 1.05f);
		p0x8.setDuration(200);
		p0y8.setDuration(200);
		
		ObjectAnimator p1x8 = ObjectAnimator.ofFloat(this.playButton, "scaleX", 1.05f, 1.0f);
		ObjectAnimator p1y8 = ObjectAnimator.ofFloat(this.playButton, "scaleY", 1.05f, 1.0f);
		p1x8.setDuration(200);
		p1y8.setDuration(200);

		AnimatorSet pls8 = new AnimatorSet();
		pls8.setInterpolator(new OvershootInterpolator(6.8f));
		pls8.play(p0y8).with(p0x8);
		pls8.play(p1y8).after(p0y8);
		pls8.play(p1x8).after(p0x8);
		
		// The queue, download and more pops start from the play button's current scale, not their
		// own.
		ObjectAnimator q0x8 = ObjectAnimator.ofFloat(this.queueButton, "scaleX", this.playButton.getScaleX(), 1.05f);
		ObjectAnimator q0y8 = ObjectAnimator.ofFloat(this.queueButton, "scaleY", this.playButton.getScaleY(), 1.05f);
		q0x8.setDuration(200);
		q0y8.setDuration(200);
		ObjectAnimator q1x8 = ObjectAnimator.ofFloat(this.queueButton, "scaleX", 1.05f, 1.0f);
		ObjectAnimator q1y8 = ObjectAnimator.ofFloat(this.queueButton, "scaleY", 1.05f, 1.0f);
		q1x8.setDuration(200);
		q1y8.setDuration(200);
		

		AnimatorSet qls8 = new AnimatorSet();
		qls8.setInterpolator(new OvershootInterpolator(6.8f));
		qls8.play(q0y8).with(q0x8);
		qls8.play(q1y8).after(q0y8);
		qls8.play(q1x8).after(q0x8);
		
		ObjectAnimator d0x8 = ObjectAnimator.ofFloat(this.downloadButton, "scaleX", this.playButton.getScaleX(), 1.05f);
		ObjectAnimator d0y8 = ObjectAnimator.ofFloat(this.downloadButton, "scaleY", this.playButton.getScaleY(), 1.05f);
		d0x8.setDuration(200);
		d0y8.setDuration(200);
		ObjectAnimator d1x8 = ObjectAnimator.ofFloat(this.downloadButton, "scaleX", 1.05f, 1.0f);
		ObjectAnimator d1y8 = ObjectAnimator.ofFloat(this.downloadButton, "scaleY", 1.05f, 1.0f);
		d1x8.setDuration(200);
		d1y8.setDuration(200);
		
		AnimatorSet dls8 = new AnimatorSet();
		dls8.setInterpolator(new OvershootInterpolator(6.8f));
		dls8.play(d0y8).with(d0x8);
		dls8.play(d1y8).after(d0y8);
		dls8.play(d1x8).after(d0x8);
		
		ObjectAnimator m0x8 = ObjectAnimator.ofFloat(this.moreButton, "scaleX", this.playButton.getScaleX(), 1.05f);
		ObjectAnimator m0y8 = ObjectAnimator.ofFloat(this.moreButton, "scaleY", this.playButton.getScaleY(), 1.05f);
		m0x8.setDuration(200);
		m0y8.setDuration(200);
		ObjectAnimator m1x8 = ObjectAnimator.ofFloat(this.moreButton, "scaleX", 1.05f, 1.0f);
		ObjectAnimator m1y8 = ObjectAnimator.ofFloat(this.moreButton, "scaleY", 1.05f, 1.0f);
		m1x8.setDuration(200);
		m1y8.setDuration(200);
		
		AnimatorSet mls8 = new AnimatorSet();
		mls8.setInterpolator(new OvershootInterpolator(6.8f));
		mls8.play(m0y8).with(m0x8);
		mls8.play(m1y8).after(m0y8);
		mls8.play(m1x8).after(m0x8);
		
		// State becomes open at once, so a button tapped during these fades already acts.
		if (FrontPageAdapter.compactMode) {		
			this.state = ViewHolder.STATE_OPEN;
			
			fadeMinusX.start();
			fadePlus.start();
	
			fadeDownload.start();
			fadeMore.start();
			fadeShadow.start();
			pbs8.start();
	
			if (fadeAuthor != null) {
				fadeAuthor.start();
			}
			if (fadeDate != null) {
				fadeDate.start();
			}
			if (fadeDimOne != null) {
				fadeDimOne.start();
			}
			
			pls8.start();
			qls8.start();
			dls8.start();
			mls8.start();
		} else {

			
			// Schedules the finish step first and the start step after it, which gives the order
			// described above.
			AnimatorSet moveUpAnimator = new AnimatorSet();
			moveUpAnimator.play(moveUpStartAnimator).after(moveUpFinishAnimator);
			moveUpAnimator.addListener(new Animator.AnimatorListener() {
	
				@Override
				public void onAnimationCancel(Animator arg0) {
					FrontPageAdapter.ViewHolder.this.setAnimator = null;
					FrontPageAdapter.ViewHolder.this.state = ViewHolder.STATE_OPEN;
				}
	
				@Override
				public void onAnimationEnd(Animator arg0) {	
					FrontPageAdapter.ViewHolder.this.setAnimator = null;
					FrontPageAdapter.ViewHolder.this.state = ViewHolder.STATE_OPEN;
				}
	
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
	
				@Override
				public void onAnimationStart(Animator arg0) {
					// The moving-down state lasts only while the set runs; cancel and end both
					// leave the row open.
					FrontPageAdapter.ViewHolder.this.state = ViewHolder.STATE_MOVING_DOWN;
				}
				
			});
			
			// The thumbnail and badge are made visible first, since the hiding builder leaves them
			// invisible, and then faded in over 500 ms whatever interpolate is.
			if (this.networkThumbnail != null) {
				this.networkThumbnail.setVisibility(View.VISIBLE);
				ObjectAnimator fadeThumbnail = ObjectAnimator.ofFloat(this.networkThumbnail, "alpha", this.networkThumbnail.getAlpha(), 1.0f);
				fadeThumbnail.setDuration(500);	
				moveUpAnimator.play(fadeThumbnail);
			}

			if (this.badge != null) {
				this.badge.setVisibility(View.VISIBLE);
				ObjectAnimator fadeBadge = ObjectAnimator.ofFloat(this.badge, "alpha", this.badge.getAlpha(), 1.0f);
				fadeBadge.setDuration(500);
				moveUpAnimator.play(fadeBadge);
			}			
			
			// Tracked so further taps are ignored until the set ends or is cancelled.
			this.setAnimator = moveUpAnimator;
			
			moveUpAnimator.play(fadeMinusX);
			moveUpAnimator.play(fadePlus);
	
			moveUpAnimator.play(fadeDownload);
			moveUpAnimator.play(fadeMore);
			moveUpAnimator.play(fadeShadow);
			moveUpAnimator.play(pbs8);
			moveUpAnimator.play(pls8);
			moveUpAnimator.play(qls8);
			moveUpAnimator.play(dls8);
			moveUpAnimator.play(mls8);
					
			if (fadeAuthor != null) {
				moveUpAnimator.play(fadeAuthor);
			}
			
			if (fadeDate != null) {
				moveUpAnimator.play(fadeDate);
			}
			
			if (fadeDimOne != null) {
				moveUpAnimator.play(fadeDimOne);
			}
			
			return moveUpAnimator;
		}
		
		return null;
	}
	
	/**
	 * Shrinks the primary button to 0.93 and then returns it to full size, 200 ms for each step,
	 * as feedback for a press.
	 */
	public void pulseButton() {
		ObjectAnimator pbx9 = ObjectAnimator.ofFloat(this.primaryButton, "scaleX", this.primaryButton.getScaleX(), 1.0f);
		ObjectAnimator pby9 = ObjectAnimator.ofFloat(this.primaryButton, "scaleY", this.primaryButton.getScaleY(), 1.0f);
		pbx9.setDuration(200);
		pby9.setDuration(200);
		ObjectAnimator pbx8 = ObjectAnimator.ofFloat(this.primaryButton, "scaleX", 1.0f, 0.93f);
		ObjectAnimator pby8 = ObjectAnimator.ofFloat(this.primaryButton, "scaleY", 1.0f, 0.93f);
		pbx8.setDuration(200);
		pby8.setDuration(200);
		
		AnimatorSet pbs8 = new AnimatorSet();
		pbs8.setInterpolator(new OvershootInterpolator(1.0f));
		pbs8.play(pby9).with(pbx9);
		// The restoring pair runs after the shrinking pair, so the button goes down before it
		// comes back up.
		pbs8.play(pby9).after(pby8);
		pbs8.play(pbx9).after(pbx8);
		pbs8.start();
	}
	}

	/**
	 * Returns a row for position: it reuses convertView when its tag is a ViewHolder, otherwise
	 * inflates a new one, then rebinds text, images, listeners and icons, and resets the open or
	 * closed layout.
	 */
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup cont) {
		final Episode item = getItem(position);
		
		// A row counts as having a feed only when the feed exists and reports a valid feed.
		boolean hasFeed = item.getFeed() != null && item.getFeed().hasValidFeed();
		boolean flaggedFeed = false;
		
		// Rows with a feed are flagged only when subscriptions are not active; flagged rows show
		// the feed's web URL in the error color instead of the source title.
		if (hasFeed && !this.subscriptionActive) {
			flaggedFeed = true;
		}
		
		// Below API 18, recycled rows are never reused: their animations are cancelled and a fresh
		// row is inflated.
		if (android.os.Build.VERSION.SDK_INT < 18 && (null != convertView && convertView.getTag() instanceof ViewHolder)) {
			(ViewHolder.class.cast(convertView.getTag())).cancelAnimations();
			convertView = null;
		}

		ViewHolder holder = null;
		// The holder is built once per inflated row and stored as its tag; the click handlers find
		// it again from that tag.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = this.inflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.context = this.activity;
			holder.titleView = (TextView)convertView.findViewById(R.id.feedTitle);
			holder.subtitleView = (TextView)convertView.findViewById(R.id.episodeTitle);
			holder.durationView = (TextView)convertView.findViewById(R.id.durationText);
			holder.container = (LinearLayout)convertView.findViewById(R.id.topLayout);
			holder.authorView = (TextView)convertView.findViewById(R.id.authorText);
			holder.dateView = (TextView)convertView.findViewById(R.id.dateText);
			holder.descriptionView = (TextView)convertView.findViewById(R.id.fullDescription);
			holder.thumbnailView = (FrontPageFadeInNetworkImageView)convertView.findViewById(R.id.episodeImage);
			holder.bottomBar = (LinearLayout)convertView.findViewById(R.id.bottomBar);
			holder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.contentLayout);
			holder.shadowView = convertView.findViewById(R.id.innerShadow);
			holder.dimView = convertView.findViewById(R.id.linearLayout_dim);
			holder.networkThumbnail = (NetworkImageView)convertView.findViewById(R.id.networkImage);
			holder.playButton = (ImageButton)convertView.findViewById(R.id.playButton);
			holder.queueButton = (ImageButton)convertView.findViewById(R.id.queueButton);
			holder.downloadButton = (ImageButton)convertView.findViewById(R.id.downloadButton);
			holder.moreButton = (ImageButton)convertView.findViewById(R.id.moreButton);
			holder.primaryButton = (ImageButton)convertView.findViewById(R.id.resumeButton);
			holder.secondaryButton = (ImageButton)convertView.findViewById(R.id.playButtonAlt);
			holder.overlay = convertView.findViewById(R.id.linearLayout_buttons);
			holder.iconView = (ImageView)convertView.findViewById(R.id.feedIcon);
			
			// The tag is set on the inflated root, which is the view the button listeners reach by
			// walking up their parents.
			convertView.setTag(holder);
		} else {
			// A reused row may still be animating for its previous position, so that is stopped
			// before rebinding.
			holder = ViewHolder.class.cast(convertView.getTag());
			holder.cancelAnimations();
		}
		
		// Set before anything below calls getItem(holder.position).
		holder.position = position;
		
		// The badge is looked up only for rows with a feed; otherwise it stays null, and the
		// animations skip it.
		holder.badge = hasFeed ? (ImageView)convertView.findViewById(R.id.rImage) : null;		

		holder.subtitleView.setText(UrlUtils.fromHtmlString(item.getTitle()));		
		holder.titleView.setText(item.getFeed() == null ? null : UrlUtils.fromHtmlString(item.getFeed().getName()));
		holder.durationView.setText(item.getStatusText());
		holder.authorView.setText(UrlUtils.fromHtmlString(item.getDescription()));
		
		// The source line shows the feed's web URL for flagged rows and the episode's source title
		// for the rest.
		String eo = flaggedFeed ? item.getFeed().getWebUrl() : item.getSourceTitle();
			
		// A flagged row with no URL shows a fixed "URL missing" string, so flagged rows always
		// have text.
		if (flaggedFeed && TextUtils.isEmpty(eo)) {
			eo=this.resources.getString(R.string.feed_url_missing);
		}
		
		// An empty source line clears both text views, so a recycled row shows no stale text.
		if (TextUtils.isEmpty(eo)) {
			holder.dateView.setText(null);
			holder.descriptionView.setText(null);
		} else {
			// The same styled text goes into both dateView and descriptionView.
			SpannableStringBuilder n = new SpannableStringBuilder(eo);
			int len = n.length();
			
			// The text from getSourceLogo, converted from HTML, is appended only for unflagged
			// rows and only when it is not empty.
			String category = UrlUtils.fromHtmlString(item.getSourceLogo()).toString();
			
			if (!flaggedFeed && !TextUtils.isEmpty(category)) {
				n.append(": ").append(category);
				// bold covers the source title and the colon only
				len += 1;
			}
	
			// Bold covers the first len characters; with "News: Tech" and len 5, "News:" is bold
			// and " Tech" is plain.
			n.setSpan(new StyleSpan(Typeface.BOLD), 0, len, 0);
		
			if (flaggedFeed) {
				// Flagged rows also show the same span in the error color.
				n.setSpan(new ForegroundColorSpan(this.resources.getColor(R.color.error)), 0, len, 0);
			}
			
			// setLetterSpacing exists only from API 21; rows without a feed reset spacing to 0 so
			// a recycled row does not keep it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				holder.dateView.setLetterSpacing(hasFeed ? this.textScaleFactor : 0.0f);
				holder.descriptionView.setLetterSpacing(hasFeed ? this.textScaleFactor : 0.0f);
			}
			holder.dateView.setText(n);
			holder.descriptionView.setText(n);
		}
	
		// The feed icon is shown only for rows with a feed; GONE also frees its space.
		holder.iconView.setVisibility(hasFeed ? View.VISIBLE : View.GONE);
		
		if (holder.thumbnailView != null) {
			// The thumbnail URL comes from getDisplayName; the network thumbnail uses the feed's
			// thumbnail URL, or null when there is no feed.
			holder.thumbnailView.setImageUrl(item.getDisplayName(), this.imageLoader);
		}
		if (holder.networkThumbnail != null) {
			holder.networkThumbnail.setImageUrl(item.getFeed() == null ? null : item.getFeed().getThumbnailUrl(), this.imageLoader);
		}
		// The badge starts hidden on each bind; the button-showing animation makes it visible.
		if (holder.badge != null) {
			holder.badge.setVisibility(View.INVISIBLE);
		}
		
		// When the flag from cr.a().c() is set, the six action buttons have their click listeners
		// cleared; otherwise new ones are bound.
		if (cr.a().c()) {
			this.unbindListeners(holder);
		} else {
			this.bindListeners(holder);
		}
		convertView.setClickable(true);
		// A tap anywhere on the row toggles it through the holder stored in the tag.
		convertView.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
					if (v != null && null != v.getTag() && v.getTag() instanceof ViewHolder) {
					(ViewHolder.class.cast(v.getTag())).onTap(v, FrontPageAdapter.this.getContext());
				}
			}
			
		});
		
		// Icons are refreshed after position is set, so they reflect this row's episode and the
		// current playback.
		this.updateIcons(holder);
		// A recycled row left open snaps back here, because getView has already cancelled its
		// animations.
		holder.animateBounce(convertView);
		
		return convertView;
	}

	// the holder is tagged on the row view three levels above each button
	@SuppressLint("CutPasteId")
	private void bindListeners(final ViewHolder holder) {
		// Binds one click handler per button. Each handler reads the holder from the row's tag at
		// click time, so a handler bound earlier still acts on the row's current position.
		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder playHolder = (ViewHolder)((View)v.getParent().getParent().getParent()).getTag();
				
				if (null == playHolder) {
					return;
				}
				
				// Buttons act only on an open row; on any other row a click toggles the row like a
				// tap.
				if (playHolder.state == ViewHolder.STATE_OPEN) {
					Episode item = getItem(playHolder.position);
					// Starts playback unless this exact episode is the current one, in which case
					// Section.launch runs instead.
					if (PlaybackService.getCurrentEpisode() == null || (item == null || PlaybackService.getCurrentEpisodeId() != item.getId())) {
						playAt(playHolder.position);
					} else {
						// The icons are refreshed after either branch so the play state shows at
						// once.
						Section.launch(FrontPageAdapter.this.activity);
					}
					updateIcons(playHolder);
				} else {
					playHolder.onTap(v, FrontPageAdapter.this.getContext());
				}
			}
		});
		
		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder playHolder = (ViewHolder)((View)v.getParent().getParent().getParent()).getTag();
				
				if (null == playHolder) {
					return;
				}
				
				// Toggles the download: a downloaded episode is removed, and any other is
				// downloaded.
				if (playHolder.state == ViewHolder.STATE_OPEN) {
					Episode item = getItem(playHolder.position);
					// The icon is refreshed straight away from ActionUtils.isDownloaded.
					if (ActionUtils.isDownloaded(item)) {
						ActionUtils.removeDownload(item);
					} else {
						ActionUtils.download(item);
					}
					updateIcons(playHolder);
				} else {
					playHolder.onTap(v, FrontPageAdapter.this.getContext());
				}
			}
		});		

		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder playHolder = (ViewHolder)((View)v.getParent().getParent().getParent()).getTag();
				
				if (null == playHolder) {
					return;
				}
				
				// Opens a dialog naming the episode's feed; only the positive button bans it, and
				// the negative button just closes the dialog.
				if (playHolder.state == ViewHolder.STATE_OPEN) {
					final Podcast p = getItem(playHolder.position).getFeed();
					
					final Builder menuDialogBuilder = new Builder(new ContextThemeWrapper(activity, R.style.AlertDialog));
					menuDialogBuilder.setIcon(R.drawable.report);
					menuDialogBuilder.setTitle(activity.getString(R.string.banfeed_title));
				
					menuDialogBuilder.setMessage(activity.getString(R.string.banfeed_msg, ((CharSequence)UrlUtils.fromHtmlString(p.getName())).toString()));
					menuDialogBuilder.setNegativeButton(R.string.btn_close_arrow, null);
					// The ban happens only when the user confirms; the icons are refreshed right
					// after the dialog is shown, not after the choice.
					menuDialogBuilder.setPositiveButton(R.string.btn_banit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							FeedBanManager.banFeed(p);
						}
					});
					
					final AlertDialog alert = menuDialogBuilder.create();
					alert.show();					
					updateIcons(playHolder);
				} else {
					playHolder.onTap(v, FrontPageAdapter.this.getContext());
				}
			}
		});
		
		
		// The primary button works in any row state. For the current episode it sends a play/pause
		// toggle broadcast and marks the episode heard status 1; for any other episode it asks the
		// listener to remove the row.
		holder.primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder playHolder = (ViewHolder)((View)v.getParent().getParent().getParent()).getTag();
				
				if (null == playHolder) {
					return;
				}
				
				// In compact mode the primary button is ignored while the secondary one is the
				// visible button.
				if (playHolder.altVisible && FrontPageAdapter.compactMode) {
					return;
				}

				Episode currentEp = PlaybackService.getCurrentEpisode();
				Episode item = getItem(playHolder.position);
				
				// Matching is done on episode id, not on object identity.
				if (currentEp != null && currentEp.getId() == item.getId()) {
					// The action string must match what the broadcast receiver listens for.
					StitcherApp.broadcast(new Intent("PLAY_PAUSE_TOGGLE"));
					item.setHeardStatus(1);
					updateButtons(playHolder);
					playHolder.pulseButton();
				} else {
					// Icons are recomputed from the heard status only, since this episode is not
					// the one playing.
					removeAt(playHolder.position);
					updateControls(playHolder);
					playHolder.pulseButton();
				}				
			}

		});
		
		// Same actions as the primary button, but the holder is read from the button's direct
		// parent.
		holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder playHolder = (ViewHolder)((View)v.getParent()).getTag();
				
				if (null == playHolder) {
					return;
				}
				
				// Acts only while the secondary button is the visible one (altVisible true), so
				// only one of the two buttons responds at a time.
				if (!playHolder.altVisible) {
					return;
				}
				
				Episode currentEp = PlaybackService.getCurrentEpisode();
				Episode item = getItem(playHolder.position);
				
				if (currentEp != null && currentEp.getId() == item.getId()) {
					StitcherApp.broadcast(new Intent("PLAY_PAUSE_TOGGLE"));
					item.setHeardStatus(1);
					updateButtons(playHolder);
					playHolder.pulseButton();
				} else {
					removeAt(playHolder.position);
					updateControls(playHolder);
					playHolder.pulseButton();
				}				
			}
		});
		
		// On an open row this button opens the episode's detail through the listener; otherwise it
		// toggles the row.
		holder.queueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder playHolder = (ViewHolder)((View)v.getParent().getParent().getParent()).getTag();
				
				if (null == playHolder) {
					return;
				}
				
				if (playHolder.state == ViewHolder.STATE_OPEN) {
					openItem(playHolder.position);
					updateIcons(playHolder);
				} else {
					playHolder.onTap(v, FrontPageAdapter.this.getContext());
				}
			}
		});	}
	
	/**
	 * Clears every listener that bindListeners sets, so a recycled row keeps none from its earlier
	 * binding.
	 */
	private void unbindListeners(ViewHolder holder) {
		holder.playButton.setOnClickListener(null);
		holder.queueButton.setOnClickListener(null);
		holder.downloadButton.setOnClickListener(null);
		holder.moreButton.setOnClickListener(null);
		holder.primaryButton.setOnClickListener(null);
		holder.secondaryButton.setOnClickListener(null);
	}
	
	/**
	 * Sets both play icons from the heard status and the local file, as updateIcons does for
	 * episodes that are not playing, but it ignores playback and the download icon.
	 */
	public void updateControls(ViewHolder holder) {
		if (holder == null) {
			return;
		}
		Episode ep = getItem(holder.position);
		boolean hasFile = ep.hasLocalFile();
		
		if (ep.getHeardStatus() == 0) {
			holder.primaryButton.setImageResource(hasFile ? R.drawable.play_on : R.drawable.play_off);
			holder.secondaryButton.setImageResource(hasFile ? R.drawable.play_on : R.drawable.play_off);
		} else if (ep.getHeardStatus() == 1) {
			holder.primaryButton.setImageResource(hasFile ? R.drawable.resume_on : R.drawable.resume_off);
			holder.secondaryButton.setImageResource(hasFile ? R.drawable.resume_on : R.drawable.resume_off);
		} else if (ep.getHeardStatus() == 2) {
			holder.primaryButton.setImageResource(hasFile ? R.drawable.preview_on : R.drawable.preview_off);
			holder.secondaryButton.setImageResource(hasFile ? R.drawable.preview_on : R.drawable.preview_off);
		}
	}
}
