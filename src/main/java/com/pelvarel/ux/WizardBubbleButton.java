/*
 * A RelativeLayout that inflates the view_wizard_bubble layout into itself and plays a short scale
 * bounce when clicked. The bounce is five ScaleAnimations chained through their end listeners,
 * each pivoting on the view's bottom centre, ending back at full size.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.pelvarel.app.R;

public class WizardBubbleButton extends RelativeLayout {
	
	/**
	 * Scale factors for the bounce, applied to both axes: shrink to 0.98, grow to 1.04, then
	 * settle through 0.99 and 1.02 back to 1.0.
	 */
	private final float baseScale = 1.0f;
	private final float overshootHigh = 1.04f;
	private final float undershootLow = .98f;
	private final float settleHigh = 1.02f;
	private final float settleLow = .99f;
	
	/**
	 * Registered in the constructor; a later setOnClickListener call from outside replaces it and
	 * the bounce no longer plays.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			playBounceAnimation();
		}
	};

	public WizardBubbleButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// The inflated children are attached directly to this layout.
		inflate(context, R.layout.view_wizard_bubble, this);
		setOnClickListener(clickListener);
	}
	
    private void playBounceAnimation() {
    	// Every step pivots at the horizontal centre (0.5) and the bottom edge (1.0) of the view,
    	// so the bubble grows and shrinks from its base.
    	Animation a1 = new ScaleAnimation(baseScale, undershootLow, baseScale, undershootLow,
    			Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1.0f);
    	Animation a2 = new ScaleAnimation(undershootLow, overshootHigh, undershootLow, overshootHigh,
    			Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1.0f);
    	Animation a3 = new ScaleAnimation(overshootHigh, settleLow, overshootHigh, settleLow,
    			Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1.0f);
    	Animation a4 = new ScaleAnimation(settleLow, settleHigh, settleLow, settleHigh,
    			Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1.0f);
    	Animation a5 = new ScaleAnimation(settleHigh, baseScale, settleHigh, baseScale,
    			Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1.0f);


    	// Each step's end starts the next, running a1 through a5 in order; a5's end does nothing,
    	// which leaves the view at scale 1.0.
    	a1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				WizardBubbleButton.this.startAnimation(a2);
			}
		});
    	a2.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				WizardBubbleButton.this.startAnimation(a3);
			}
		});
    	a3.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				WizardBubbleButton.this.startAnimation(a4);
			}
		});
    	a4.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				WizardBubbleButton.this.startAnimation(a5);
			}
		});
    	a5.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
    	
    	// a1 lasts 165 ms and each later step 350 * 3 / 10 = 105 ms, so a full bounce takes 165 +
    	// 4 * 105 = 585 ms.
    	int dur = 350;
    	a1.setDuration(165);
    	a2.setDuration(dur * 3 / 10);
    	a3.setDuration(dur * 3 / 10);
    	a4.setDuration(dur * 3 / 10);
    	a5.setDuration(dur * 3 / 10);
    	startAnimation(a1);
    }

}
