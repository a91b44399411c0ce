/*
 * Runs the welcome flow. Sign-in click handlers start login or registration activities or hand off
 * to the facebookSession and ct helpers, and an intro animation then replaces the sign-in panels
 * with a pager of wizard cards. The selected ids from those cards are sent to LoaderService to
 * build a first playlist. A RegistrationState field, applied by updateViewsForState and saved by
 * ordinal, decides which views show. A local broadcast receiver, active between onStart and
 * onStop, moves the flow on as user data, wizard cards, tile changes, favorites, stations or
 * errors arrive. A pending request code and one shared delayed runnable gate the sign-in handlers
 * and the loading view, while two lists of running animations let later steps cancel earlier ones.
 */
package com.pelvarel.app;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.cr;
import android.support.v7.cs;
import android.support.v7.ct;
import android.support.v7.cu;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.FontLoader;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;
import com.pelvarel.ux.StitcherLoadingView;

import java.util.ArrayList;
import java.util.List;

public class WelcomeToStitcherActivity extends BaseActivity {

	private static final String TAG = WelcomeToStitcherActivity.class.getSimpleName();

	/**
	 * Set once populateCardPager has hidden mFakeBg; it is saved across recreation so that
	 * updateViewsForState can hide the fake background again before the pager is refilled.
	 */
	private boolean mFakeBgHidden = false;
	// view for fake wizard bg
	private View mFakeBg;
	/**
	 * Selected ids split by card type ("category", "search", "feed"); collectCardIds rebuilds all
	 * three just before they are passed to loadPlaylist.
	 */
	private ArrayList<Long> mCategoryIdList = new ArrayList<Long>();
	private ArrayList<Long> mSearchIdList = new ArrayList<Long>();
	private ArrayList<Long> mFeedIdList = new ArrayList<Long>();
	/**
	 * True after a Facebook dialog completes; it is saved under savedInstanceStateKey, and when it
	 * is true handleUserDataLoaded calls updateFacebookSettings.
	 */
	private boolean facebookLinked = false;
	private cu userManager;
	private cs facebookSession;

	/**
	 * Raised only while cancelRunningAnimators runs, so that end callbacks fired by the cancel see
	 * it and do not restart the fadeInSelectedCount / fadeToContinue loop.
	 */
	private boolean animationsCancelling = false;
	/**
	 * Set by cancelRunningAnimations; the first-label end listener in startCardAnimations consumes
	 * it once, skipping the wizard transition for that one callback and clearing the flag.
	 */
	private boolean skipEndAction = false;

	/**
	 * True once WIZARDS_DATA_LOADED has arrived, even with no cards; it stops handleUserDataLoaded
	 * and the register result from loading the wizard twice, and tells slideInCards whether the
	 * pager can be filled.
	 */
	private boolean mWizardLoaded = false;

	/**
	 * Bundle keys; the registration status itself is stored separately under
	 * "registration_status_bundle".
	 */
	private static String savedInstanceStateKey = "KEY_savedInstanceState";
	private static String registerViaSocialKey = "KEY_registerViaFacebookOrGooglePlus";
	/**
	 * Set in onResume; until then playArrowAnimation only raises layoutAnimationPending, and
	 * onWindowFocusChanged replays the animation once the window has focus.
	 */
	private boolean resumed = false;
	private boolean layoutAnimationPending = false;


	LinearLayout bottomLayout;
	TextView headerText;
	TextView firstLabel;
	TextView secondLabel;
	TextView thirdLabel;
	TextView fourthLabel;
	TextView fifthLabel;
	LinearLayout topPanel;
	RelativeLayout bottomPanel;
	View overlayView;
	ImageView arrowImage;
	RelativeLayout headerLayout;

	/**
	 * Set when slideInCards ends. Together with mWizardLoaded it decides which of the two events,
	 * the slide end or the wizard data, calls populateCardPager: whichever comes second does.
	 */
	private boolean mTransitionToWizardDone = false;
	/**
	 * Lets the start button run revealChoices only on its first click.
	 */
	private boolean mRegisterClicked = false;

	private TextView titleText;
	private TextView selectedCountText;
	private TextView continueText;
	RelativeLayout contentLayout;
	RelativeLayout slideLayout;

	/**
	 * runningAnimations holds the view Animations from startCardAnimations, where entries 0 to 5
	 * map to the five labels and the start button; runningAnimators holds the label-fading
	 * Animators. Each cancel method empties its own list.
	 */
	private ArrayList<Animation> runningAnimations = new ArrayList<Animation>();
	private ArrayList<Animator> runningAnimators = new ArrayList<Animator>();

	/**
	 * Sum of every pager fragment's getSelectedCount, refreshed by updateSelectedCount; the
	 * continue tap only acts when it is above zero.
	 */
	private int mSelectedCount = 0;

	/**
	 * Cards from the wizard broadcast or from the saved Bundle; null until either arrives, which
	 * populateCardPager treats as not ready.
	 */
	private WizardCard[] mWizardCards;
	private static String mWizardCardsKey = "KEY_wizardCards";
	private static String mWizardHasLoadedKey = "KEY_wizardHasLoaded";
	private static final String mTransitionToWizardKey = "TRANSITION_TO_WIZARD_DONE";
	private static final String mWizardHasHiddenFakeBgKey = "WIZARD_HAS_HIDDEN_FAKE_BG";

	//font
	private Typeface cardFont = FontLoader.getTypeface(R.string.font_normal);
	/**
	 * Both typefaces are fetched when the instance is built; each use in onCreate is skipped when
	 * FontLoader returns null.
	 */
	private Typeface containerFont = FontLoader.getTypeface(R.string.font_heavy);

    private StitcherLoadingView loadingView;

	/**
	 * Stages of the welcome flow. Ordinals are saved in onSaveInstanceState and read back with
	 * fromOrdinal, so reordering the constants changes how saved states are restored.
	 */
	enum RegistrationState {
		REG_STATE_UNKNOWN,
		REG_STATE_FIRST_SCREEN,
		REG_STATE_PLAYING_PRE_WIZARD_ANIM,
		REG_STATE_USER_CHOOSING,
		REG_STATE_PLAYING_END_WIZARD_ANIM,
		REG_STATE_BUILDING_PLAYLIST,
		REG_STATE_FINISHED,
		;

		/**
		 * Maps a saved ordinal back by linear search. For example, 2 gives
		 * REG_STATE_PLAYING_PRE_WIZARD_ANIM, and any out-of-range value such as 99 or -1 falls
		 * back to REG_STATE_UNKNOWN instead of throwing as values()[ordinal] would.
		 */
		public static RegistrationState fromOrdinal(int ordinal) {
			for (RegistrationState state : values()) {
				if (state.ordinal() == ordinal) {
					return state;
				}
			}

			return REG_STATE_UNKNOWN;
		}
	}

	/**
	 * Starts as UNKNOWN; the last updateViewsForState call in onCreate moves it to FIRST_SCREEN,
	 * which isRegistrationBlocked requires before any sign-in handler goes ahead.
	 */
	private RegistrationState mRegStatus = RegistrationState.REG_STATE_UNKNOWN;

	/**
	 * Receives local broadcasts only between onStart and onStop; actions sent while the activity
	 * is stopped are not seen here.
	 */
	private final StitcherBroadcastReceiver mLocalReceiver =
			new StitcherBroadcastReceiver("WelcomeToStitcherReceiver") {

		@Override
		public void onReceive(String action, Intent intent) {
			switch (action) {
			// Takes the email query parameter from the linkUrl extra and opens LoginActivity with
			// it under LOGIN_REQUEST, so onActivityResult handles its result like a normal login.
			case "HOWL_MIGRATION_LAUNCH":
				Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
				loginIntent.setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Uri url = Uri.parse(intent.getStringExtra("linkUrl"));
				String email = url.getQueryParameter("email");

			    loginIntent.putExtra("com.pelvarel.app.EMAIL", email);

				startActivityForResult(loginIntent, LOGIN_REQUEST);
				break;

			// handleUserDataLoaded decides from mRegStatus whether this broadcast does anything.
			case "USER_DATA_LOADED":
				handleUserDataLoaded();
				break;

			// Shows the invalid-code toast for every PROMO_CODE_CHECKED broadcast; the intent's
			// extras are not read.
			case "PROMO_CODE_CHECKED":
				Toast.makeText(WelcomeToStitcherActivity.this, R.string.invalid_promo_code,
						Toast.LENGTH_LONG).show();
				break;
			case "wiz_tile_selected":
				restoreSelection(intent.getExtras());
				break;
			case "wiz_tile_unselected":
				restoreStateWithCards(intent.getExtras());
				break;
			// A missing array leaves an empty card list and a toast. Otherwise the pager is filled
			// now only if the slide-in has already ended; if not, slideInCards fills it when it
			// ends.
			case "WIZARDS_DATA_LOADED":
				mWizardLoaded = true;
				Parcelable[] wizardCardParcels =
                        intent.getParcelableArrayExtra("WIZARD_CARDS_DATA");

				if (wizardCardParcels == null) {
					mWizardCards = new WizardCard[0];

					Toast.makeText(StitcherApp.getContext(), "Loading of wizard failed", Toast.LENGTH_SHORT).show();

				} else {
					mWizardCards = new WizardCard[wizardCardParcels.length];
					for (int i = 0; i < wizardCardParcels.length; ++i) {
						// Class.cast throws ClassCastException if a parcel is not a WizardCard.
						mWizardCards[i] = WizardCard.class.cast(wizardCardParcels[i]);
					}

					if (mTransitionToWizardDone) {
						populateCardPager();
					}
				}

				break;

			// Each of these cases starts the load whose result the next case handles: favorites
			// created, then favorite stations loaded (which loads station 1 with PlaylistStore's
			// cursor for it), then the station loaded, which ends the activity with RESULT_OK.
			case "FAVORITES_CREATED_FROM_WIZARD":
				LoaderService.ProtocolLoader.loadFavoriteStations(true);
				break;
			case "FAVORITE_STATIONS_LOADED":
				LoaderService.ProtocolLoader.loadStation(1L,
                        PlaylistStore.getInstance().getCursor(1L),
                        0L, false, null, true, false, false);
				break;
			case "STATION_LOADED":
                finishSuccessfully();
				break;
			// Every error action schedules the shared hide runnable, which clears the pending
			// request code after the delay and so re-enables the sign-in handlers.
			case "NO_NETWORK":
			case "MAINTENANCE":
			case "VERSION_ERROR":
			case "GENERIC_ERROR":
			case "FACEBOOK_ERROR":
			case "GOOGLE_PLUS_ERROR":
				hideLoadingLater();
				break;
			}
		}

		@Override
		public void registerLocalReceiver() {
			// The filter must list every action that onReceive switches on; an action missing here
			// never reaches the switch.
			IntentFilter filter = new IntentFilter();
			filter.addAction("HOWL_MIGRATION_LAUNCH");
			filter.addAction("USER_DATA_LOADED");
			filter.addAction("PROMO_CODE_CHECKED");
			filter.addAction("wiz_tile_selected");
			filter.addAction("wiz_tile_unselected");
			filter.addAction("WIZARDS_DATA_LOADED");
			filter.addAction("FAVORITES_CREATED_FROM_WIZARD");
			filter.addAction("FAVORITE_STATIONS_LOADED");
			filter.addAction("STATION_LOADED");

			filter.addAction("NO_NETWORK");
			filter.addAction("MAINTENANCE");
			filter.addAction("VERSION_ERROR");
			filter.addAction("FACEBOOK_ERROR");
			filter.addAction("GOOGLE_PLUS_ERROR");
			filter.addAction("GENERIC_ERROR");

			registerLocalReceiver(filter);
		}
	};

	/**
	 * RESULT_OK tells the caller that the flow completed, as opposed to the RESULT_CANCELED set by
	 * onBackPressed.
	 */
	private void finishSuccessfully() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Acts only in UNKNOWN or FIRST_SCREEN, so user-data broadcasts after the wizard has started
	 * do nothing. In those states it finishes at once when userManager.ab() is true; otherwise it
	 * starts the wizard load and the intro, but only if the wizard is not already loaded.
	 */
	private void handleUserDataLoaded() {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "handleUserDataLoaded(): mRegStatus = " + mRegStatus);
		}

		switch (mRegStatus) {
			default:
				break;
			case REG_STATE_UNKNOWN:
			case REG_STATE_FIRST_SCREEN:

				if (facebookLinked) {
					updateFacebookSettings();
				}

				if (userManager.ab()) {
					if (AppConfig.DEBUG) {
						StitcherLogger.d(TAG, "handleUserDataLoaded(): FINISHING because HAS SEEN WIZARD");
					}

					finishSuccessfully();
				} else if (!mWizardLoaded) {

					if (AppConfig.DEBUG) {
						StitcherLogger.d(TAG, "handleUserDataLoaded(): LOADING WIZARD data");
					}

					LoaderService.ProtocolLoader.loadWizard();
					// setRegistrationState hands off to updateViewsForState, which plays the intro
					// for this state.
					setRegistrationState(RegistrationState.REG_STATE_PLAYING_PRE_WIZARD_ANIM);
				}

				break;
		}
	}

	/**
	 * Clears the loading view and any view animation, swaps the header, pushes the sign-in panels
	 * off screen and fades in the overlay. The label and button exits are scheduled
	 * WIZARD_LOAD_DELAY ms later, and their end brings in the cards.
	 */
	private void playIntroAnimations() {

		hideLoadingNow();
		cancelAllAnimations();

		fadeOutHeader();
		slideOutPanels();
		fadeInOverlay();
		fadeInHeader();
		playArrowAnimation(true);

		startCardAnimations(WIZARD_LOAD_DELAY);

		// Set directly rather than through setRegistrationState, so the static USER_CHOOSING
		// layout from updateViewsForState is not applied while the intro is still animating.
		mRegStatus = RegistrationState.REG_STATE_USER_CHOOSING;

	}

	/**
	 * Cancels only android.view.animation animations attached to each view; Animators and the
	 * runningAnimations list are left as they are.
	 */
	private void cancelAllAnimations() {
		if (logoImage != null && logoImage.getAnimation() != null) {
			logoImage.getAnimation().cancel();
		}
		if (headerText != null && headerText.getAnimation() != null) {
			headerText.getAnimation().cancel();
		}
		if (headerLayout != null && headerLayout.getAnimation() != null) {
			headerLayout.getAnimation().cancel();
		}

		if (firstLabel != null && firstLabel.getAnimation() != null) {
			firstLabel.getAnimation().cancel();
		}
		if (secondLabel != null && secondLabel.getAnimation() != null) {
			secondLabel.getAnimation().cancel();
		}
		if (thirdLabel != null && thirdLabel.getAnimation() != null) {
			thirdLabel.getAnimation().cancel();
		}
		if (fourthLabel != null && fourthLabel.getAnimation() != null) {
			fourthLabel.getAnimation().cancel();
		}
		if (fifthLabel != null && fifthLabel.getAnimation() != null) {
			fifthLabel.getAnimation().cancel();
		}

		if (topPanel != null && topPanel.getAnimation() != null) {
			topPanel.getAnimation().cancel();
		}
		if (bottomPanel != null && bottomPanel.getAnimation() != null) {
			bottomPanel.getAnimation().cancel();
		}
		if (overlayView != null && overlayView.getAnimation() != null) {
			overlayView.getAnimation().cancel();
		}
		if (contentLayout != null && contentLayout.getAnimation() != null) {
			contentLayout.getAnimation().cancel();
		}
		if (slideLayout != null && slideLayout.getAnimation() != null) {
			slideLayout.getAnimation().cancel();
		}
		if (arrowImage != null && arrowImage.getAnimation() != null) {
			arrowImage.getAnimation().cancel();
		}
	}

	/**
	 * Fades the overlay in from fully transparent over 800 ms after a 200 ms delay; it is made
	 * visible first so that the fade can be seen.
	 */
	private void fadeInOverlay() {
		if (overlayView != null) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(overlayView, "alpha", 0f, 1f);
		    anim.setDuration(800);
		    anim.setStartDelay(200);
		    overlayView.setVisibility(View.VISIBLE);
		    anim.start();
		}
	}

	/**
	 * Fades headerLayout in over 800 ms after a 200 ms offset, ending at 1000 ms; fillAfter keeps
	 * it opaque afterwards.
	 */
	private void fadeInHeader() {
	    AlphaAnimation fadeIn =
    			new AlphaAnimation(0.0f, 1.0f);
    	fadeIn.setDuration(800);
		fadeIn.setStartOffset(200);
	    fadeIn.setFillAfter(true);

	    if(headerLayout != null) {
	    	headerLayout.setVisibility(View.VISIBLE);
	    	headerLayout.startAnimation(fadeIn);
	    }
	}

	/**
	 * Moves the arrow from where playArrowAnimation parked it to one parent height above, in 200
	 * ms. The start offset is bottomLayout top minus arrow bottom minus 20 dp in pixels. At
	 * density 2.0, 20 dp is 40 px, so a top of 1500 and a bottom of 400 give a 1060 px start.
	 */
	private void slideArrowUp() {
		int namehgt= bottomLayout.getTop();
		int fullsize = arrowImage.getBottom();
	    DisplayMetrics dm = getResources().getDisplayMetrics();
		final float adjusted = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);

    	TranslateAnimation slideUp =
    			new TranslateAnimation(
    					Animation.RELATIVE_TO_SELF, 0.0f,
    					Animation.RELATIVE_TO_SELF, 0.0f,
    					Animation.ABSOLUTE, (namehgt - fullsize - adjusted),
    					Animation.RELATIVE_TO_PARENT, -1.0f);
    			slideUp.setDuration(200);
    			slideUp.setFillAfter(true);

		if(arrowImage != null) {
			arrowImage.startAnimation(slideUp);
		}
	}

	/**
	 * Start-button path. It first cancels the scheduled exits, which raises skipEndAction, and
	 * then replays the label exits with no delay so that the cards come in at once.
	 */
	private void revealChoices() {
		cancelRunningAnimations();

		startCardAnimations(0);

		slideArrowUp();

	}

	/**
	 * skipEndAction is raised after the loop, so the first end callback that reaches the
	 * first-label listener afterwards skips the transition and lowers the flag again.
	 */
	private void cancelRunningAnimations() {
		for (Animation anim : runningAnimations) {
			anim.cancel();
		}

		runningAnimations.clear();

		skipEndAction = true;
	}

	/**
	 * Fades only headerText, not headerLayout, out over 400 ms and keeps it at alpha 0.
	 */
	private void fadeOutHeader() {
		AlphaAnimation fadeOut =
    				new AlphaAnimation(1.0f, 0.0f);
    		fadeOut.setDuration(400);
    		fadeOut.setFillAfter(true);

		if(headerText != null) {
			headerText.startAnimation(fadeOut);
		}

	}

	/**
	 * Pushes both panels down by the full display height over 1000 ms through translationY, so
	 * they end just below the screen; the first-label end listener later sets them GONE.
	 */
	private void slideOutPanels() {
	    Point size = new Point();
	    getWindowManager().getDefaultDisplay().getSize(size);
	    int screenHeight = size.y;
	    ObjectAnimator anim = null;

	    if (topPanel != null) {
	    	anim = ObjectAnimator.ofFloat(topPanel, "translationY", 0, screenHeight);
	    	anim.setDuration(1000);
	    	anim.start();
	    }

	    if (bottomPanel != null) {
	    	anim = ObjectAnimator.ofFloat(bottomPanel, "translationY", 0, screenHeight);
	    	anim.setDuration(1000);
	    	anim.start();
	    }

	}

	/**
	 * Fades the content in from 400 ms to 1000 ms. Its end calls
	 * setRegistrationState(USER_CHOOSING), which reapplies the final wizard layout, including
	 * resetCountLabels.
	 */
	private void showContentLayout() {
		contentLayout.setVisibility(View.VISIBLE);

		AlphaAnimation fadeIn =
    				new AlphaAnimation(0.0f, 1.0f);
    		fadeIn.setDuration(600);
    		fadeIn.setStartOffset(400);
    		fadeIn.setFillAfter(true);
    		fadeIn.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					setRegistrationState(RegistrationState.REG_STATE_USER_CHOOSING);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {}

				@Override
				public void onAnimationStart(Animation arg0) {}

    		});

		contentLayout.startAnimation(fadeIn);
	}

	/**
	 * Animates the overlay from its current alpha to 1 when cr.a().r() is true and to 0 otherwise,
	 * over 2000 ms after a 900 ms delay; updateViewsForState uses the same rule for the static
	 * value.
	 */
	private void updateOverlayAlpha() {
		if (overlayView != null) {
			float newAlpha = 1.0f;

			if (!cr.a().r()) {
				newAlpha = 0.0f;
			}

			ObjectAnimator anim = ObjectAnimator.ofFloat(overlayView, "alpha", overlayView.getAlpha(), newAlpha);
		    anim.setDuration(2000);
		    anim.setStartDelay(900);
		    overlayView.setVisibility(View.VISIBLE);
		    anim.start();
		}

	}

	/**
	 * Slides slideLayout up from one parent height below its place to its place in 1000 ms,
	 * decelerating. fillAfter is false because the end point is the view's own layout position.
	 */
	private void slideInCards() {
		TranslateAnimation slideUp =
	    			new TranslateAnimation(
	    					Animation.RELATIVE_TO_SELF, 0.0f,
	    					Animation.RELATIVE_TO_SELF, 0.0f,
	    					Animation.RELATIVE_TO_PARENT, 1.0f,
	    					Animation.ABSOLUTE, 0.0f);
	    	slideUp.setInterpolator(new DecelerateInterpolator(1.0f));
	    	slideUp.setDuration(1000);
	    	slideUp.setStartOffset(0);
	    	slideUp.setFillAfter(false);
	    	slideUp.setAnimationListener(new AnimationListener() {

	    		@Override
	    		public void onAnimationEnd(Animation animation) {
	    			// Whichever comes second, this end or WIZARDS_DATA_LOADED, fills the pager:
	    			// here the transition flag is raised and the pager is filled only if the data
	    			// is already in.
	    			arrowImage.setVisibility(View.GONE);
	    			mTransitionToWizardDone = true;

	    			if (mWizardLoaded) {
	    				populateCardPager();
	    			}
	    		}

				@Override
				public void onAnimationRepeat(Animation arg0) {}

	    		@Override
	    		public void onAnimationStart(Animation animation) {
	    			// Made visible only as the slide begins; fadeToTitle also resets the three
	    			// label alphas.
	    			slideLayout.setVisibility(View.VISIBLE);
	    			fadeToTitle();
	    		}

	    	});

	    	slideLayout.startAnimation(slideUp);
	}

	/**
	 * Moves contentLayout up by one parent height in 750 ms and keeps it there; the listener's
	 * methods are all empty.
	 */
	private void slideOutContent() {
		TranslateAnimation slideOut =
    			new TranslateAnimation(
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_PARENT, -1.0f);
    		slideOut.setInterpolator(new DecelerateInterpolator(1.0f));
    		slideOut.setDuration(750);
    		slideOut.setStartOffset(0);
    		slideOut.setFillAfter(true);
			slideOut.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {}

				@Override
				public void onAnimationStart(Animation arg0) {}
    		});

		contentLayout.startAnimation(slideOut);
	}

	/**
	 * Moves slideLayout down by one parent height over 750 ms and keeps it there; the loading view
	 * is shown without its text as the slide starts.
	 */
	private void slideInLoadingView() {

		TranslateAnimation slideIn =
    			new TranslateAnimation(
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.ABSOLUTE, 0.0f,
    				Animation.RELATIVE_TO_PARENT, 1.0f);
    		slideIn.setInterpolator(new DecelerateInterpolator(1.0f));
    		slideIn.setDuration(750);
    		slideIn.setStartOffset(0);
    		slideIn.setFillAfter(true);
			slideIn.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {}

				@Override
				public void onAnimationStart(Animation arg0) {
					if (loadingView != null) {
    	                loadingView.setTextVisibility(false);
						loadingView.setVisibility(View.VISIBLE);
					}
				}
    		});

		slideLayout.startAnimation(slideIn);
	}

	/**
	 * The flag brackets the loop so that end callbacks fired by cancel see animationsCancelling as
	 * true; the list is emptied so that each animator is cancelled only once.
	 */
	private void cancelRunningAnimators() {
		animationsCancelling = true;

		if (runningAnimators != null) {
			for (Animator animator : runningAnimators) {
				animator.cancel();
			}

			runningAnimators.clear();
		}

		animationsCancelling = false;
	}

	/**
	 * Changing the state through here also applies that state's views via updateViewsForState.
	 */
	private void setRegistrationState(RegistrationState status) {
		mRegStatus = status;

		updateViewsForState();
	}

	/**
	 * Parks the arrow just above bottomLayout and then, after 5450 ms, slides it up by one parent
	 * height in 500 ms. That ends at 5950 ms, just before the card exits start at
	 * WIZARD_LOAD_DELAY (6000 ms). AnimationSet(false) lets each part keep its own interpolator.
	 */
	private void playArrowAnimation(boolean animated) {
		if (!resumed) {
			// played once the window gets focus
			layoutAnimationPending = true;
			return;
		}
		// Positions are read from laid-out views; before layout, getTop and getBottom return 0,
		// hence the wait for resume and focus.
		int namehgt= bottomLayout.getTop();
		int fullsize = arrowImage.getBottom();
	    DisplayMetrics dm = getResources().getDisplayMetrics();
		final float adjusted = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);

    	TranslateAnimation slideUp =
    			new TranslateAnimation(
    					Animation.ABSOLUTE, 0.0f,
    					Animation.ABSOLUTE, 0.0f,
    					Animation.ABSOLUTE, 0.0f,
    					Animation.ABSOLUTE, (namehgt - fullsize - adjusted));
    			slideUp.setDuration(animated ? 500 : 0);
    			slideUp.setStartOffset(0);
    			slideUp.setFillAfter(true);

    	TranslateAnimation slideOut =
    			new TranslateAnimation(
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_PARENT, -1.0f);
    		slideOut.setDuration(500);
    		slideOut.setStartOffset(5450);
    		slideOut.setFillAfter(true);

    		slideOut.setInterpolator(new AccelerateInterpolator(1.3f));

		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(slideUp);
		animationSet.addAnimation(slideOut);
		animationSet.setFillAfter(true);

		if(arrowImage != null) {
			arrowImage.startAnimation(animationSet);
		}
	}

	/**
	 * Fades continueText up to 0.95 in 500 ms and, after 2000 ms, fades the count out. When the
	 * set ends without a cancel, fadeInSelectedCount(4000) swaps them back 4000 ms later, so the
	 * two labels alternate until they are cancelled.
	 */
	private void fadeToContinue() {
		cancelRunningAnimators();

		ObjectAnimator anim1 = ObjectAnimator.ofFloat(selectedCountText, "alpha", selectedCountText.getAlpha(), 0.0f);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(continueText, "alpha", continueText.getAlpha(), 0.95f);
		anim2.setDuration(500);
		anim1.setDuration(500);
		anim1.setStartDelay(2000);
		AnimatorSet set = new AnimatorSet();
		set.play(anim1).with(anim2);
		set.addListener(new AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (!animationsCancelling) {
				    fadeInSelectedCount(4000);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animator) {}

			@Override
			public void onAnimationStart(Animator animator) {

			}
		});

		// The set and its children are all listed so that cancelRunningAnimators stops each of
		// them.
		runningAnimators.add(set);
		runningAnimators.add(anim1);
		runningAnimators.add(anim2);

		set.start();
	}

	/**
	 * Fades the count and continue labels to 0 and the title to 0.95 in 500 ms, with no follow-up
	 * step; on cancel the set drops its listeners.
	 */
	private void fadeToTitle() {
		cancelRunningAnimators();

		ObjectAnimator anim1 = ObjectAnimator.ofFloat(selectedCountText, "alpha", selectedCountText.getAlpha(), 0.0f);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(continueText, "alpha", continueText.getAlpha(), 0.0f);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(titleText, "alpha", titleText.getAlpha(), 0.95f);
		anim2.setDuration(500);
		anim1.setDuration(500);
		anim3.setDuration(500);
		AnimatorSet set = new AnimatorSet();
		set.play(anim1).with(anim3).with(anim2);
		set.addListener(new AnimatorListener() {

		 @Override
		 public void onAnimationEnd(Animator animation) {

		 }

		 @Override
		 public void onAnimationCancel(Animator animation) {
			 animation.removeAllListeners();
		 }

		 @Override
		 public void onAnimationRepeat(Animator animation) {}

		 @Override
		 public void onAnimationStart(Animator animation) {}
		});

		// Only the set is recorded; cancelling an AnimatorSet also cancels its children.
		runningAnimators.add(set);

		set.start();
	}

	/**
	 * Request codes shared by startActivityForResult, the Facebook helper and mPendingRequestCode;
	 * LOCAL_REQUEST marks the wait that follows every activity result.
	 */
	private static final int LOCAL_REQUEST = 666;
	private static final int REGISTER_REQUEST = 32611;
	private static final int FB_REQUEST = 32661;
	private static final int LOGIN_REQUEST = 32615;

	/**
	 * Delay in ms before the intro's label exits start; playArrowAnimation's 5450 + 500 ms timing
	 * ends just before it.
	 */
	private static final int WIZARD_LOAD_DELAY = 6000;

    /**
     * Non-zero while a sign-in request or its result is being handled; isRegistrationBlocked
     * refuses new requests until mHideLoadingRunnable resets it to 0.
     */
    private int mPendingRequestCode = 0;

    /**
     * Using one shared runnable lets beginActivityRequest cancel a queued hide with
     * removeCallbacks, so a late hide cannot clear a newer request.
     */
    private final Runnable mHideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            mPendingRequestCode = 0;
            hideLoadingView(false);
        }
    };

    /**
     * Waits 1234 ms before clearing the request code and hiding the loading view.
     */
    private void hideLoadingLater() {
        StitcherApp.getHandler().postDelayed(mHideLoadingRunnable, 1234L);
    }

    /**
     * Posted rather than run inline, so it runs after the current callback, and
     * beginActivityRequest can still remove it until then.
     */
    private void hideLoadingNow() {
        StitcherApp.getHandler().postDelayed(mHideLoadingRunnable, 0L);
    }

	/**
	 * Blocked while a request is pending, or whenever the state is anything but FIRST_SCREEN, for
	 * example during the intro or before onCreate's last updateViewsForState.
	 */
	private boolean isRegistrationBlocked() {
        return mPendingRequestCode != 0 ||
                mRegStatus != RegistrationState.REG_STATE_FIRST_SCREEN;
    }

	SectionsPagerAdapter cardAdapter;
	ViewPager viewPager;
	TabLayout tabLayout;
	private View cardOne;
	private View cardTwo;
	private View cardThree;
	private View cardFour;
	private Button startButton;

	ImageView logoImage;

	/**
	 * Sums the selections over every fragment the adapter holds, starting from 0.
	 */
	private void updateSelectedCount() {
		mSelectedCount = 0;
		for (int i = 0; i < cardAdapter.getCount(); i++) {
			WizardFragment fragment =
                    WizardFragment.class.cast(cardAdapter.getItem(i));
			mSelectedCount += fragment.getSelectedCount();
		}
	}

	/**
	 * Decodes wizards_bg at full sample size, center-crops it to the display size and sets it as
	 * the window background, behind all views.
	 */
	@SuppressLint("NewApi")
	private void setWindowBackground() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inDither = true;
		options.inScaled = true;

		Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.wizards_bg, options);
		Bitmap resizedBackground = centerCropBitmap(originalBitmap, screenWidth, screenHeight);
        BitmapDrawable winBackground = new BitmapDrawable(getResources(), resizedBackground);

		getWindow().setBackgroundDrawable(winBackground);
	}

	/**
	 * Used for the start button: it fades out in 200 ms after the given offset and stays
	 * invisible.
	 */
	private Animation createFadeOutAnimation(int offset) {
		AlphaAnimation fadeOut =
				new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(200);
		fadeOut.setStartOffset(offset);
		fadeOut.setFillAfter(true);

		return fadeOut;
	}

	/**
	 * A true argument shows the loading view and false hides it, with the text visibility flipped
	 * alongside. Nothing happens while the view is not attached to a window, and errors are logged
	 * rather than thrown.
	 */
	private void hideLoadingView(boolean visible) {
		try {
		    if (loadingView != null && loadingView.getWindowToken() != null) {
		        loadingView.setTextVisibility(!visible);
		        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		    }
		} catch (Exception e) {
			StitcherLogger.e(TAG, e);
		}
	}

	/**
	 * Builds six animations with the same offset, appends them to runningAnimations and starts
	 * them by index: the labels alternately slide out right and left, and the start button fades.
	 * Entries 0 to 5 are read back from the list, so they line up with the new animations only
	 * when the list was empty on entry, as it is after cancelRunningAnimations.
	 */
	private void startCardAnimations(int wizardLoadDelay) {
		Animation slideFromRight1 = createSlideFromRight(wizardLoadDelay);
		Animation slideFromLeft1 = createSlideFromLeft(wizardLoadDelay);
		Animation slideFromRight2 = createSlideFromRight(wizardLoadDelay);
		Animation slideFromLeft2 = createSlideFromLeft(wizardLoadDelay);
		Animation slideFromRight3 = createSlideFromRight(wizardLoadDelay);

		Animation fadeOut = createFadeOutAnimation(wizardLoadDelay);

		runningAnimations.add(slideFromRight1);
		runningAnimations.add(slideFromLeft1);
		runningAnimations.add(slideFromRight2);
		runningAnimations.add(slideFromLeft2);
		runningAnimations.add(slideFromRight3);

		runningAnimations.add(fadeOut);

		for (int i = 0; i < runningAnimations.size(); i++) {

			switch (i) {
			case 0:
				if(firstLabel != null) {
					firstLabel.startAnimation(runningAnimations.get(0));
					// Only the first label's animation carries the listener. All six share the
					// offset and the 200 ms duration, so its end marks the end of the exit.
					runningAnimations.get(0).setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							// Unless skipEndAction is set, this starts the card slide, the content
							// fade and the overlay change, then removes the panels from layout.
							if (!skipEndAction) {
								slideInCards();

								showContentLayout();

								updateOverlayAlpha();

								if (topPanel != null) {
									topPanel.setVisibility(View.GONE);
								}

								if (bottomPanel != null) {
									bottomPanel.setVisibility(View.GONE);
								}

							} else {
								skipEndAction = false;
							}
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {}
						});
				}

				break;
			case 1:
				if(secondLabel != null) {
					secondLabel.startAnimation(runningAnimations.get(1));
				}
				break;
			case 2:
				if(thirdLabel != null) {
					thirdLabel.startAnimation(runningAnimations.get(2));
				}

				break;
			case 3:
				if(fourthLabel != null) {
					fourthLabel.startAnimation(runningAnimations.get(3));
				}

				break;
			case 4:
				if(fifthLabel != null) {
					fifthLabel.startAnimation(runningAnimations.get(4));
				}

				break;
			case 5:
				if(startButton != null) {
					startButton.startAnimation(runningAnimations.get(5));
				}

				break;
			}
		}

	}

	/**
	 * Moves the view from its place to one parent width to the right over 200 ms after the offset,
	 * and keeps it there.
	 */
	private Animation createSlideFromRight(int offset) {
		TranslateAnimation slideFromRight =
    			new TranslateAnimation(
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_PARENT, 1.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f,
    				Animation.RELATIVE_TO_SELF, 0.0f);
		slideFromRight.setDuration(200);
		slideFromRight.setStartOffset(offset);
		slideFromRight.setFillAfter(true);

		return slideFromRight;
	}

	/**
	 * UNKNOWN advances to FIRST_SCREEN without touching any view, and PRE_WIZARD plays the intro.
	 * USER_CHOOSING and BUILDING_PLAYLIST set every view straight to that stage's final look,
	 * which is how a recreated activity skips the animations. Other states change nothing here.
	 */
	private void updateViewsForState() {
		if (mRegStatus == RegistrationState.REG_STATE_UNKNOWN) {
			mRegStatus = RegistrationState.REG_STATE_FIRST_SCREEN;
		} else if (mRegStatus == RegistrationState.REG_STATE_PLAYING_PRE_WIZARD_ANIM) {
			playIntroAnimations();
		} else if (mRegStatus == RegistrationState.REG_STATE_USER_CHOOSING) {
			if (headerText != null) {
				headerText.setVisibility(View.GONE);
			}

			if (mFakeBg != null && mFakeBgHidden) {
				mFakeBg.setVisibility(View.GONE);
			}

			if (topPanel != null) {
				topPanel.setVisibility(View.GONE);
			}

			if (bottomPanel != null) {
				bottomPanel.setVisibility(View.GONE);
			}

			if (overlayView != null) {
				overlayView.setVisibility(View.VISIBLE);
				float newAlpha = 1.0f;
				if (!cr.a().r()) {
					newAlpha = 0.0f;
				}
				overlayView.setAlpha(newAlpha);
			}

			if (headerLayout != null) {
		    	headerLayout.setVisibility(View.GONE);
		    	headerLayout.setAlpha(1.0f);
		    }

			if (arrowImage != null) {
				arrowImage.setVisibility(View.GONE);
			}

			// Only firstLabel is null-checked; the other four labels are used as if they exist
			// whenever it does.
			if (firstLabel != null) {
				firstLabel.setVisibility(View.GONE);
				secondLabel.setVisibility(View.GONE);
				thirdLabel.setVisibility(View.GONE);
				fourthLabel.setVisibility(View.GONE);
				fifthLabel.setVisibility(View.GONE);
			}

			if (slideLayout != null) {
				slideLayout.setVisibility(View.VISIBLE);
			}

			if (titleText != null) {
				titleText.setVisibility(View.VISIBLE);
				titleText.setAlpha(0.95f);
			}

			if (continueText != null) {
				continueText.setVisibility(View.VISIBLE);
			}

			if (selectedCountText != null) {
				selectedCountText.setVisibility(View.VISIBLE);
			}

			if (contentLayout != null) {
				contentLayout.setVisibility(View.VISIBLE);
			}

			if(startButton != null) {
				startButton.setVisibility(View.GONE);
			}

			// Leaves only the title showing; the count and continue labels wait at alpha 0 for the
			// animators.
			resetCountLabels();

		} else if (mRegStatus == RegistrationState.REG_STATE_BUILDING_PLAYLIST) {
			if (headerText != null) {
				headerText.setVisibility(View.GONE);
			}

			if (topPanel != null) {
				topPanel.setVisibility(View.GONE);
			}

			if (mFakeBg != null && mFakeBgHidden) {
				mFakeBg.setVisibility(View.GONE);
			}

			if (bottomPanel != null) {
				bottomPanel.setVisibility(View.GONE);
			}

			if (overlayView != null) {
				overlayView.setVisibility(View.VISIBLE);
				float newAlpha = 1.0f;
				if (!cr.a().r()) {
					newAlpha = 0.0f;
				}
				overlayView.setAlpha(newAlpha);
			}

			if (headerLayout != null) {
		    	headerLayout.setVisibility(View.GONE);
		    	headerLayout.setAlpha(1.0f);
		    }

			if (arrowImage != null) {
				arrowImage.setVisibility(View.GONE);
			}

			if (firstLabel != null) {
				firstLabel.setVisibility(View.GONE);
				secondLabel.setVisibility(View.GONE);
				thirdLabel.setVisibility(View.GONE);
				fourthLabel.setVisibility(View.GONE);
				fifthLabel.setVisibility(View.GONE);
			}

			if (slideLayout != null) {
				slideLayout.setVisibility(View.GONE);
			}

			if (titleText != null) {
				titleText.setVisibility(View.VISIBLE);
				titleText.setAlpha(0.95f);
			}

			if (continueText != null) {
				continueText.setVisibility(View.VISIBLE);
			}

			if (selectedCountText != null) {
				selectedCountText.setVisibility(View.VISIBLE);
			}

			if (contentLayout != null) {
				contentLayout.setVisibility(View.VISIBLE);
			}

			if(startButton != null) {
				startButton.setVisibility(View.GONE);
			}

            if (loadingView != null) {
                loadingView.setTextVisibility(true);
                loadingView.setVisibility(View.VISIBLE);
            }
		}
	}

	/**
	 * Mirror of createSlideFromRight: moves the view one parent width to the left over 200 ms
	 * after the offset.
	 */
	private Animation createSlideFromLeft(int offset) {
		TranslateAnimation slideFromLeft =
			new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_PARENT, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		slideFromLeft.setDuration(200);
		slideFromLeft.setStartOffset(offset);
		slideFromLeft.setFillAfter(true);

		return slideFromLeft;
	}

	/**
	 * Returns a one-element list holding a WizardFragment loading instance built from an empty
	 * Bundle.
	 */
	private List<WizardFragment> buildCardList() {
		List<WizardFragment> list = new ArrayList<WizardFragment>();
		Bundle bundle = new Bundle();

		WizardFragment fragment = WizardFragment.newLoadingInstance(bundle);
		list.add(fragment);

		return list;
	}

	/**
	 * Returns unchanged until both the adapter and the cards exist, and while the activity is
	 * finishing or destroyed. An empty card array still passes and leaves an empty pager. Each
	 * card keeps the fragment made for it through setListener, so refilling reuses the same
	 * fragments and their selections.
	 */
	private void populateCardPager() {
		if (cardAdapter == null || mWizardCards == null || isFinishedOrDestroyed()) {
			return ;
		}

        if (mFakeBg != null) {
            mFakeBg.setVisibility(View.GONE);
            mFakeBgHidden = true;
        }

		cardAdapter.clearFragments();
		for (WizardCard card : mWizardCards) {
            WizardFragment fragment = card.getListener();
        	if (fragment == null) {
        		// "search" cards get a SearchResultsFragment; every other type gets a
        		// WizardFragment.
        		if ("search".equals(card.getType())) {
        			fragment = SearchResultsFragment.newInstance(card);
        		} else {
        			fragment = WizardFragment.newInstance(card);
            	}

            	card.setListener(fragment);
            }

            cardAdapter.addFragment(fragment);
		}

        // Setting the adapter again makes the pager rebuild its pages from the refilled list.
        viewPager.setAdapter(cardAdapter);
		viewPager.invalidate();
		FontLoader.applyFont(tabLayout, getString(R.string.font_normal), true);
		cardAdapter.notifyDataSetChanged();
	}
	/**
	 * Fades continueText out after startOffset ms while the count rises to 0.95 and the title
	 * drops to 0, each over 500 ms. A normal end hands over to fadeToContinue, closing the loop;
	 * fadeInSelectedCount(4000) therefore ends at 4500 ms.
	 */
	private void fadeInSelectedCount(int startOffset) {
		cancelRunningAnimators();

		// Checked after the cancel, so a finishing activity still stops the loop but starts
		// nothing new.
		if (isFinishedOrDestroyed()) {
			return ;
		}

		ObjectAnimator continueWizardAnimator = ObjectAnimator.ofFloat(continueText, "alpha", continueText.getAlpha(), 0.0f);
		ObjectAnimator selectedCountAnimator = ObjectAnimator.ofFloat(selectedCountText, "alpha", selectedCountText.getAlpha(), 0.95f);
		ObjectAnimator titleTextAnimator = ObjectAnimator.ofFloat(titleText, "alpha", titleText.getAlpha(), 0.0f);
		titleTextAnimator.setDuration(500);
		selectedCountAnimator.setDuration(500);
		continueWizardAnimator.setDuration(500);
		continueWizardAnimator.setStartDelay(startOffset);

		AnimatorSet set = new AnimatorSet();
		set.play(continueWizardAnimator).with(selectedCountAnimator).with(titleTextAnimator);
		set.addListener(new AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (!animationsCancelling) {
				    fadeToContinue();
				}
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {}

			@Override
			public void onAnimationStart(Animator arg0) {}

		});

		runningAnimators.add(set);
		runningAnimators.add(selectedCountAnimator);
		runningAnimators.add(continueWizardAnimator);
		runningAnimators.add(titleTextAnimator);

		set.start();

	}

    /**
     * Drops any queued hide, records the request and shows the loading view; every sign-in handler
     * calls it before starting work.
     */
    private void beginActivityRequest(int requestCode) {
        StitcherApp.getHandler().removeCallbacks(mHideLoadingRunnable);
        mPendingRequestCode = requestCode;
        hideLoadingView(true);
    }

	/**
	 * Order matters here. The adapter and mFakeBg must exist before a restored pager is filled,
	 * and the saved state must be applied before the last updateViewsForState. That call also
	 * moves a fresh UNKNOWN state to FIRST_SCREEN.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome_to_stitcher_new);

		TextView versionTextView = TextView.class.cast(findViewById(R.id.version_text));
		versionTextView.setText("Version 3.9.8.60920");

        loadingView = (StitcherLoadingView) findViewById(R.id.loading_view);

        if (loadingView != null) {
            loadingView.setLabels("We're building", "your first playlist!");
            loadingView.setTextVisibility(true);
        }

		// On recreation, restores the cards, with an absent array becoming an empty one, and the
		// wizard flags. mRegStatus still holds its initial UNKNOWN here, because the saved ordinal
		// is read further down.
		if (savedInstanceState != null) {
			Parcelable[] wizardCardParcels =
                    savedInstanceState.getParcelableArray(mWizardCardsKey);

			if (wizardCardParcels == null) {
				mWizardCards = new WizardCard[0];
			} else {
				mWizardCards = new WizardCard[wizardCardParcels.length];
				for (int i = 0; i < wizardCardParcels.length; ++i) {
					mWizardCards[i] = WizardCard.class.cast(wizardCardParcels[i]);
				}
			}

			mWizardLoaded = savedInstanceState.getBoolean(mWizardHasLoadedKey);
			mTransitionToWizardDone = savedInstanceState.getBoolean(mTransitionToWizardKey) || mRegStatus == RegistrationState.REG_STATE_USER_CHOOSING;
			mFakeBgHidden = savedInstanceState.getBoolean(mWizardHasHiddenFakeBgKey) || mRegStatus == RegistrationState.REG_STATE_USER_CHOOSING;
		}


		List<WizardFragment> fragments = buildCardList();

		mFakeBg = findViewById(R.id.fake_bg);

		cardAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), new ArrayList<WizardFragment>());
		tabLayout = (TabLayout)findViewById(R.id.tabs);
		viewPager = (ViewPager)findViewById(R.id.container);

		viewPager.setAdapter(cardAdapter);
		// Hides any soft keyboard on each scroll callback; HIDE_NOT_ALWAYS leaves open a keyboard
		// that was shown with SHOW_FORCED.
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				InputMethodManager imm = InputMethodManager.class.cast
						(getSystemService(Context.INPUT_METHOD_SERVICE));
		        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			@Override
			public void onPageSelected(int arg0) {}

		});

		// A recreated activity refills the pager at once instead of waiting for the slide-in.
		if (savedInstanceState != null) {
			populateCardPager();
		}

	    //initialize views
	    headerText = (TextView) findViewById(R.id.header_text);
	    headerLayout = (RelativeLayout) findViewById(R.id.header_rel);
	    bottomLayout = (LinearLayout) findViewById(R.id.bottom_panel);

	    firstLabel = (TextView) findViewById(R.id.first_label);
		secondLabel = (TextView) findViewById(R.id.second_label);
		thirdLabel = (TextView) findViewById(R.id.third_label);
		fourthLabel = (TextView) findViewById(R.id.fourth_label);
		fifthLabel = (TextView) findViewById(R.id.fifth_label);

		slideLayout = (RelativeLayout)findViewById(R.id.bottom_rel);
		contentLayout = (RelativeLayout)findViewById(R.id.lay_container);

	    arrowImage = (ImageView) findViewById(R.id.down_arrow_img);

	    topPanel = (LinearLayout) findViewById(R.id.linear_layout);
	    bottomPanel = (RelativeLayout) findViewById(R.id.bottom);

		overlayView = (View) findViewById(R.id.cover_view);

		startButton = (Button) findViewById(R.id.btn_start);

		// mRegisterClicked stops repeated taps from restarting the reveal.
		if(startButton!=null){
                  startButton.setOnClickListener(new OnClickListener() {

				@Override
                   public void onClick(View v) {
                   	if(!mRegisterClicked){
                   		revealChoices();

                   		mRegisterClicked = true;
                   	}

                   }});
		}
		setWindowBackground();

		titleText = (TextView) findViewById(R.id.title_text);
		selectedCountText =  (TextView) findViewById(R.id.selected_count_text);
		continueText = (TextView) findViewById(R.id.continue_text);

		if(containerFont != null){
			if (titleText != null) {
				titleText.setTypeface(containerFont);
			}
			if (selectedCountText != null) {
				selectedCountText.setTypeface(containerFont);
			}
			if (continueText != null) {
				continueText.setTypeface(containerFont);
			}
		}

		// The two cu calls run on every tap. The playlist is requested only while the user is
		// choosing with at least one item selected, after the ids have been collected from all
		// pages.
		continueText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cu.a().q(true);
                cu.a().r(true);

				if (mRegStatus == RegistrationState.REG_STATE_USER_CHOOSING && mSelectedCount > 0) {
					slideInLoadingView();
					slideOutContent();

					collectCardIds();

					LoaderService.ProtocolLoader.loadPlaylist(mCategoryIdList, mSearchIdList, mFeedIdList);
				}
			}
		});

		userManager = cu.a();
		facebookSession = cs.a();

		// Both social flags survive recreation through the Bundle; a fresh start leaves both
		// false.
		facebookLinked = savedInstanceState != null && savedInstanceState.getBoolean(savedInstanceStateKey);
		registeredViaSocial = savedInstanceState != null && savedInstanceState.getBoolean(registerViaSocialKey);

		cardOne = (View) findViewById(R.id.step1_layout);
		cardTwo = (View) findViewById(R.id.step2_layout);
		cardThree = (View) findViewById(R.id.step3_layout);
		cardFour = (View) findViewById(R.id.step4_layout);

		if(cardFont != null){
			if (cardOne != null) {
				((TextView) cardOne.findViewById(R.id.step1_text)).setTypeface(cardFont);
			}
			if (cardTwo != null) {
				((TextView) cardTwo.findViewById(R.id.step2_text)).setTypeface(cardFont);
			}
			if (cardThree != null) {
				((TextView) cardThree.findViewById(R.id.step3_text)).setTypeface(cardFont);
			}
			if (cardFour != null) {
				((TextView) cardFour.findViewById(R.id.step4_text)).setTypeface(cardFont);
			}
		}

		// The saved ordinal goes through fromOrdinal, so an unknown value restarts at UNKNOWN and
		// is advanced to FIRST_SCREEN.
		if (savedInstanceState != null) {
			mRegStatus = RegistrationState.fromOrdinal
                    (savedInstanceState.getInt("registration_status_bundle"));
			updateViewsForState();
		}

		// Applies only when cr.a().r() and cr.a().q() both hold. The side margins are a fraction
		// of the screen width (SortOptions.ratioSecond when cr.a().ae(), else ratioFirst), and the
		// top and bottom come from dimension resources. The params are changed before the first
		// layout pass, so they apply without requestLayout.
		if (cr.a().r() && cr.a().q()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)slideLayout.getLayoutParams();
		    DisplayMetrics metrics = getResources().getDisplayMetrics();

		    int scalePx1;   // side margin value

		    if (cr.a().ae()) {
		    	scalePx1 = (int) ((metrics.widthPixels) * SortOptions.ratioSecond);
		    } else {
		    	scalePx1 = (int) ((metrics.widthPixels) * SortOptions.ratioFirst);
		    }

		    int screenpx = (int) getResources().getDimension(R.dimen.step2_scalePx3);   // top px
		    int bottompx = (int)getResources().getDimension(R.dimen.step2_scalePx4);   // bottom px

	        params.leftMargin = scalePx1;
	        params.rightMargin = scalePx1;
	        params.topMargin = screenpx;
	        params.bottomMargin = bottompx;
		}


		// Sorts each listed fragment's selected ids into the three lists by card type; any type
		// other than feed, search or category is ignored.
		for (WizardFragment wizardFragment : fragments) {
			ArrayList<Long> checkedIds = wizardFragment.getSelectedIds();
			String type = wizardFragment.getCardType();
			if ("feed".equals(type)) {
				mFeedIdList.addAll(checkedIds);
			} else if ("search".equals(type)) {
				mSearchIdList.addAll(checkedIds);
			} else if ("category".equals(type)){
				mCategoryIdList.addAll(checkedIds);
			}
		}

		// For a fresh start this moves UNKNOWN to FIRST_SCREEN, which unblocks the sign-in
		// handlers.
		updateViewsForState();
	}

	/**
	 * Ends the flow with RESULT_CANCELED instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Calls userManager.J() and then starts PostService with the UPDATE_FACEBOOK_SETTINGS action.
	 */
	protected void updateFacebookSettings() {
        userManager.J();

		StitcherApp.launchService(new Intent(StitcherApp.getContext(), PostService.class)
				.setAction("UPDATE_FACEBOOK_SETTINGS"));
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "onPause()");
		}

		super.onPause();
	}

	/**
	 * Recounts the selections, for example after recreation or on return from another activity,
	 * and restarts the count/continue loop when there are any.
	 */
	@Override
	public void onResume() {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "onResume()");
		}

		super.onResume();
		resumed = true;


    	updateSelectedCount();
    	updateSelectedCountText(mSelectedCount);

    	if (mSelectedCount > 0) {
    	    fadeInSelectedCount(0);
    	}
	}

	/**
	 * Every result first marks LOCAL_REQUEST, which blocks the sign-in handlers and shows the
	 * loading view; each branch decides how that ends. Codes outside the switch keep the loading
	 * view up until a broadcast or a later step runs the hide runnable.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.VERBOSE) {
			StitcherLogger.d(TAG, "onActivityResult(): requestCode = " + requestCode + " : resultCode = " + resultCode + " : data = " + UrlUtils.bundleToString(data));
		}

        beginActivityRequest(LOCAL_REQUEST);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REGISTER_REQUEST:
			//normal registration
			if (resultCode == RESULT_OK) {
				// A successful registration with no data goes on to the wizard; non-null data is
				// used as the intent that opens the login screen, with the single-top and
				// clear-top flags.
				if (data == null) {

                    hideLoadingView(false);
					if (!mWizardLoaded) {
						LoaderService.ProtocolLoader.loadWizard();
					}
					// The request code stays LOCAL_REQUEST until playIntroAnimations posts the
					// hide runnable.
					setRegistrationState(RegistrationState.REG_STATE_PLAYING_PRE_WIZARD_ANIM);
				} else {
					startActivityForResult(data.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            LOGIN_REQUEST);
				}
			} else {
                hideLoadingLater();
			}
			break;

		case LOGIN_REQUEST:
			if (resultCode == RESULT_OK) {
				finishSuccessfully();
			} else {
				hideLoadingLater();
			}
			break;
		}
	}

	/**
	 * Set when the Facebook dialog completes, and saved under registerViaSocialKey.
	 */
	private boolean registeredViaSocial = false;
	/**
	 * Takes a View like a click handler and returns at once when registration is blocked;
	 * otherwise it marks FB_REQUEST and opens the dialog through facebookSession. Every callback
	 * returns early once the activity is finishing or destroyed. Cancel and the errors schedule
	 * the hide and call userManager.F(), and the errors also offer login.
	 */
	public void registerViaFacebook(View v) {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "registerViaFacebook()");
		}

        if (isRegistrationBlocked()) {
            return;
        } else {
            beginActivityRequest(FB_REQUEST);
        }

		facebookSession.a(this, AppConfig.FACEBOOK_APP_ID, FB_REQUEST, new DialogListener() {

			@Override
			public void onCancel() {
				StitcherLogger.d(TAG, "facebook.onCancel()");

                if (isFinishedOrDestroyed()) {
                    return;
                }

				hideLoadingLater();

                userManager.F();
			}

			@Override
			public void onComplete(Bundle values) {
				StitcherLogger.d(TAG, "facebook.onComplete()");

                if (isFinishedOrDestroyed()) {
                    return;
                }

				facebookLinked = true;
				registeredViaSocial = true;

				// On completion the loading view stays up; the values go to facebookSession.a, and
				// facebookLinked is read when user data arrives.
				facebookSession.a(values);
			}

			@Override
			public void onError(DialogError e) {
				StitcherLogger.e(TAG, "facebook.onError()", e);

                if (isFinishedOrDestroyed()) {
                    return;
                }

				hideLoadingLater();

                userManager.F();

				showUserExistsDialog(e);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				StitcherLogger.e(TAG, "facebook.onFacebookError()", e);

                if (isFinishedOrDestroyed()) {
                    return;
                }

				hideLoadingLater();

                userManager.F();

				showUserExistsDialog(e);
			}
        });
    }

    /**
     * A Facebook registration failed (an error of the dialog or of Facebook): the profile's
     * account may exist already, so signing in is offered.
     */
    private void showUserExistsDialog(Throwable error) {
        // The positive button goes through loginViaEmail, so it opens the login screen only once
        // isRegistrationBlocked is false, after the delayed hide has reset the request code.
        StitcherLogger.d(TAG, "showUserExistsDialog(): " + error.getLocalizedMessage());
        new android.app.AlertDialog.Builder(new android.view.ContextThemeWrapper(this, R.style.Theme_Stitcher_AlertDialog))
                .setTitle(R.string.user_exists_dialog_title)
                .setMessage(R.string.user_exists_dialog_item)
                .setPositiveButton(R.string.user_exists_dialog_positive, (dialog, which) -> loginViaEmail(null))
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    private static final int GPLUS_SIGN_IN_REQUEST = 32695;

    /**
     * Uses the same gating as the other handlers, with the hand-off done by ct.a().a(this).
     */
    public void registerViaGooglePlus(View v) {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "registerViaGooglePlus()");
		}

        if (isRegistrationBlocked()) {
            return;
        } else {
            beginActivityRequest(GPLUS_SIGN_IN_REQUEST);
        }

        ct.a().a(this);
	}

	/**
	 * Opens LoginActivity under LOGIN_REQUEST; a RESULT_OK from it finishes this activity with
	 * RESULT_OK.
	 */
	public void loginViaEmail(View v) {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "loginViaEmail()");
		}

		if (isRegistrationBlocked()) {
			return;
		} else {
			beginActivityRequest(LOGIN_REQUEST);
		}

		Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(loginIntent, LOGIN_REQUEST);
	}

	/**
	 * Opens RegistrationActivity under REGISTER_REQUEST; onActivityResult then goes on to the
	 * wizard or the login screen.
	 */
	public void registerViaEmail(View v) {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "registerViaEmail()");
		}

        if (isRegistrationBlocked()) {
            return;
        } else {
            beginActivityRequest(REGISTER_REQUEST);
        }

		Intent registerIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
		registerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(registerIntent, REGISTER_REQUEST);
	}

	@Override
	protected void onStart() {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "onStart()");
		}

		super.onStart();

		// Registered here and unregistered in onStop, so broadcasts are handled only while the
		// activity is started.
		mLocalReceiver.registerLocalReceiver();

		long userId = userManager.q();

		// a stored user id means a session already exists, so the user is loaded right away
		if (userId != 0) {
			if (AppConfig.DEBUG) {
				StitcherLogger.d(TAG, "onStart(): LOADING USER id = " + userId);
			}

			LoaderService.ProtocolLoader.loadUser(false);
		}
	}

	@Override
	protected void onStop() {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "onStop()");
		}

		super.onStop();

		mLocalReceiver.unregisterLocalReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (AppConfig.DEBUG) {
			StitcherLogger.d(TAG, "onSaveInstanceState()");
		}

		super.onSaveInstanceState(outState);
		// mWizardCards may be null here; it then reads back as an empty array. The status is
		// stored by ordinal for fromOrdinal.
		outState.putParcelableArray(mWizardCardsKey, mWizardCards);
		outState.putBoolean(mWizardHasLoadedKey, mWizardLoaded);

		outState.putBoolean(savedInstanceStateKey, facebookLinked);
		outState.putBoolean(registerViaSocialKey, registeredViaSocial);

		outState.putInt("registration_status_bundle", mRegStatus.ordinal());

		outState.putBoolean(mTransitionToWizardKey, mTransitionToWizardDone);
		outState.putBoolean(mWizardHasHiddenFakeBgKey, mFakeBgHidden);
	}

	/**
	 * Scales by the larger of the two ratios so that the target is fully covered, centres the
	 * result and clips the overflow. For example, a 1000x500 bitmap going into 1080x1920 gives
	 * scales of 1.08 and 3.84; 3.84 is used, so a 3840x1920 image is drawn at left -1380, top 0.
	 */
	public Bitmap centerCropBitmap(Bitmap bmp, int width, int height) {

		int originalBitmapWidth = bmp.getWidth();
		int originalBitmapHeight = bmp.getHeight();

		float xScale = (float) width / originalBitmapWidth;
		float yScale = (float) height / originalBitmapHeight;
		float scale = Math.max(xScale, yScale);

		float scaledWidth = scale * originalBitmapWidth;
		float scaledHeight = scale * originalBitmapHeight;

		float left = (width - scaledWidth) / 2;
		float top = (height - scaledHeight) / 2;

		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
		Bitmap dest = Bitmap.createBitmap(width, height, bmp.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(bmp, null, targetRect, null);
		return dest;
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		// Replays the arrow animation that playArrowAnimation deferred; the flag is cleared first
		// so that it plays only once.
		if (focus && layoutAnimationPending) {
			layoutAnimationPending = false;
			playArrowAnimation(true);
		}

		super.onWindowFocusChanged(focus);
	}

	public void updateSelectedCountText(int numTiles) {
		// The text is built from mSelectedCount; for example, 3 gives "3 items selected.".
		selectedCountText.setText(mSelectedCount + " items selected.");
	}

	/**
	 * Shows all three labels but sets the count and continue labels to alpha 0, so that only the
	 * title is seen until the animators run.
	 */
	public void resetCountLabels(){
		titleText.setVisibility(View.VISIBLE);
		selectedCountText.setVisibility(View.VISIBLE);
		continueText.setVisibility(View.VISIBLE);
		selectedCountText.setAlpha(0.0f);
		continueText.setAlpha(0.0f);
	}

	/**
	 * The Bundle is not read; the selections are recounted from the pager and the count label
	 * fades in right away.
	 */
	protected void restoreSelection(Bundle data) {
		updateSelectedCount();
		updateSelectedCountText(mSelectedCount);

		fadeInSelectedCount(0);
	}

	/**
	 * Clears and refills the three id lists from every page, so repeated taps do not pile up ids;
	 * ids repeated across pages are kept.
	 */
	public void collectCardIds() {
		mCategoryIdList.clear();
		mSearchIdList.clear();
		mFeedIdList.clear();

		for (int i = 0; i < cardAdapter.getCount(); i++) {
			WizardFragment fragment = WizardFragment.class.cast(cardAdapter.getItem(i));
			ArrayList<Long> checkedIds = fragment.getSelectedIdList();
			String type = fragment.getCardType();
			if ("feed".equals(type)) {
				mFeedIdList.addAll(checkedIds);
			} else if ("search".equals(type)) {
				mSearchIdList.addAll(checkedIds);
			} else if ("category".equals(type)){
				mCategoryIdList.addAll(checkedIds);
			}
		}
	}

	/**
	 * After an unselect, zero selections fall back to the title; otherwise the count animation
	 * restarts.
	 */
	protected void restoreStateWithCards(Bundle data) {
		updateSelectedCount();
		updateSelectedCountText(mSelectedCount);

		if (mSelectedCount == 0) {
			fadeToTitle();
		} else {
		    fadeInSelectedCount(0);
		}
	}

}
