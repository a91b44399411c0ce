package com.pelvarel.app;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base client of the app's web views. shouldOverrideUrlLoading answers true for a link that
 * leaves the page for another address (a web, mail, phone or store link): the caller then opens it
 * outside the view. Scripts and blank pages stay in the view.
 */
public class StitcherWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = (url == null) ? null : Uri.parse(url).getScheme();
        return scheme != null && !"javascript".equalsIgnoreCase(scheme) && !"about".equalsIgnoreCase(scheme);
    }
}
