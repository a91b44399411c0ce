/*
 * A feed-list search screen that runs its list fragment in wizard mode and builds its search box
 * through the ds helper. A submitted query goes to performSearch, which passes a non-empty phrase
 * to SearchFeedlistFragment. An optional "searchPhrase" extra is searched at once and later
 * offered as the box's initial text. playerReceiver, registered in onCreate and unregistered in
 * onDestroy, sets didPlayFeed when playback events arrive. That flag survives recreation through
 * the saved-state bundle and decides whether back returns RESULT_OK or RESULT_CANCELED.
 */
package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.ds;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;

public class SearchFeedlistActivity extends PlaybackActivity implements EpisodeListFragment.PlayerLauncher {
    private static final String TAG2 = SearchFeedlistActivity.class.getSimpleName();
    private SearchFeedlistFragment feedlistFragment = null;
    private SearchView searchView = null;
    /**
     * Assigned from the extras near the end of onCreate, after the search helper has been
     * configured. The focus listener reads it when the box gains focus while empty.
     */
    private String initialQuery = null;
    private boolean didPlayFeed = false;

    /**
     * Three outcomes: cr.a().c() true shows the offline dialog, a null or zero-length phrase shows
     * the no_search_phrase toast, and anything else goes to the fragment. A lone space has length
     * 1, so it is passed on.
     */
    private void performSearch(String phrase) {
        if (cr.a().c()) {
            showOfflineDialog();
        } else if (phrase != null && phrase.length() != 0) {
            this.feedlistFragment.setSearchPhrase(phrase);
        } else {
            Toast.makeText(this, R.string.no_search_phrase, Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void openPlayer(long showId, long stationId, long episodeId, long startPos, String streamUrl) {
        LoaderService.ProtocolLoader.loadEpisode(episodeId, true);
    }

    @SuppressLint("NewApi")
    public void setQuery(String query) {
        if (this.searchView != null) {
            // TextUtils.equals compares contents and tolerates null, so identical text is not set
            // again. Passing false sets the text without submitting it.
            if (!TextUtils.equals(this.searchView.getQuery(), query)) {
                this.searchView.setQuery(query, false);
            }
            this.searchView.clearFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 0 and 1 both close this screen with RESULT_OK. Any code other than 0, 1
        // and 99 is ignored.
        switch (requestCode) {
            case 0:
            case 1:
                setResult(RESULT_OK);
                finish();
                break;
            case 99:
                // Update the stored settings and restart from the launch container
                cu.a().i(true);
                cu.a().f(4);
                setResult(RESULT_OK);
                Intent intent2 = new Intent(this, LaunchContainer.class);
                // NEW_TASK together with CLEAR_TASK removes the current task's activities, so
                // LaunchContainer starts as the root of a fresh task.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent2);
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.didPlayFeed) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_search_feedlist);
        // The fragment must be declared in activity_search_feedlist; the cast fails if that id
        // holds another type.
        feedlistFragment = SearchFeedlistFragment.class.cast(getSupportFragmentManager().findFragmentById(R.id.feedlist_fragment));
        feedlistFragment.setWizardMode(true);

        // Configure the search view helper
        ds searchHelper = new ds(findViewById(R.id.search_frame));
        searchHelper.a(false);
        searchHelper.c(false);
        searchHelper.b(false);
        searchHelper.b(this.initialQuery);
        searchHelper.a(getString(R.string.search_feedlists));
        // Query callbacks: a handles submission and returns true, while b handles text changes and
        // returns false so the default handling still runs.
        searchHelper.a(new ds.b(){

            @Override
            public boolean a(SearchView view, String query) {
                // Have the searchView loose focus when the query is submitted
                view.clearFocus();
                // Perform the search
                SearchFeedlistActivity.this.performSearch(query);
                // Return true to indicate that we've handled the query
                return true;
            }

            @Override
            public boolean b(SearchView view, String newQuery) {
                // Return false here, indicating we didn't handle the event
                return false;
            }
        });
        searchHelper.a(new ds.a() {

            @Override
            public void a(SearchView searchView, View v, boolean hasFocus) {
                InputMethodManager imm = InputMethodManager.class.cast(SearchFeedlistActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE));
                if (hasFocus) {
                    // Drop the initial query into the box
                    if (TextUtils.isEmpty(searchView.getQuery()) && !TextUtils.isEmpty(SearchFeedlistActivity.this.initialQuery)) {
                        searchView.setQuery(SearchFeedlistActivity.this.initialQuery, false);
                    }
                    // If the keyboard is not up, then show it
                    if (!imm.isActive(searchView)) {
                        // Toggles the soft keyboard only when the search view is not already the
                        // active input target, so the keyboard is opened rather than closed.
                        imm.toggleSoftInput(0, 0);
                    }
                } else {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });

        this.searchView = searchHelper.a();

        (ImageButton.class.cast(findViewById(R.id.exit_search_button))).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SearchFeedlistActivity.this.setResult(RESULT_CANCELED);
                SearchFeedlistActivity.this.finish();
            }
        });

        // Without extras, no search runs and initialQuery stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.initialQuery = extras.getString("searchPhrase");
            // Perform the search for the phrase passed in
            performSearch(this.initialQuery);
        }
        // Listen for playback events to set the didPlayFeed flag
        this.playerReceiver.registerLocalReceiver();

        // Get the saved didPlayFeed flag from the bundle
        if (savedInstanceState != null) {
            // Restored after the receiver is registered, so the saved value replaces the default
            // false on recreation.
            didPlayFeed = savedInstanceState.getBoolean("didPlayFeed", false);
        }
    }

    // Unregister the receiver for playback events
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.playerReceiver.unregisterLocalReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("didPlayFeed", this.didPlayFeed);
    }

    private final StitcherBroadcastReceiver playerReceiver = new StitcherBroadcastReceiver("PlayerReceiver") {

        @Override
        public void onReceive(String strAction, Intent intent) {
            // Both subscribed actions set the flag. Nothing here resets it to false, so one
            // playback event makes back return RESULT_OK.
            SearchFeedlistActivity.this.didPlayFeed = true;
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("PLAYBACK_STARTED");
            filter.addAction("NOW_PLAYING_INFO");
            registerLocalReceiver(filter);
        }
    };
}
