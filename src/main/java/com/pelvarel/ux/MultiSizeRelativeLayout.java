/*
 * A RelativeLayout that reports each size change to one optional resize listener, and reads two
 * pixel dimensions from the BoundedView styleable when it is inflated from XML.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelvarel.app.StyleResources;
import com.pelvarel.listeners.MyOnResizeListener;

public class MultiSizeRelativeLayout extends RelativeLayout {

	private final static String TAG = MultiSizeRelativeLayout.class.getSimpleName();
	private final int mMaxWidth;
    private final int mMaxHeight;
    private MyOnResizeListener mListener;

	public MultiSizeRelativeLayout(Context context) {
		super(context);
		// Built from code there are no attributes, so both bounds are 0.
		mMaxWidth = 0;
		mMaxHeight = 0;
	}
	
	public MultiSizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, StyleResources.Styleables.BoundedView);
		// Indexes 0 and 1 of the styleable give the width and height bounds, and a missing
		// attribute yields 0; the TypedArray is recycled once both are read.
		mMaxWidth = styledAttrs.getDimensionPixelSize(0, 0);
        mMaxHeight = styledAttrs.getDimensionPixelSize(1, 0);
        styledAttrs.recycle();
	}
	
	public MultiSizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, StyleResources.Styleables.BoundedView);
		mMaxWidth = styledAttrs.getDimensionPixelSize(0, 0);
        mMaxHeight = styledAttrs.getDimensionPixelSize(1, 0);
        styledAttrs.recycle();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	    super.onSizeChanged(w, h, oldw, oldh);
	    // The listener runs after super, so the layout's own size handling is done first; with no
	    // listener set, size changes go unreported.
	    if (mListener != null) {
	    	mListener.onResize(this, w, h, oldw, oldh);
	    }
	}

	/**
	 * Replaces any earlier listener, and passing null stops notifications.
	 */
	public void setOnResizeListener(MyOnResizeListener listener) {
		mListener = listener;
	}
}
