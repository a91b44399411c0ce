/*
 * Asks for a username and password for a feed identified by the feedId extra. submitLogin checks
 * the username, shows progress, builds a LoginRequest from cr.a().s() and the password, and passes
 * it with the username to LoaderService.ProtocolLoader.authenticateFeed. The outcome arrives as a
 * local FEED_LOADED broadcast, received only between onStart and onStop. A match on feedId hides
 * progress and then either shows an error or closes the screen.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.cr;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.FontLoader;
import com.pelvarel.utils.LoginRequest;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

public class SubscriptionLoginActivity extends BaseActivity {
    private static final String LOG_TAG = SubscriptionLoginActivity.class.getSimpleName();

    private EditText usernameField;
    private EditText passwordField;
    private TextView statusText;

    private View progressView;

    /**
     * Zero means absent, and onCreate finishes at once in that case. The receiver ignores
     * broadcasts carrying any other feed id.
     */
    private long feedId;

    /**
     * Acts only on FEED_LOADED for this feedId. If the stored podcast is pinned, the error text is
     * shown and the screen stays open. Otherwise, including when no podcast is found, the activity
     * finishes.
     */
    private StitcherBroadcastReceiver authReceiver = new StitcherBroadcastReceiver("FeedAuthenticationReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            switch(action) {
                case "FEED_LOADED":
                    if (feedId == intent.getLongExtra("feedId", 0L)) {
                        progressView.setVisibility(View.GONE);

                        Podcast podcast = PlaylistStore.getInstance().getPodcast(feedId);

                        if (podcast != null && podcast.isPinned()) {
                            statusText.setText(getString(R.string.unable_to_subscribe_error));
                        } else {
                            finish();
                        }
                    }
                    break;
            }
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("FEED_LOADED");
            super.registerLocalReceiver(intentFilter);
        }
    };

    /**
     * Clears earlier field errors first so only the current check's error shows. An empty username
     * stops the request and focuses that field, but an empty password is still sent.
     */
    private void submitLogin() {
        usernameField.setError(null);
        passwordField.setError(null);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.empty_username));

            usernameField.requestFocus();
            return;
        }

        statusText.setText(getString(R.string.subscription_login_connecting));
        progressView.setVisibility(View.VISIBLE);

        LoginRequest request = new LoginRequest();
        request.setKey(cr.a().s());
        request.setPassword(password);

        // This call returns nothing. The screen learns the outcome only when authReceiver sees
        // FEED_LOADED for feedId.
        LoaderService.ProtocolLoader.authenticateFeed(feedId, username, request.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent and a missing extra both yield 0L, which aborts below before any layout
        // is set.
        feedId = getIntent() == null ? 0L : getIntent().getLongExtra("feedId", 0L);

        if (feedId == 0L) {
            StitcherLogger.e(LOG_TAG, "onCreate(): ABORTING subscription login because FEED ID is MISSING from launch params");
            finish();
            return;
        }

        setContentView(R.layout.feed_authentication_activity);

        setTitle(getString(R.string.subscription_login_title));

        progressView = findViewById(R.id.status_layout);

        statusText = (TextView) findViewById(R.id.statusText);
        // The feedName extra is run through UrlUtils.fromHtmlString and turned into plain text for
        // the status message.
        String feedName = UrlUtils.fromHtmlString(getIntent().getStringExtra("feedName")).toString();
        statusText.setText(getString(R.string.unable_authorize_subscription_error, feedName));

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setTypeface(FontLoader.getTypeface(R.string.font_open_sans_light));

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(FontLoader.getTypeface(R.string.font_open_sans_light));
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // GO from the keyboard, or IME_NULL as sent for a hardware Enter, hides the soft
                // keyboard and submits. Other actions return false so default handling applies.
                if (i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_NULL) {
                    ((InputMethodManager) SubscriptionLoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    submitLogin();
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started; a FEED_LOADED sent while stopped is not seen by this
        // screen.
        authReceiver.registerLocalReceiver();
    }

    @Override
    protected void onStop() {
        authReceiver.unregisterLocalReceiver();
        super.onStop();
    }
}
