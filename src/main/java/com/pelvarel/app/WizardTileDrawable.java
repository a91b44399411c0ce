/*
 * Clips this layout's children to a rounded rectangle inset by its padding. The path is rebuilt in
 * onSizeChanged and applied in dispatchDraw. Only the children are clipped, since the layout's own
 * background is drawn before dispatchDraw runs.
 */
package com.pelvarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class WizardTileDrawable extends RelativeLayout
{
	private final Path path = new Path();

	public WizardTileDrawable(Context context)
	{
		super(context);
		configureLayerType();
	}

	public WizardTileDrawable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		configureLayerType();
	}

	public WizardTileDrawable(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		configureLayerType();
	}

	private void configureLayerType()
	{
		// Only API 17 and older switch to a software layer; newer versions keep the default layer
		// type.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Canvas.clipPath does not work on hardware-accelerated canvases before API 18, so
			// these versions need a software layer for the clip to apply.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{

		canvas.clipPath(path);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		this.path.reset();
		int pR = this.getPaddingRight(), pL = this.getPaddingLeft(), pB = this.getPaddingBottom();
		RectF r = new RectF(this.getPaddingLeft(), this.getPaddingTop(), w - pR, h - pB);
		// Corner radius is 7 pixels on both axes. For example, a 200×100 view with 10 padding on
		// each side gets the rectangle (10, 10, 190, 90).
		this.path.addRoundRect(r, 7, 7, android.graphics.Path.Direction.CW);

	}

}
