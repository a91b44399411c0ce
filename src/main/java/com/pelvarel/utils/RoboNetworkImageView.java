/*
 * Draws a Volley network image cropped toward one side, so only the part that fits the view
 * relative to a reference size is shown. setImageBitmap keeps the full bitmap, and the next onDraw
 * crops it once, scaling by the ratio of the view size to alignWidth and alignHeight, then shows
 * the crop. The side and the reference size come from layout attributes in init, or from the
 * setters.
 */
package com.pelvarel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.app.StyleResources;

public class RoboNetworkImageView extends NetworkImageView {
	
	public static enum AlignSide {
		/** no alignment (as the simple image view) */
		NONE(0),
		
		/** align to right side */
		RIGHT(1),
		
		/** align to left side */
		LEFT(2),
		
		/** align to bottom side */
		BOTTOM(3),
		
		/** align to top side */
		TOP(4),
		
		/** unknown alignment (probably invalid) */
		UNKNOWN(-1);
		
		
		// ---
		// --- STATIC
		// ---
		
		
		public static AlignSide valueOf(int value) {
			// A value that matches no constant maps to UNKNOWN instead of throwing; for example, 7
			// gives UNKNOWN.
			for (AlignSide side : AlignSide.values())
				if (side.value == value)
					return side;
			return UNKNOWN;
		}
		
		
		// ---
		// --- API
		// ---
		
		
		public int value() {
			return value;
		}
		
		
		// ---
		// --- IMPL
		// ---
		
		
		private int value;
		
		private AlignSide(int value) {
			this.value = value;
		}

	}
	
	
	// ---
	// --- CONST
	// ---
	
	
	protected static final int DEFAULT_ALIGN_HEIGHT = 56250;
	protected static final int DEFAULT_ALIGN_WIDTH = 100000;
	
	
	// ---
	// --- PROTECTED
	// ---
	
	
	protected Bitmap uncroppedBitmap;
	protected AlignSide alignSide = AlignSide.NONE;
	protected int alignHeight = DEFAULT_ALIGN_HEIGHT;
	protected int alignWidth = DEFAULT_ALIGN_WIDTH;
	
	
	// ---
	// --- API
	// ---
	
	

	public int getAlignHeight() {
		return alignHeight;
	}
	
	public AlignSide getAlignSide() {
		return alignSide;
	}
	
	public int getAlignWidth() {
		return alignWidth;
	}
	
	public void setAlignHeight(int alignHeight) {
		this.alignHeight = alignHeight;
	}
	
	public void setAlignSide(AlignSide alignSide) {
		this.alignSide = alignSide;
	}
	
	public void setAlignWidth(int alignWidth) {
		this.alignWidth = alignWidth;
	}
	
	/** @see ImageView#setImageBitmap(Bitmap) */
	public void setImageBitmap(Bitmap bm) {
		// Storing the original here is what makes onDraw crop it. onDraw then calls
		// super.setImageBitmap directly, so the cropped copy does not replace this field.
		uncroppedBitmap = bm;
		super.setImageBitmap(bm);
	}
	
	
	// ---
	// --- IMPL
	// ---
	
	
	public RoboNetworkImageView(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	public RoboNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RoboNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	protected void init(Context context, AttributeSet attrs, int defStyle) {
		// Without attrs the layout size is 0 x 0, so the styled attribute or the default is used.
		// match_parent and wrap_content are negative and also fall back, so only an explicit
		// positive layout size overrides the attribute.
		ViewGroup.LayoutParams layoutParams = (attrs != null) ? new ViewGroup.LayoutParams(context, attrs) : new ViewGroup.LayoutParams(0, 0);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleResources.Styleables.RoboImageView, defStyle, 0);
		try {
			// styleable indices: 0 = align side, 1 = align height, 2 = align width
			alignSide = AlignSide.valueOf(typedArray.getInt(0, alignSide.value()));
			
			alignWidth = (layoutParams.width > 0) ? (layoutParams.width) : (typedArray.getDimensionPixelSize(2, alignWidth));
			alignHeight = (layoutParams.height > 0) ? (layoutParams.height) : (typedArray.getDimensionPixelSize(1, alignHeight));
		} finally {
			typedArray.recycle();
		}
	}
	
	protected void onDraw(Canvas canvas) {
		if (uncroppedBitmap != null) {
			int x = 0;
			int y = x;
			int uncroppedBitmapWidth = uncroppedBitmap.getWidth();
			int uncroppedBitmapHeight = uncroppedBitmap.getHeight();
			int viewWidth = this.getWidth();
			int viewHeight = this.getHeight();
			
			// The ratios are capped at 1, so a view at least as large as the reference keeps the
			// whole bitmap dimension.
			float r_x = Math.min((float)viewWidth / (float)alignWidth, (float)1);
			float r_y = Math.min((float)viewHeight / (float)alignHeight, (float)1);
			
			int width, height;
			
			switch (alignSide) {
				case NONE: // nop
					width = uncroppedBitmapWidth;
					height = uncroppedBitmapHeight;
					break;
				
				case LEFT:
					width = Math.max(1, Math.round(uncroppedBitmapWidth * r_x));
					height = Math.max(1, Math.round(uncroppedBitmapHeight * r_y));
					break;
					
				// Example: a 200 x 100 bitmap in a 100 x 100 view with a 200 x 100 reference gives
				// r_x 0.5 and r_y 1, so x = 100 and y = 0, and the right-hand 100 x 100 half is
				// kept; LEFT would keep the left half, starting from x = 0.
				case RIGHT:
					// Offsets are capped at the last pixel and sizes floored at 1, which keeps the
					// crop at least one pixel wide and tall.
					x = Math.min(Math.round(uncroppedBitmapWidth - (uncroppedBitmapWidth * r_x)), uncroppedBitmapWidth - 1);
					y = Math.min(Math.round(uncroppedBitmapHeight - (uncroppedBitmapHeight * r_y)), uncroppedBitmapHeight - 1);
					width = Math.max(1, Math.round(uncroppedBitmapWidth - x));
					height = Math.max(1, Math.round(uncroppedBitmapHeight - y));
					break;
					
				case TOP:
					// TODO: implement
					throw new RuntimeException("TOP alignment is not yet implemented");
					
				case BOTTOM:
					// TODO: implement
					throw new RuntimeException("BOTTOM alignment is not yet implemented");
					
				default:
					throw new RuntimeException("unsupported alignment value");
			}
			
			Bitmap croppedBitmap = Bitmap.createBitmap(uncroppedBitmap, x, y, width, height);
			// Clearing the field makes later draws reuse the cropped image until setImageBitmap
			// supplies a new bitmap.
			uncroppedBitmap = null;
			super.setImageBitmap(croppedBitmap);
		}
		super.onDraw(canvas);
	}
	
}
