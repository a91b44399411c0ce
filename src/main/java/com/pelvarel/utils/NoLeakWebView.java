package com.pelvarel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view built on the application context, so a page that outlives its screen keeps no
 * reference to the activity. Until a screen sets its own client, NoLeakWebViewClient reports error
 * pages and opens links outside the view.
 */
public class NoLeakWebView extends WebView {
    private static final String TAG = NoLeakWebView.class.getSimpleName();

    public NoLeakWebView(Context context) {
        super(context.getApplicationContext());
        setWebViewClient(new NoLeakWebViewClient());
    }

    public NoLeakWebView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        setWebViewClient(new NoLeakWebViewClient());
    }

    public NoLeakWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        setWebViewClient(new NoLeakWebViewClient());
    }

    public static String getLogTag() {
        return TAG;
    }
}
