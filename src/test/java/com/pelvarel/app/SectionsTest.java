/*
 * Drives the app's main screens under Robolectric against a local StandInBackend, whose URL is put
 * in the static AppConfig.BACKEND_URL before each test and cleared after it. Robolectric only
 * queues the services the app starts, so waitFor takes each queued LoaderService intent, builds
 * and starts that service, idles the main looper and polls a condition. The loaders it builds are
 * kept in one list so tearDown can destroy them. Each test opens a screen, navigates by broadcast,
 * click, scroll or search query, then waits for what the app shows and checks it.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.cu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.example.backend.StandInBackend;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Station;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main sections as the running app shows them, with the stand-in backend behind them: the
 * front page, the station browser, search and a podcast's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    private StandInBackend backend;
    private Application app;
    /**
     * Every LoaderService controller that waitFor built during the test; tearDown destroys each
     * one so no loader outlives its test.
     */
    private final List<ServiceController<LoaderService>> loaders = new ArrayList<ServiceController<LoaderService>>();

    @Before
    public void setUp() throws Exception {
        // The backend is started before its URL is read, and the URL is set before any screen
        // starts loading.
        backend = new StandInBackend();
        backend.start();
        AppConfig.BACKEND_URL = backend.getBaseUrl();
        app = RuntimeEnvironment.getApplication();
        // past the first-run wizard
        cu.a().i(true);
    }

    @After
    public void tearDown() {
        for (ServiceController<LoaderService> loader : loaders) {
            loader.destroy();
        }
        // The field is static, so it is reset here rather than left pointing at a backend that
        // stop() is about to shut down.
        AppConfig.BACKEND_URL = null;
        backend.stop();
    }

    private LaunchContainer startLauncher() {
        // A main/launcher intent aimed at LaunchContainer; setup() takes the activity through
        // create, start and resume so its first fragment is shown.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchContainer.class);
        return Robolectric.buildActivity(LaunchContainer.class, launch).setup().get();
    }

    /** Runs the loads the app has asked for and the main looper, until the condition holds. */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 400 rounds with a 25 ms sleep each, so roughly ten seconds of sleeping before
        // the AssertionError names what never happened.
        for (int i = 0; i < 400; i++) {
            Intent started;
            // getNextStartedService removes each intent from the queue, so every requested load is
            // built exactly once; intents for other services are taken off and ignored.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (LoaderService.class.getName().equals(started.getComponent().getClassName())) {
                    // The start id counts up from 1: the first load gets 1, the second 2, and so
                    // on.
                    loaders.add(Robolectric.buildService(LoaderService.class, started).create().startCommand(0, loaders.size() + 1));
                }
            }
            // Runs the tasks queued on the main looper before the condition is checked, so results
            // the loads posted can reach the screen.
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals treats a null answer from the condition as not yet.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Keeps the last visible match in the manager's fragment list, or null when none of that type
     * is visible.
     */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                found = type.cast(fragment);
            }
        }
        return found;
    }

    /**
     * Depth-first search of the view tree; contentEquals compares the TextView's CharSequence
     * exactly, so a partial match does not count.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts only entries whose isAd() is false, so the page sizes checked below ignore ads mixed
     * into the list.
     */
    private static int episodeCount(List<Episode> episodes) {
        int count = 0;
        for (Episode episode : episodes) {
            count += episode.isAd() ? 0 : 1;
        }
        return count;
    }

    @Test
    public void frontPageListsTheBackendsItemsAndLoadsMoreOnScroll() throws Exception {
        LaunchContainer launcher = startLauncher();
        // Both calls to shown are made inside the condition because the front page fragment may
        // not exist yet when waiting starts.
        waitFor("the front page", () -> shown(launcher, ItemActionListener.class) != null
                && episodeCount(ItemActionListener.getEpisodeList(shown(launcher, ItemActionListener.class))) > 0);
        ItemActionListener frontPage = shown(launcher, ItemActionListener.class);
        List<Episode> episodes = ItemActionListener.getEpisodeList(frontPage);

        // the first page: ten episodes, the newest first
        assertEquals(10, episodeCount(episodes));
        // indexOf gives the position of episode id 1011 in the list, and the title at that
        // position must match.
        assertEquals("Tuesday Briefing", episodes.get(Episode.indexOf(Long.valueOf(1011L), episodes)).getTitle());

        // reaching the end of the list asks for the rest
        ListView list = ItemActionListener.getListView(frontPage);
        // Reports rows count-3 to count-1 as visible out of count, so the last row is on screen;
        // with 10 rows that is rows 7, 8 and 9.
        shadowOf(list).getOnScrollListener().onScroll(list, list.getCount() - 3, 3, list.getCount());
        // episodes is the list the fragment holds, so the wait sees the next page appended to it.
        waitFor("the next page", () -> episodeCount(episodes) > 10);
        // Ten from the first page plus three new ones.
        assertEquals(13, episodeCount(episodes));
        assertTrue(Episode.indexOf(Long.valueOf(1033L), episodes) >= 0);

        // a page with nothing new marks the end, and scrolling asks no more
        shadowOf(list).getOnScrollListener().onScroll(list, list.getCount() - 3, 3, list.getCount());
        // The second scroll fetches a page with nothing new, and the fragment then reports its
        // list as exhausted.
        waitFor("the end of the list", () -> ItemActionListener.isListExhausted(frontPage));
        // One more scroll at the end after exhaustion; the queue is then drained by hand, without
        // running any loader, only to check that no further page was requested.
        shadowOf(list).getOnScrollListener().onScroll(list, list.getCount() - 2, 3, list.getCount() + 1);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse("asked again", "LOAD_FRONT_PAGE_ADDITIONAL_ITEMS".equals(started.getAction()));
        }
        // Still thirteen, since nothing was loaded after the end.
        assertEquals(13, episodeCount(episodes));
    }

    @Test
    public void aStationGroupOpensItsStations() throws Exception {
        LaunchContainer launcher = startLauncher();
        // Switches the launcher to the browse section by local broadcast, the same way the app
        // itself changes page.
        StitcherApp.sendLocalBroadcast(new Intent("GOTO_PAGE").putExtra("currentPage", LaunchContainer.SECTION_BROWSE));
        // Waits until the visible groups grid holds both groups the backend returns.
        waitFor("the station groups", () -> shown(launcher, StationGroupsFragment.class) != null
                && StationGroupsFragment.getGridView(shown(launcher, StationGroupsFragment.class)).getAdapter().getCount() == 2);
        GridView groups = StationGroupsFragment.getGridView(shown(launcher, StationGroupsFragment.class));
        assertEquals("Topics", ((Category) groups.getAdapter().getItem(0)).getName());

        // Fires the grid's item-click listener for position 0 with no view, opening the first
        // group.
        groups.performItemClick(null, 0, 0L);
        // The group's stations show in a different GridView, told apart from the groups grid by
        // identity.
        waitFor("the group's stations", () -> shown(launcher, StationGroupsFragment.class) != null
                && StationGroupsFragment.getGridView(shown(launcher, StationGroupsFragment.class)) != groups);
        GridView stations = StationGroupsFragment.getGridView(shown(launcher, StationGroupsFragment.class));
        assertEquals(2, stations.getAdapter().getCount());
        assertEquals("News Now", ((Station) stations.getAdapter().getItem(0)).getName());
        assertEquals("Smart Listening", ((Station) stations.getAdapter().getItem(1)).getName());

        // and a station its podcasts
        stations.performItemClick(null, 0, 0L);
        waitFor("the station's podcasts", () -> shown(launcher, StationFragment.class) != null
                && shown(launcher, StationFragment.class).getPodcastList().size() == 2);
        assertEquals("Morning Brief", shown(launcher, StationFragment.class).getPodcastAt(0).getName());
        assertEquals("World Desk", shown(launcher, StationFragment.class).getPodcastAt(1).getName());
    }

    @Test
    public void searchFindsTheMatchingPodcastsAndNoneForAnUnknownWord() throws Exception {
        SearchFeedlistActivity search = Robolectric.buildActivity(SearchFeedlistActivity.class,
                new Intent(app, SearchFeedlistActivity.class).putExtra("searchPhrase", "science")).setup().get();
        SearchFeedlistFragment results = (SearchFeedlistFragment) search.getSupportFragmentManager().findFragmentById(R.id.feedlist_fragment);
        // The result adapter is null until the first results arrive, so it is checked before its
        // count.
        waitFor("the results", () -> results.getResultAdapter() != null && results.getResultAdapter().getCount() > 0);
        assertEquals(2, results.getResultAdapter().getCount());
        assertEquals("Lab Notes", results.getResultAdapter().getItem(0).getName());
        assertEquals("The Vault", results.getResultAdapter().getItem(1).getName());

        // a word no podcast has, typed into the search box
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("zebra", true);
        // The summary line is where the empty result is reported.
        TextView summary = (TextView) results.getView().findViewById(R.id.summaryText);
        // Waiting on the summary naming the new word ties the wait to the second query, not to the
        // results of the first.
        waitFor("the empty result", () -> summary.getText().toString().contains("zebra"));
        assertEquals("No results for \"zebra\"", summary.getText().toString());
        assertEquals(0, results.getResultAdapter().getCount());
    }

    @Test
    public void gotoFeedOpensThePodcastsPage() throws Exception {
        LaunchContainer launcher = startLauncher();
        // GOTO_FEED carries the feed id as a long; the test passes once a visible
        // FeedDetailFragment holds a TextView reading exactly the podcast's name.
        StitcherApp.sendLocalBroadcast(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", 104L));
        waitFor("the podcast's page", () -> shown(launcher, FeedDetailFragment.class) != null
                && showsText(shown(launcher, FeedDetailFragment.class).getView(), "Lab Notes"));
    }
}
