/*
 * Shows the account-deletion web page in a WebView and closes itself once the form has been
 * submitted. onCreate sets a userID cookie for the page URL and then loads the page. Each time a
 * page finishes, the client injects script that hooks every input whose type is button or submit
 * to FORMOUT.processFormSubmitted, then schedules delayedCheckTask after retryDelayMs. That task
 * sends the whole page HTML to FORMOUT.processAllHTML every 500 ms until timeoutMs has passed
 * since the last page finish, then finishes the activity if formSubmitted is true. The handler,
 * webView and timing fields are shared between the WebView callbacks and that task.
 */
package com.pelvarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.cu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.LoginRequest;
import com.pelvarel.utils.NoLeakWebView;
import com.pelvarel.utils.StitcherLogger;

public class DeleteAccountActivity extends BaseActivity {
	
	private static final String TAG = DeleteAccountActivity.class.getSimpleName();
	private NoLeakWebView webView = null;
    Handler handler = null;

    /**
     * Read only by delayedCheckTask once the window has expired; if it is still false then, the
     * activity stays open and polling simply stops. The only writer shown here is
     * setFormSubmitted.
     */
    private boolean formSubmitted = false;
    private String successValue = "SUCCESS";
    /**
     * Regular expression matching a title element that contains "Webpage not available" or "Not
     * Found"; it is handed out through getPageNotFoundPattern.
     */
    private String pageNotFoundPattern = "<title>.*(Webpage not available|Not Found).*</title>";

    /**
     * Delay between a page finishing and the first HTML check.
     */
    private long retryDelayMs = 5000;
    /**
     * Polling window measured from lastPageFinishedTime. With the 5000 ms delay and 500 ms steps,
     * a page finished at time 0 is checked at about 5000, 5500 and so on up to 30000 ms, roughly
     * 51 checks before the task stops.
     */
    private long timeoutMs = 30000;
    /**
     * Reset on every page finish, so a newly loaded page restarts the whole window. It is 0 until
     * the first page finishes.
     */
    private long lastPageFinishedTime = 0;

    // Accessors used by the FORMOUT JavaScript interface.
    static String getPageNotFoundPattern(DeleteAccountActivity activity) {
        return activity.pageNotFoundPattern;
    }

    /**
     * Returns the stored value so a caller can use the call inline.
     */
    static boolean setFormSubmitted(DeleteAccountActivity activity, boolean formSubmitted) {
        activity.formSubmitted = formSubmitted;
        return formSubmitted;
    }

    static String getSuccessValue(DeleteAccountActivity activity) {
        return activity.successValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.account_deletion_header));
		setContentView(R.layout.dialog_delete_account);
        handler = new Handler();

		try {
			// webView stays null if the view is missing or is not a NoLeakWebView;
			// configureWebView and loadPage then do nothing.
			webView = NoLeakWebView.class.cast(findViewById(R.id.delete_account_web_view));
		} catch (Exception e) {
		};
		configureWebView();
		
    	// The int from prefs.q() is encoded into the userID cookie value.
    	cu prefs = cu.a();
        int userId = prefs.q();

        LoginRequest lrq = new LoginRequest();
        String cookieString = "userID=" + lrq.encodeUserId(userId) + "; path=/";
        String pageUrl = AppConfig.backendUrl("https://www.podcasts.example/delete-account.php");
        // The cookie is stored for the URL returned by AppConfig.backendUrl before loadPage runs,
        // so the first request for that page already carries it.
        CookieManager.getInstance().setCookie(pageUrl, cookieString);

		loadPage(pageUrl, false);
	}

    private void configureWebView() {
        if (webView != null)
        {
            webView.getSettings().setJavaScriptEnabled(true);
            // Page script reaches this bridge as window.FORMOUT, and both injected scripts call
            // it.
            webView.addJavascriptInterface(new DeleteAccountActivity$FormOutInterface(this), "FORMOUT");
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);	
            webView.getSettings().setSupportZoom(true);

            // With caching off and the cache and history cleared, each load fetches the page again
            // instead of showing a stored copy.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheEnabled(false);
            webView.clearCache(true);	
            webView.clearHistory();

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(final WebView view, final String url) {

                    super.onPageFinished(view, url);

                    if (AppConfig.DEBUG) {
                        StitcherLogger.i(TAG, "DeleteAccount onPageFinished URL: " + url);
                    }

                    // Posting defers the injection to the view's message queue, so it runs after
                    // onPageFinished has returned.
                    view.post(new Runnable()
                    {
                        public void run()
                        {  
                                // Each click on a matching input calls processFormSubmitted.
                                // Script errors go to processScriptError with a label that shows
                                // which try block failed.
                                view.loadUrl( "javascript:(function() { try {" +
                                              "function parseForm(event) {" +
                                              "try {" +
                                                  "    window.FORMOUT.processFormSubmitted();" +
                                              "} catch(e) {window.FORMOUT.processScriptError('jsInjectCode Exception:' + e.message);}" +
                                              "}" +
                                              "try {" +
                                                  "   var inputs = document.getElementsByTagName('input');" +
                                                  "   for (var i = 0; i < inputs.length; i++) {" +
                                                  "       if (inputs[i].getAttribute('type') == 'button' || inputs[i].getAttribute('type') == 'submit')" +
                                                  "           inputs[i].addEventListener('click', parseForm, false);" +
                                                  "   }" +
                                              "} catch(e) {window.FORMOUT.processScriptError('jsInjectCode2 Exception:' + e.message);}"+
                                              "} catch(e) {window.FORMOUT.processScriptError(e.message);} })()" 
                                );

                                lastPageFinishedTime = System.currentTimeMillis();
                                // Removing any pending check before posting keeps a single polling
                                // chain. A second page finish restarts both the 5 s delay and the
                                // timeout window.
                                handler.removeCallbacks(delayedCheckTask);
                                handler.postDelayed(delayedCheckTask, retryDelayMs);
                        }
                    });
                }
            });
        }
    }

    protected void loadPage(String url, boolean showDialog)
    {
        if (webView != null)
            webView.loadUrl(url);
    }

    @Override
    public void onBackPressed()
    {
        // Closes through finish without calling the superclass handler; any exception is logged
        // rather than thrown.
        try {
            finish();
        } catch (Exception e) {
            StitcherLogger.e(TAG, "onBackPressed exception: " + e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        try {
            try {
                // Pending checks are cancelled before the view is destroyed, so delayedCheckTask
                // cannot post script to it afterwards.
                handler.removeCallbacks(delayedCheckTask);

                if (webView != null)
                    webView.destroy();
            } catch (Exception e) {
                StitcherLogger.e(TAG, "onDestroy exception: " + e.getMessage());
            }
        } finally {
            // Runs even when cleanup throws, so super.onDestroy is always reached.
            webView = null;
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "onOptionsItemSelected(): id = " +
                    item.getItemId() +" : title = "+item.getTitle());
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go up
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final Runnable delayedCheckTask = new Runnable()
    {
        public void run()
        {
            try {
                // Copied into a local so the posted Runnable uses this same instance; a null
                // webView throws here, and the catch below logs it.
                final WebView view = webView;

                view.post(new Runnable()
                {
                    public void run()
                    {  
                        view.loadUrl( "javascript:(function() { try {" + 
                                      "try {" +
                                          "var data = document.documentElement.outerHTML; " +
                                          "window.FORMOUT.processAllHTML(data);" + 
                                      "} catch(e) {window.FORMOUT.processScriptError('jsInjectCodeGetAllHTML Exception:' + e.message);}" +
                                      "} catch(e) {window.FORMOUT.processScriptError(e.message);} })()" 
                        );
                    }
                });

                // Reposts itself while still inside the window. Once timeoutMs has elapsed it
                // stops, and finishes the activity only if the form was submitted.
                if ((System.currentTimeMillis() - lastPageFinishedTime) < timeoutMs)
                    handler.postDelayed(delayedCheckTask, 500);
                else if (formSubmitted)
                {
                    if (AppConfig.DEBUG)
                        StitcherLogger.i(TAG, "mDelayedCheckResult closing dialog after timeout as the form was submitted" );

                    finish();
                }
            } catch (Exception e) {
                StitcherLogger.e(TAG, "mDelayedCheckResult exception: " + e.getMessage());
            }
        }
    };


}
