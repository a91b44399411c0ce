/*
 * Plays a short frame animation on an image button. start() disables clicks, refills the frame
 * list and posts a runnable that shows one frame per second, then restores the idle image and
 * re-enables clicks. Each frame is a Number whose intValue() is a drawable resource id, and
 * populateFrames() sets the frame order.
 */
package com.pelvarel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelvarel.app.R;

import java.util.ArrayList;
import java.util.List;

public class CountdownTimerImageButton extends ImageButton {

	protected List<Number> frames = new ArrayList<>();
	protected int idleResId = R.drawable.timer;
	protected int currentFrame = -1;
	final protected Runnable frameUpdater = new Runnable() {
		@Override
		public void run() {
			// currentFrame starts at -1, so the pre-increment shows index 0 first; with three
			// frames the image changes at 0, 1 and 2 seconds and the idle image returns at 3
			// seconds.
			if (++currentFrame < frames.size()) {
                CountdownTimerImageButton.this.setImageResource(frames.get(currentFrame).intValue());
                CountdownTimerImageButton.this.postDelayed(this, 1000);
			}
			else {
				CountdownTimerImageButton.this.setImageResource(idleResId);
				setClickable(true);
			}
		}
	};
	
	public CountdownTimerImageButton(Context context) {
		super(context);
	}

	public CountdownTimerImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CountdownTimerImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void start() {
		setClickable(false);
		frames.clear();
		// The list is cleared and the index reset before refilling, so frames from an earlier run
		// neither pile up nor shift the starting frame.
		currentFrame = -1;
		populateFrames();
		post(frameUpdater);
	}
	
	protected Number firstFrame = new Number() {

		@Override
		public double doubleValue() {
			return this.intValue();
		}

		@Override
		public float floatValue() {
			return this.intValue();
		}

		@Override
		public int intValue() {
			return R.drawable.timer_1;
		}

		@Override
		public long longValue() {
			return this.intValue();
		}};
	
	protected Number secondFrame = new Number() {

		@Override
		public double doubleValue() {
			return this.intValue();
		}

		@Override
		public float floatValue() {
			return this.intValue();
		}

		@Override
		public int intValue() {
			return R.drawable.timer_2;
		}

		@Override
		public long longValue() {
			return this.intValue();
		}};
		
	protected Number thirdFrame = new Number() {

		@Override
		public double doubleValue() {
			return this.intValue();
		}

		@Override
		public float floatValue() {
			return this.intValue();
		}

		@Override
		public int intValue() {
			return R.drawable.timer_3;
		}

		@Override
		public long longValue() {
			return this.intValue();
		}};
		
	protected void populateFrames() {
	    frames.add(firstFrame);
	    frames.add(secondFrame);
	    frames.add(thirdFrame);
	}
}
