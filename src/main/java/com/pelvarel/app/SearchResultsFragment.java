/*
 * Wizard page that searches podcasts and shows the hits as a tile grid. search checks the network
 * state and the phrase and keeps one dr query per distinct phrase, and loadResults asks
 * LoaderService for the results. Results are taken up from a SEARCH_LOADED local broadcast: it is
 * matched to the current phrase, filled from PlaylistStore and handed to the query, and then
 * refreshAdapter rebuilds the grid. Both receivers live between onStart and onStop, and the phrase
 * kept in the arguments lets onStart replay it when no query exists yet.
 */
package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.cr;
import android.support.v7.dr;
import android.support.v7.ds;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.pelvarel.api.classes.Phrase;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.PlaylistStore;

import java.util.List;

public class SearchResultsFragment extends WizardFragment {

    private static final String TAG = SearchResultsFragment.class.getSimpleName();

    private SearchView searchView;

    protected List<Podcast> results;
    private String lastQuery;

    private dr searchQuery = null;

    /**
     * Retaining the instance keeps the query and its results across activity recreation, so
     * onStart does not replay the search when a query already exists.
     */
    public static SearchResultsFragment newInstance(WizardCard card) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.card = card;
        fragment.title = card.getTitle();
        fragment.setRetainInstance(true);

        return fragment;
    }

    private void hideKeyboard() {
        // get the current focus within the activity
        View view = this.getActivity().getCurrentFocus();
        // exit if there's no active focus
        if (view == null) {
            return;
        }

        // get a reference to the system keyboard
        InputMethodManager inputMethodManager = InputMethodManager.class.cast(this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    @SuppressLint("NewApi")
    protected void updateGridLayout() {
        // Config.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The grid has three columns when cr.a().ae() is true and two otherwise.
        int numColumns = cr.a().ae() ? 3 : 2;
        this.gridView.setNumColumns(numColumns);

        // screenWidth is kept in the inherited field; when cr.a().r() is true, the tile margin is
        // taken off both sides, for example 1080 px minus 2 × 16 px gives 1048.
        this.screenWidth = displaymetrics.widthPixels;

        if (cr.a().r()) {
            int dimension = (int) this.getActivity().getResources().getDimension(R.dimen.tile_item_margin);
            this.screenWidth -= dimension * 2;
        }

        int spacing;
        if (cr.a().ae()) {
            spacing = (int) (0.0203125F * (float) this.screenWidth);
        } else {
            spacing = (int) (0.036111113F * (float) this.screenWidth);
        }

        this.gridView.setHorizontalSpacing(spacing);

        int hSpacing = (int) ((float) spacing / 2.0);
        this.gridView.setPadding((int) (hSpacing * 2.0F * 0.9F), 0, hSpacing * 2, 0);
        this.gridView.setPadding(0, 0, 0, 0);
        this.gridView.setHorizontalSpacing(0);
    }

    public void loadResults(final int startIndex) {
        if (this.searchQuery == null) {
            return;
        }

        // Until the query's b() returns non-null, the requested start index is replaced by 0, so a
        // call with 20 before anything has loaded still asks for index 0.
        int _startIndex = this.searchQuery.b() != null ? startIndex : 0;

        // Results are taken up when searchLoadedReceiver gets a SEARCH_LOADED broadcast for this
        // phrase; the keyboard is hidden as soon as the request is made.
        LoaderService.ProtocolLoader.loadSearch(this.searchQuery.a(), _startIndex);

        this.hideKeyboard();
    }

    public void search(String parametersNormalized) {
        // The cr.a().c() check comes first, so when it holds, the offline dialog is shown even for
        // an empty phrase.
        if (cr.a().c()) {
            BaseActivity.class.cast(this.getActivity()).showOfflineDialog();
        } else if (TextUtils.isEmpty(parametersNormalized)) {
            Toast.makeText(this.getActivity(), R.string.error_must_enter_search_keywords, Toast.LENGTH_LONG).show();
        } else {
            // A new query object is made only when the phrase differs from the current one, so
            // searching the same phrase again reloads from index 0 but reuses the existing query
            // object.
            if (this.searchQuery == null || !TextUtils.equals(this.searchQuery.a(), parametersNormalized)) {
                // Storing the phrase in the arguments lets onStart replay it; a fragment without
                // arguments skips this step.
                if (this.getArguments() != null) {
                    Bundle bundle = this.getArguments();
                    bundle.putString("searchPhrase", parametersNormalized);
                }

                this.searchQuery = new dr(parametersNormalized);
            }

            this.loadResults(0);
        }
    }

    @Override
    public void refreshAdapter(boolean resetItems) {
        this.results = this.getResults();
        // getResults is null while there is no query or nothing has loaded yet, and in that case
        // the grid is left unchanged.
        if (this.adapter == null || this.results == null) {
            return;
        }

        this.adapter.clearItems();

        // The sublist spans the whole list, so every result becomes a tile, in the order received.
        List<Podcast> subList = this.results.subList(0, this.results.size());

        for (Podcast data : subList) {
            this.adapter.addItemFromData(data);
        }

        this.adapter.notifyDataSetChanged();

        // A result list that loaded but is empty clears the grid and shows a toast.
        if (this.results.size() == 0) {
            Toast.makeText(this.getActivity(), "No results found", Toast.LENGTH_SHORT).show();
        }

        WelcomeToStitcherActivity activity = WelcomeToStitcherActivity.class.cast(this.getActivity());

        if (activity == null || !(activity instanceof WelcomeToStitcherActivity)) {
            return;
        }

        // Tiles whose cardId is among selectedIds are marked selected again, so choices made
        // before a rebuild survive it.
        for (long selectedId : this.selectedIds) {
            for (WizardTileAdapter.WizardTileItem item : this.adapter.getItems()) {
                if (item.cardId == selectedId) {
                    item.selected = true;
                }
            }
        }
    }

    protected List<Podcast> getResults() {
        return this.searchQuery != null && this.searchQuery.b() != null
                ? this.searchQuery.b().getEntries()
                : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super.onCreateView is discarded in favour of the
        // wizard_search_fragment layout inflated below.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the xml which contains the placeholder and return the rootView.
        View rootView = inflater.inflate(R.layout.wizard_search_fragment, container, false);
        this.gridView = ExpandableHeightGridView.class.cast(rootView.findViewById(R.id.grid));

        this.contentLayout = RelativeLayout.class.cast(rootView.findViewById(R.id.content));
        this.footerLayout = RelativeLayout.class.cast(rootView.findViewById(R.id.footer));

        // The adapter object outlives view recreation of the retained fragment; only the grid view
        // is new.
        if (this.adapter == null) {
            this.adapter = new WizardTileAdapter(this, this.card);
        }

        if (this.adapter != null && this.card != null) {
            this.adapter.addItems(this.card.getItems());
        }

        this.gridView.setAdapter(this.adapter);
        this.gridView.setExpanded(true);

        // Configure the search info and add any event listeners.
        ds s = new ds(rootView.findViewById(R.id.search_cast));
        s.b(false);
        s.c(false);

        // Submitting clears the box's focus and runs search; returning true marks the submit as
        // handled.
        s.a(new ds.b() {

            @Override
            public boolean a(SearchView view, String query) {
                view.clearFocus();
                SearchResultsFragment.this.search(query);

                return true;
            }

            @Override
            public boolean b(SearchView view, String query) {
                // Each non-empty text change is remembered, so clearing the box does not erase
                // lastQuery; returning false leaves the default handling in place.
                if (!TextUtils.isEmpty(query)) {
                    SearchResultsFragment.this.lastQuery = query;
                }

                return false;
            }

        });

        s.a(new ds.a() {

            @Override
            public void a(SearchView searchView, View view, boolean hasFocus) {
                InputMethodManager inputMethodManager = InputMethodManager.class.cast(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));

                // On gaining focus, an empty box is refilled with lastQuery without submitting it;
                // on losing focus, the keyboard is hidden.
                if (hasFocus) {
                    if (TextUtils.isEmpty(searchView.getQuery()) && !TextUtils.isEmpty(lastQuery)) {
                        searchView.setQuery(lastQuery, false);
                    }
                } else {
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }

        });

        // Keep a reference to the configured search view.
        this.searchView = s.a();

        this.setRetainInstance(true);
        // Grid sizing runs only after gridView is assigned, since updateGridLayout configures it.
        this.updateGridLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receivers are registered before the replayed search below, so a SEARCH_LOADED
        // broadcast that answers it is not missed.
        this.searchLoadedReceiver.registerLocalReceiver();
        this.networkReceiver.registerLocalReceiver();

        // Replay the arguments if available (i.e. they opened the activity with a search).
        Bundle args = this.getArguments();
        // The search is replayed only when no query exists yet; a null phrase reaches search's
        // empty check and shows the toast.
        if (args != null && this.searchQuery == null) {
            String searchPhrase = args.getString("searchPhrase");
            this.search(searchPhrase);
        }

        // Shows any results already attached to the query, such as those kept by a retained
        // instance.
        this.refreshAdapter(true);
    }

    // Search events.
    private final StitcherBroadcastReceiver searchLoadedReceiver = new StitcherBroadcastReceiver("SearchLoadedReceiver") {

        @Override
        public void onReceive(String action, Intent intent) {
            switch (action) {
                case "SEARCH_LOADED":
                    // A missing searchId defaults to -1 and a missing startIndex defaults to 0.
                    long searchId = intent.getLongExtra("searchId", -1L);
                    String searchPhrase = intent.getStringExtra("searchPhrase");
                    int startIndex = intent.getIntExtra("startIndex", 0);

                    // Synchronize to this search instance.
                    if (SearchResultsFragment.this.searchQuery == null || !TextUtils.equals(SearchResultsFragment.this.searchQuery.a(), searchPhrase)) {
                        return;
                    }

                    // Attach the loaded results to the current query.
                    Phrase searchResults = PlaylistStore.getInstance().getSearch(searchId);
                    // The search's podcasts are looked up separately and attached; if the search
                    // is not in the store, null is still handed to the query.
                    if (searchResults != null) {
                        searchResults.setPodcasts(PlaylistStore.getInstance().getSearchPodcasts(searchId));
                    }

                    SearchResultsFragment.this.searchQuery.a(searchResults);

                    // Reset the list only for the first page of results.
                    SearchResultsFragment.this.refreshAdapter(startIndex == 0);
                    break;
            }
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SEARCH_LOADED");
            super.registerLocalReceiver(intentFilter);
        }

    };

    // Network receiver
    private final StitcherBroadcastReceiver networkReceiver = new StitcherBroadcastReceiver("NetworkReceiver") {

        @Override
        public void onReceive(String action, Intent intent) {
            switch (action) {
                // Both connectivity changes refresh the results.
                case "NETWORK_CONNECTED":
                case "NETWORK_DISCONNECTED":
                    // Either change rebuilds the grid from the results already held, and no new
                    // request is sent.
                    SearchResultsFragment.this.refreshAdapter(true);

                    break;
            }
        }

        @Override
        public void registerLocalReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("NETWORK_CONNECTED");
            intentFilter.addAction("NETWORK_DISCONNECTED");
            super.registerLocalReceiver(intentFilter);
        }

    };

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so each receiver is
        // registered once per start.
        this.searchLoadedReceiver.unregisterLocalReceiver();
        this.networkReceiver.unregisterLocalReceiver();

        super.onStop();
    }

}
