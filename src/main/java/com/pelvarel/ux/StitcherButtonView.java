/*
 * A Button whose typeface comes from a font name given in XML through the StitcherTextView
 * styleable, or from the app's default_font string when none is given. Each constructor runs
 * applyAttributes after super and the typeface is looked up through FontLoader; in the layout
 * editor the font name is shown as the button text instead.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelvarel.app.R;
import com.pelvarel.app.StyleResources;
import com.pelvarel.utils.FontLoader;

public class StitcherButtonView extends Button {
	
	public StitcherButtonView(Context context) {
		super(context);
		applyAttributes(context, null, 0);
	}
	
	public StitcherButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs, 0);
	}
	
	public StitcherButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs, defStyle);
	}
	
	protected void applyAttributes(final Context context,
            final AttributeSet attrs, final int defStyle) {

        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, StyleResources.Styleables.StitcherTextView, defStyle, 0);
        try {
        	// Index 0 of the styleable holds the font name; a null or empty value falls back to
        	// default_font.
        	String customFont = styledAttrs.getString(0);
        	if (TextUtils.isEmpty(customFont)) {
        		customFont = context.getString(R.string.default_font);
        	}
        	// The editor preview loads no font; an empty button shows the font name so it can be
        	// seen which font applies.
        	if (isInEditMode()) {
        		if (TextUtils.isEmpty(getText())) {
        			setText(customFont);
        		}
        	}
        	else {
	        	Typeface typeFace = FontLoader.getTypeface(customFont);
	        	// If FontLoader returns no typeface, the button keeps its current one.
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
