/*
 * Turns WebView failures into WEB_VIEW_ERROR broadcasts along two paths. Load errors are reported
 * straight from onReceivedError with their code and description. Pages that do load but carry a
 * server-error title are caught in onPageFinished, which matches the normalized title in
 * processTitle. Any link the user follows is handed to an outside activity instead of loading in
 * the view.
 */
package com.pelvarel.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;

import org.apache.http.HttpStatus;

import java.util.Locale;

/**
 * WebView client that reports error pages as broadcasts and opens links outside of the web view.
 */
class NoLeakWebViewClient extends WebViewClient {

	@Override
	public void onPageFinished(
			final WebView view,
			final String url) {
		// A null view or title becomes an empty string, which matches no error title. Other titles
		// are trimmed and lower-cased with Locale.US so the fixed lower-case cases match on any
		// device locale; for example " 404 Not Found" becomes "404 not found".
		final String title = (null == view) ? null : view.getTitle();
		this.processTitle(
				((null == title) ? ("") : (title.trim().toLowerCase(Locale.US))),
				url);
	}

	@Override
	public void onReceivedError(
			final WebView view,
			final int errorCode,
			final String description,
			final String failingUrl) {
		if (AppConfig.DEBUG)
			StitcherLogger.d(NoLeakWebView.getLogTag(), "onReceivedError(): errorCode = " + errorCode + " : description = " + description + " : url = " + failingUrl);
		// The extra joins the code and the description with a space, whereas processTitle sends
		// the matched title.
		StitcherApp.broadcast(new Intent("WEB_VIEW_ERROR").putExtra("com.pelvarel.app.EXTRA_ERROR", errorCode + " " + description));
	}

	@Override
	public boolean shouldOverrideUrlLoading(
			final WebView view,
			final String url) {
		// Returning true on every path stops the WebView from loading the URL itself. If starting
		// the activity throws, for example when no app handles the URL, the exception is logged
		// and the tap does nothing.
		try {
			if (AppConfig.DEBUG)
				StitcherLogger.d(NoLeakWebView.getLogTag(), "shouldOverrideUrlLoading(): starting activity for url = " + url + " : web view title = " + view.getTitle());
			view.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (final Exception e) {
			StitcherLogger.e(NoLeakWebView.getLogTag(), e);
		}
		return true;
	}

	/**
	 * Broadcasts an error when the page title is a known error page title.
	 */
	private void processTitle(
			final String title,
			final String url) {
		if (AppConfig.DEBUG)
			StitcherLogger.d(NoLeakWebView.getLogTag(), "onPageFinished(): url = " + url + " : web view title = " + title);
		// -1 marks an unrecognised title; it matches no case in the second switch, so nothing is
		// broadcast.
		int errorCode = -1;

		switch (title) {
			case "400 bad request":
				errorCode = HttpStatus.SC_BAD_REQUEST;
				break;
			case "401 unauthorized":
				errorCode = HttpStatus.SC_UNAUTHORIZED;
				break;
			case "402 payment required":
				errorCode = HttpStatus.SC_PAYMENT_REQUIRED;
				break;
			case "403 forbidden":
				errorCode = HttpStatus.SC_FORBIDDEN;
				break;
			case "404 not found":
				errorCode = HttpStatus.SC_NOT_FOUND;
				break;
			case "405 method not allowed":
				errorCode = HttpStatus.SC_METHOD_NOT_ALLOWED;
				break;
			case "406 not acceptable":
				errorCode = HttpStatus.SC_NOT_ACCEPTABLE;
				break;
			case "407 proxy authentication required":
				errorCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
				break;
			case "408 request timeout":
				errorCode = HttpStatus.SC_REQUEST_TIMEOUT;
				break;
			case "409 conflict":
				errorCode = HttpStatus.SC_CONFLICT;
				break;
			case "410 gone":
				errorCode = HttpStatus.SC_GONE;
				break;
			case "500 internal error":
				errorCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				break;
			case "500 internal server error":
				errorCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				break;
			case "501 not implemented":
				errorCode = HttpStatus.SC_NOT_IMPLEMENTED;
				break;
			case "502 bad gateway":
				errorCode = HttpStatus.SC_BAD_GATEWAY;
				break;
			case "503 service temporarily overloaded":
				errorCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
				break;
			case "504 gateway timeout":
				errorCode = HttpStatus.SC_GATEWAY_TIMEOUT;
				break;
			case "505 http version not supported":
				errorCode = HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED;
				break;
			case "webpage not available":
				errorCode = HttpStatus.SC_NOT_ACCEPTABLE;
				break;
		}

		// Every title mapped above reaches the broadcast, and its extra is the normalized title
		// rather than the number; both 500 wordings share one code.
		switch (errorCode) {

			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_UNAUTHORIZED:
			case HttpStatus.SC_PAYMENT_REQUIRED:
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_METHOD_NOT_ALLOWED:
			case HttpStatus.SC_NOT_ACCEPTABLE:
			case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
			case HttpStatus.SC_REQUEST_TIMEOUT:
			case HttpStatus.SC_CONFLICT:
			case HttpStatus.SC_GONE:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			case HttpStatus.SC_NOT_IMPLEMENTED:
			case HttpStatus.SC_BAD_GATEWAY:
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
			case HttpStatus.SC_GATEWAY_TIMEOUT:
			case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
				StitcherApp.broadcast(new Intent("WEB_VIEW_ERROR").putExtra("com.pelvarel.app.EXTRA_ERROR", title));
				break;
		}
	}
}
