package com.pelvarel.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvarel.app.StitcherApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's typefaces, by font family name (e.g. "sans-serif-light", as the font_* strings give
 * them), each made once.
 */
public final class FontLoader {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private FontLoader() {
    }

    public static synchronized Typeface getTypeface(String family) {
        Typeface typeface = typefaces.get(family);
        if (typeface == null) {
            typeface = Typeface.create(family, Typeface.NORMAL);
            typefaces.put(family, typeface);
        }
        return typeface;
    }

    /** The typeface named by a string resource. */
    public static Typeface getTypeface(int familyRes) {
        return getTypeface(StitcherApp.getAppContext().getString(familyRes));
    }

    /** Sets the font on the view, or on every text view inside it (e.g. a TabLayout's tabs). */
    public static void applyFont(View view, String family, boolean bold) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(getTypeface(family), bold ? Typeface.BOLD : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), family, bold);
            }
        }
    }
}
