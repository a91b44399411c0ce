/*
 * Shows a network-loaded image that fades in from transparent instead of appearing at once; it
 * keeps all of StationsNetworkImageView's URL loading and placeholder handling, so every bitmap
 * that loading passes to setImageBitmap goes through the fade.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

public class FadeInNetworkImageView extends StationsNetworkImageView {
    public FadeInNetworkImageView(Context context) {
		super(context);
	}
    
    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Layer 0 is transparent and layer 1 is the bitmap, and startTransition(300) blends from
        // the first to the second over 300 ms.
        TransitionDrawable td =
                new TransitionDrawable(new Drawable[] {
                new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                new BitmapDrawable(getResources(), bitmap)
                });
        setImageDrawable(td);
        td.startTransition(300);
    }
}
