/*
 * A TextView that applies a custom typeface named in XML, using the StitcherTextView styleable and
 * the same default_font fallback as StitcherButtonView. Each constructor runs applyAttributes
 * after super, and the FontLoader lookup is skipped in the layout editor.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvarel.app.R;
import com.pelvarel.app.StyleResources;
import com.pelvarel.utils.FontLoader;

public class StitcherTextView extends TextView {
	
	public StitcherTextView(Context context) {
		super(context);
		applyAttributes(context, null, 0);
	}
	
	public StitcherTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs, 0);
	}
	
	public StitcherTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs, defStyle);
	}
	
	protected void applyAttributes(final Context context,
            final AttributeSet attrs, final int defStyle) {

        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, StyleResources.Styleables.StitcherTextView, defStyle, 0);
        try {
        	// Index 0 of the styleable holds the font name; a null or empty value falls back to
        	// the default_font string.
        	String customFont = styledAttrs.getString(0);
        	if (TextUtils.isEmpty(customFont)) {
        		customFont = context.getString(R.string.default_font);
        	}
        	// The editor preview gets no custom font; a null result from FontLoader leaves the
        	// current typeface in place.
        	if (!isInEditMode()) {
	        	Typeface typeFace = FontLoader.getTypeface(customFont);
	        	if (typeFace != null) {
	        		setTypeface(typeFace);
	        	}
        	}
        } finally {
            // Recycling in finally returns the TypedArray even if the lookup throws.
            styledAttrs.recycle();
        }
	}

}
