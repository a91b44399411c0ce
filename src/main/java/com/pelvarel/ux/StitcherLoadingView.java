/*
 * Draws a loading indicator of four squares in a 2x2 grid centred on the screen width, whose
 * colours rotate one position clockwise every 250 ms, with two optional lines of text below.
 * computeLayout fixes all sizes and positions once, at construction, from the display metrics.
 * onDraw paints from them and starts the colour loop on the first frame, after which animateColors
 * reschedules itself through tickRunnable. setVisibility restarts the cycle when the view is shown
 * and stops it otherwise, and leaving the window stops it too.
 */
package com.pelvarel.ux;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.View;

import com.pelvarel.app.R;

public class StitcherLoadingView extends View {

	
	/**
	 * Starting colours in order: bars 1 to 4 begin at colors[0] to colors[3]. Field initializers
	 * run after View's constructor, so getResources() works here.
	 */
	private final int[] colors = {getResources().getColor(R.color.devlist_header_divider),
			getResources().getColor(R.color.pref_three_across_group_title_color),
			getResources().getColor(R.color.green),
			getResources().getColor(R.color.blue)};
	private final Paint bar1Paint = new Paint();
	private final Paint bar2Paint = new Paint();
	private final Paint bar3Paint = new Paint();
	private final Paint bar4Paint = new Paint();
	private final Paint textPaint = new Paint();
	private boolean showText;
	private int screenWidth;
	private int screenHeight;
	private int barSize;
	private int barCenterY;
	private int textY;
	private int barCenterYLandscape;
	private int textYLandscape;
	
	/**
	 * Each square sits barSize / 1.8 from the centre on both axes; with barSize 60 that is about
	 * 33.3 px, leaving a gap of about 6.7 px between squares 60 px wide.
	 */
	private final float gapScale = 1.8f;
	private final int textSize = getResources().getDimensionPixelSize(R.dimen.default_text_size_large);
	/**
	 * A new colour step starts every 250 ms while each colour change lasts 255 ms, so each step
	 * begins from whatever colour the previous one reached.
	 */
	private final long frameDelayMs = 250;
	private final long animDurationMs = 255;
	
	/**
	 * -1 means the cycle has not started; onDraw and setVisibility use it to reset the colours and
	 * start animating.
	 */
	private int frameIndex = -1;
	private String firstLine = "";
	private String secondLine = "";
	
	private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			animateColors();
		}
	};
	/**
	 * Redraws on every animator frame, since changing a Paint's colour does not repaint the view
	 * by itself.
	 */
	private final ValueAnimator.AnimatorUpdateListener updateListener =
			new ValueAnimator.AnimatorUpdateListener() {
		
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			invalidate();
		}
	};

	public StitcherLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		computeLayout();
		
	}
	
	/**
	 * For a 1080 x 1920 display: barSize = 60, barCenterY = 1920 * 4 / 15 = 512, textY = 512 + 2 *
	 * 60 * 13 / 10 = 668, barCenterYLandscape = 384, textYLandscape = 540.
	 */
	private void computeLayout() {
		showText = false;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		barSize = screenWidth / 18;
		barCenterY = screenHeight * 4 / 15;
		textY = barCenterY + 2 * barSize * 13 / 10;
		barCenterYLandscape = screenHeight / 5;
		textYLandscape = barCenterYLandscape + 2 * barSize * 13 / 10;
	}
	
	private void animateColors() {
		// Cancelling any pending tick before posting the next keeps at most one tick from here
		// queued, however often this is called.
		removeCallbacks(tickRunnable);
		postDelayed(tickRunnable, frameDelayMs);
		
		// Bar n moves to colors[3 - (frameIndex + k) % 4], with k = 0, 3, 2, 1 for bars 1 to 4. At
		// frameIndex 0 that gives colours 3, 0, 1, 2, so each bar takes the colour of the bar
		// before it clockwise (top-left, top-right, bottom-right, bottom-left).
		frameIndex++;
		// ObjectAnimator sets the Paint through its color property, starting from the colour it
		// has now.
		ObjectAnimator a1 = ObjectAnimator.ofObject(bar1Paint,
	    		"color", colorEvaluator, bar1Paint.getColor(), colors[3 - (frameIndex) % 4]);
		a1.setDuration(animDurationMs);
		a1.addUpdateListener(updateListener);

	    ObjectAnimator a2 = ObjectAnimator.ofObject(bar2Paint,
	    		"color", colorEvaluator, bar2Paint.getColor(), colors[3 - (frameIndex + 3) % 4]);
	    a2.setDuration(animDurationMs);
	    a2.addUpdateListener(updateListener);

	    ObjectAnimator a3 = ObjectAnimator.ofObject(bar3Paint,
	    		"color", colorEvaluator, bar3Paint.getColor(), colors[3 - (frameIndex + 2) % 4]);
	    a3.setDuration(animDurationMs);
	    a3.addUpdateListener(updateListener);

	    ObjectAnimator a4 = ObjectAnimator.ofObject(bar4Paint,
	    		"color", colorEvaluator, bar4Paint.getColor(), colors[3 - (frameIndex + 1) % 4]);
	    a4.setDuration(animDurationMs);
	    a4.addUpdateListener(updateListener);

	    AnimatorSet s = new AnimatorSet();
	    s.play(a1).with(a2).with(a3).with(a4);
	    s.start();
	}
	
	/**
	 * No redraw is requested here; new labels appear on the next frame, which the colour loop
	 * triggers while it runs.
	 */
	public void setLabels(String first, String second) {
		firstLine = first;
		secondLine = second;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the tick loop so no further steps are scheduled after the view leaves the window.
		removeCallbacks(tickRunnable);
		super.onDetachedFromWindow();
	}

    public void onDraw(Canvas canvas) {
    	
    	if (frameIndex < 0) {
    		bar1Paint.setColor(colors[0]);
    		bar2Paint.setColor(colors[1]);
    		bar3Paint.setColor(colors[2]);
    		bar4Paint.setColor(colors[3]);
    	}
    	
    	// Orientation is checked on every draw to choose between the two sets of positions fixed
    	// in computeLayout.
    	int currentBarY = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    			? barCenterY : barCenterYLandscape;
    	int currentTextY = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    			? textY : textYLandscape;
    	
	    bar1Paint.setStrokeWidth(3);
	    // Positions use the screen width, not the view width. Bar 1 is top-left: with screenWidth
	    // 1080 and barSize 60 it spans x from 540 - 30 - 33.3 = 476.7 to 540 + 30 - 33.3 = 536.7.
	    canvas.drawRect(screenWidth / 2 + -barSize / 2 - barSize / gapScale,
	    		currentBarY - barSize / 2 - barSize / gapScale,
	    		screenWidth / 2 + barSize / 2 - barSize / gapScale, 
	    		(float)currentBarY + barSize / 2 - barSize / gapScale,
	    		bar1Paint);
	    
	    bar2Paint.setStrokeWidth(3);
	    // Bar 2 is top-right, shifted right of centre by the same offset.
	    canvas.drawRect(screenWidth / 2 + -barSize / 2 + barSize / gapScale,
	    		currentBarY - barSize / 2 - barSize / gapScale,
	    		screenWidth / 2 + barSize / 2 + barSize / gapScale, 
	    		(float)currentBarY + barSize / 2 - barSize / gapScale,
	    		bar2Paint);
	    
	    bar3Paint.setStrokeWidth(3);
	    // Bar 3 is bottom-right.
	    canvas.drawRect(screenWidth / 2 + -barSize / 2 + barSize / gapScale,
	    		currentBarY - barSize / 2 + barSize / gapScale,
	    		screenWidth / 2 + barSize / 2 + barSize / gapScale, 
	    		(float)currentBarY + barSize / 2 + barSize / gapScale,
	    		bar3Paint);
	    
	    bar4Paint.setStrokeWidth(3);
	    // Bar 4 is bottom-left.
	    canvas.drawRect(screenWidth / 2 + -barSize / 2 - barSize / gapScale,
	    		currentBarY - barSize / 2 + barSize / gapScale,
	    		screenWidth / 2 + barSize / 2 - barSize / gapScale, 
	    		(float)currentBarY + barSize / 2 + barSize / gapScale,
	    		bar4Paint);
	    
	    if (showText) {
	    	textPaint.setTextSize(textSize);
	    	textPaint.setTextAlign(Align.CENTER);
	    	textPaint.setColor(getResources().getColor(R.color.lightgray));
		    // Both lines are centred at half the screen width, and the second sits one text size
		    // below the first.
		    canvas.drawText(firstLine, screenWidth / 2, currentTextY, textPaint);
		    canvas.drawText(secondLine, screenWidth / 2, currentTextY + textSize, textPaint);
	    }
	    
	    // The first draw starts the colour loop; after that animateColors keeps itself going.
	    if (frameIndex < 0) {
	    	animateColors();
	    }
    }
    
    public void setTextVisibility(boolean visibility) {
    	showText = visibility;
    }
    
    @Override
    public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    	// Showing the view resets the colours and frameIndex and starts a fresh cycle at once,
    	// leaving frameIndex at 0. Any other visibility only cancels the next tick, and a colour
    	// animation already running finishes its 255 ms.
    	if (visibility == View.VISIBLE) {
    		bar1Paint.setColor(colors[0]);
    		bar2Paint.setColor(colors[1]);
    		bar3Paint.setColor(colors[2]);
    		bar4Paint.setColor(colors[3]);
    		frameIndex = -1;
    	    animateColors();
    	}
    	else {
    		removeCallbacks(tickRunnable);
    	}
    }

}
