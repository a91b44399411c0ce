/*
 * Shows the email campaign settings page in a WebView, with a progress bar over it. onCreate takes
 * the Uri.Builder returned by bd.c for the base address, adds channel=email and header=false query
 * parameters, enables JavaScript and loads the result. ProgressWebViewClient shows the bar when a
 * page starts loading and hides it when the page finishes, so the bar tracks every navigation
 * inside the view. The home action closes the activity.
 */
package com.pelvarel.app;

import android.graphics.Bitmap;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.support.v7.bd;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class EmailSettingsActivity extends ActionBarHelper {
    private static final String TAG = EmailSettingsActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Created together with the activity, so it already exists when onCreate attaches it. Its
     * callbacks use progressBar, which onCreate assigns before the first load starts.
     */
    private ProgressWebViewClient pageListener = new ProgressWebViewClient();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.email_settings_title);
        setContentView(R.layout.progress_web_view);
        progressBar = ProgressBar.class.cast(findViewById(R.id.progress_web_view_progress_bar));
        webView = WebView.class.cast(findViewById(R.id.progress_web_view_web_view));
        webView.setWebViewClient(pageListener);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        final Builder builder = bd.c("https://www.podcasts.example/campaign-manager.php");
        builder.appendQueryParameter("channel", "email");
        builder.appendQueryParameter("header", "false");
        final String url = builder.toString();
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class ProgressWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Every page start shows the bar again until the matching onPageFinished hides it.
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }

}
