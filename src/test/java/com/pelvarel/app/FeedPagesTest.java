/*
 * Drives the main screen and the pages it opens through Robolectric, then checks the result twice:
 * in the views, and at the backend by asking it over HTTP the way the app does. Each test
 * registers a user and opens screens through open(), which records every controller so tearDown
 * can close them. waitFor is the only thing that moves work forward. It hands each service intent
 * the app started to a controller for that service, idles the main looper, and polls a condition.
 * A local receiver counts load-finished broadcasts, so a test can note a counter and then wait for
 * it to grow.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.StandInTestBase;
import android.support.v7.bf;
import android.support.v7.cr;
import android.support.v7.cu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.User;
import com.pelvarel.services.DownloadService;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The podcast page, Listen Later, the favorite lists and a station's sort, from the main screen
 * against the stand-in backend. The loads, posts and downloads the app starts run in one
 * LoaderService, one PostService and one DownloadService while the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPagesTest extends StandInTestBase {

    /**
     * The Robolectric application. Broadcasts, started services, preferences and the connectivity
     * shadow all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service controller is made by run() for the first intent aimed at that service and
     * reused for later ones. It stays null when the test never started that service.
     */
    private ServiceController<LoaderService> loader;
    private ServiceController<PostService> poster;
    private ServiceController<DownloadService> downloader;
    /**
     * Shared by all three services and raised before each startCommand, so the first command gets
     * id 1 and no two commands get the same id within a test.
     */
    private int startId = 0;
    /** The screens a test opened; they close after it (the app counts the ones started). */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Raised by stationLoaded. A test notes a counter, acts, then waits for the counter to pass
     * the noted value, which tells it a new load finished and not an earlier one.
     */
    private int stationLoads = 0;
    private int listenLaterLoads = 0;
    private int favoritesLoads = 0;
    /**
     * The filter in setUp admits only three actions, so the final branch counts STATION_LOADED.
     */
    private final BroadcastReceiver stationLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LISTEN_LATER_LOADED".equals(intent.getAction())) {
                listenLaterLoads++;
            } else if ("FAVORITE_STATIONS_LOADED".equals(intent.getAction())) {
                favoritesLoads++;
            } else {
                stationLoads++;
            }
        }
    };

    @Before
    public void setUp() {
        // The welcome screen is behind the user.
        cu.a().i(true);
        // Registered with LocalBroadcastManager, so only broadcasts the app sends locally reach
        // the counters.
        IntentFilter loads = new IntentFilter("STATION_LOADED");
        loads.addAction("LISTEN_LATER_LOADED");
        loads.addAction("FAVORITE_STATIONS_LOADED");
        LocalBroadcastManager.getInstance(app).registerReceiver(stationLoaded, loads);
    }

    @After
    public void tearDown() {
        // Closed newest first, so a screen opened over another is torn down before the one beneath
        // it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        // The receiver holds this test's counters, so it is detached before the next test
        // registers its own.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(stationLoaded);
        // Each guard skips a service this test never started.
        if (loader != null) {
            loader.destroy();
        }
        if (poster != null) {
            poster.destroy();
        }
        if (downloader != null) {
            downloader.destroy();
        }
    }

    @Test
    public void podcastPageListsItsEpisodesAndSendsARating() throws Exception {
        register("rater@example.com");
        // GOTO_FEED with EXTRA_FEED_ID makes the main screen open podcast 104's page.
        LaunchContainer main = launch(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", 104L)).get();

        // page(main) is null until the page's fragment is added, so it is checked before its
        // episodes are read.
        waitFor("the podcast's episodes", () -> page(main) != null && FeedDetailFragment.getEpisodeItems(page(main)).size() == 2);
        ListView episodes = FeedDetailFragment.getEpisodeListView(page(main));
        assertEquals("Comet Dust", ((Episode) episodes.getItemAtPosition(0)).getTitle());
        assertEquals("Cell Clocks", ((Episode) episodes.getItemAtPosition(1)).getTitle());

        // The click alone does not reach the backend; the request goes out when waitFor runs the
        // service the app started, so the backend is polled.
        page(main).getView().findViewById(R.id.thumbs_up).performClick();
        // The liked podcast leads the backend's popular list.
        waitFor("the rating at the backend", () -> firstPopularFeed() == 104L);
    }

    @Test
    public void listenLaterShowsAddedEpisodesAndSendsItsEdits() throws Exception {
        User user = register("later@example.com");
        // Each call leaves an EpisodeInfoActivity open until tearDown.
        addToListenLater(101L, 1011L);
        addToListenLater(102L, 1021L);
        // Both adds reach the backend before the main screen opens, so the list it loads starts
        // from that state.
        waitFor("both episodes at the backend", () -> listenLaterAt(user).equals(Arrays.asList(1011L, 1021L)));

        // The controller is kept so the main screen can be paused while the editor is in front and
        // resumed afterwards.
        ActivityController<LaunchContainer> mainController = launch(new Intent("GOTO_PAGE").putExtra("currentPage", LaunchContainer.SECTION_LISTEN_LATER));
        LaunchContainer main = mainController.get();
        EpisodeListFragment2 list = (EpisodeListFragment2) tagged(main, EpisodeListFragment2.class);
        // The list shown refreshes from the backend once; its answer lands before the edits.
        waitFor("the list's refresh", () -> listenLaterLoads > 0);
        // The episodes appear in the order they were added.
        assertEquals(Arrays.asList(1011L, 1021L), episodeIds(EpisodeListFragment2.episodes(list)));
        // The first visit explains the list in an overlay.
        Intent overlay = nextStarted(main, ListenLaterOverlayActivity.class);
        ListenLaterOverlayActivity explained = open(ListenLaterOverlayActivity.class, overlay).get();
        assertEquals(app.getString(R.string.listen_later_alert), ((TextView) explained.findViewById(R.id.notificationTitle)).getText().toString());
        explained.onBackPressed();
        // The overlay ran in its own controller, so its result is handed to the main screen here;
        // the main screen does not get it any other way.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_OK, null);

        // Reordered in the editor, opened from the list's menu.
        list.getView().findViewById(R.id.listen_later_menu).performClick();
        EpisodeListFragment2.actionMenu(list).getMenu().performIdentifierAction(R.id.menu_reorder_playlist, 0);
        // The main screen goes behind the editor as it would on a device. The resume after the
        // save is what the list's new order is checked against.
        mainController.pause();
        ListenLaterPlaylistEditingActivity editing = open(ListenLaterPlaylistEditingActivity.class, nextStarted(main, ListenLaterPlaylistEditingActivity.class)).get();
        ListenLaterPlaylistFragment editor = (ListenLaterPlaylistFragment) tagged(editing, ListenLaterPlaylistFragment.class);
        waitFor("the editor's list", () -> editor.getAdapter().getCount() == 2);
        ((DragSortListView) editor.getListView()).moveItem(0, 1);
        // Dragging row 0 below row 1 turns [1011, 1021] into [1021, 1011]. The save sends that
        // order, and the next wait reads it back from the backend.
        editor.getView().findViewById(R.id.playlist_save_button).performClick();
        waitFor("the new order at the backend", () -> listenLaterAt(user).equals(Arrays.asList(1021L, 1011L)));
        mainController.resume();
        assertEquals(Arrays.asList(1021L, 1011L), episodeIds(EpisodeListFragment2.episodes(list)));

        // Removed from the episode's menu in the list.
        ListView rows = list.getListView();
        // Without a measure and layout the ListView has no child views, and getChildAt would
        // return null.
        layout(rows);
        // After the reorder, row 1 holds episode 1011, so removing it leaves [1021].
        rows.getChildAt(1).findViewById(R.id.episode_row_more).performClick();
        EpisodeListFragment2.episodeMenu(list).getMenu().performIdentifierAction(R.id.menu_listen_later_remove, 0);
        // Checked before any wait: the list drops the episode at once, before the backend has
        // heard of it.
        assertEquals(Collections.singletonList(1021L), episodeIds(EpisodeListFragment2.episodes(list)));
        waitFor("the removal at the backend", () -> listenLaterAt(user).equals(Collections.singletonList(1021L)));
    }

    @Test
    public void favoriteListIsCreatedRenamedAndGetsThePodcast() throws Exception {
        register("lists@example.com");
        // With this preference on, Follow is expected to open ManageFavoritesActivity, which the
        // next lines look for.
        app.getSharedPreferences(StitcherApp.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("favorite_to_lists", true).commit();
        LaunchContainer main = launch(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", 101L)).get();
        waitFor("the podcast", () -> page(main) != null && !FeedDetailFragment.getEpisodeItems(page(main)).isEmpty());

        // Following asks for the lists: a new one is made and gets the podcast.
        page(main).getView().findViewById(R.id.feed_follow).performClick();
        ManageFavoritesActivity manage = open(ManageFavoritesActivity.class, nextStarted(main, ManageFavoritesActivity.class)).get();
        ManageFavoritesFragment lists = (ManageFavoritesFragment) manage.getSupportFragmentManager().findFragmentById(R.id.manageFavoritesContainer);
        // Waits for two rows, taps the last one, names the new list and waits for three rows.
        createList(lists, "Road Trip", 3);
        ListView rows = lists.getListView();
        layout(rows);
        // The expected backend state, Road Trip:[101], shows that row 1 is the new list.
        rows.getChildAt(1).findViewById(R.id.favoriteCheck).performClick();
        lists.getView().findViewById(R.id.saveFavorites).performClick();
        // favoritesAt lists every playlist in backend order, so this also checks that My Favorites
        // stayed empty.
        waitFor("the podcast in Road Trip", () -> favoritesAt().equals("My Favorites:[] Road Trip:[101]"));

        // Renamed from the list's own menu.
        Playlist roadTrip = null;
        // The loop keeps the last list named Road Trip. It stays null if the store has none, which
        // the assertion catches.
        for (Playlist playlist : PlaylistStore.getInstance().getPlaylists()) {
            if ("Road Trip".equals(playlist.getName())) {
                roadTrip = playlist;
            }
        }
        assertNotNull(roadTrip);
        main.openStation(roadTrip, roadTrip.getName(), 0L);
        waitFor("the list's page", () -> tagged(main, StationEpisodesFragment.class) != null);
        StationEpisodesFragment station = (StationEpisodesFragment) tagged(main, StationEpisodesFragment.class);
        station.menuButton.performClick();
        station.overflowMenu.getMenu().performIdentifierAction(R.id.menu_rename_playlist, 0);
        // The rename action has just opened this dialog, so it is the latest one.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = findEditText(rename.getWindow().getDecorView());
        name.setText("Weekend");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the name changes; the podcast stays in the list.
        waitFor("the new name at the backend", () -> favoritesAt().equals("My Favorites:[] Weekend:[101]"));
    }

    @Test
    public void newListTileMakesTheNamedList() throws Exception {
        register("tile@example.com");
        LaunchContainer main = favorites();
        GridView grid = (GridView) main.findViewById(R.id.favorites_grid);
        // The grid's last tile opens the new-list dialog. The item's view is passed as null
        // because the click is driven by position.
        grid.performItemClick(null, grid.getCount() - 1, 0L);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Road Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("Road Trip at the backend", () -> favoritesAt().equals("My Favorites:[] Road Trip:[]"));
        // The new list's tile takes position 1, and the grid grows from two tiles to three.
        waitFor("Road Trip's tile", () -> grid.getCount() == 3 && "Road Trip".equals(((Playlist) grid.getItemAtPosition(1)).getName()));
    }

    @Test
    public void followOnThePodcastPageAddsItToTheFirstListAndFollowingAgainRemovesIt() throws Exception {
        register("follow@example.com");
        LaunchContainer main = favorites();
        // favorites() runs first, so the lists are loaded before the podcast page is opened by
        // broadcast.
        StitcherApp.sendLocalBroadcast(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", 103L));
        waitFor("the podcast", () -> page(main) != null && !FeedDetailFragment.getEpisodeItems(page(main)).isEmpty());
        TextView follow = (TextView) page(main).getView().findViewById(R.id.feed_follow);

        follow.performClick();
        // The label flips at once; the backend change arrives only through the following wait.
        assertEquals(app.getString(R.string.following), follow.getText().toString());
        waitFor("the podcast in My Favorites", () -> favoritesAt().equals("My Favorites:[103]"));
        // A second click undoes the first, both on screen and at the backend.
        follow.performClick();
        assertEquals(app.getString(R.string.follow), follow.getText().toString());
        waitFor("the podcast out of My Favorites", () -> favoritesAt().equals("My Favorites:[]"));
    }

    @Test
    public void listTickedInOfflineSettingsGetsItsEpisodesDownloaded() throws Exception {
        register("offline@example.com");
        // The user's second list, with a podcast, made on another device.
        new bf().a("Road Trip", 101L);
        // Reached from the My Favorites list's menu, after the main screen has loaded the lists.
        OfflineSettings settings = offlineSettings(favorites(), "My Favorites");
        ListView rows = settings.getListView();
        // position() finds the row by its title, so the test does not depend on the order of the
        // rows.
        rows.performItemClick(null, position(rows, "Road Trip"), 0L);
        // Robolectric's network is cellular: the user downloads anyway.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // getEpisode returns null until the store holds the episode, so that is checked before
        // hasLocalFile.
        waitFor("Road Trip's newest episode on this device", () -> PlaylistStore.getInstance().getEpisode(1011L) != null
                && PlaylistStore.getInstance().getEpisode(1011L).hasLocalFile());

        // Remove Files under storage deletes the saved files and the store forgets them.
        File saved = new File(cr.a().K(), PlaylistStore.getInstance().getEpisode(1011L).getLocalFile());
        // The path is built from cr.a().K() and the episode's local file name, as the download
        // left it.
        assertTrue(saved.exists());
        button(rows, "Remove Files").performClick();
        // The deletion may happen in a service, so the test waits for it and only then checks the
        // store.
        waitFor("the saved file deleted", () -> !saved.exists());
        assertFalse(PlaylistStore.getInstance().getEpisode(1011L).hasLocalFile());
        // Back on Wi-Fi, the next caching, from Refresh, downloads it again.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Refresh is expected to cache the list's episodes again, now on Wi-Fi, with no
        // confirmation dialog asked for.
        button(rows, "Refresh").performClick();
        waitFor("the episode downloaded again", () -> PlaylistStore.getInstance().getEpisode(1011L).hasLocalFile()
                && new File(cr.a().K(), PlaylistStore.getInstance().getEpisode(1011L).getLocalFile()).exists());
    }

    @Test
    public void deletedListStaysGone() throws Exception {
        register("delete@example.com");
        // The user's second list, made on another device.
        new bf().a("Road Trip", 101L);
        LaunchContainer main = favorites();
        // Road Trip was made at the backend before favorites() loaded the lists, so its tile is
        // there.
        StationEpisodesFragment station = openList(main, "Road Trip");
        station.menuButton.performClick();
        station.overflowMenu.getMenu().performIdentifierAction(R.id.menu_delete_playlist, 0);
        // The delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("Road Trip gone at the backend", () -> favoritesAt().equals("My Favorites:[]"));
        // Favorites shown again load the lists anew.
        int loads = favoritesLoads;
        // Leaving for the front page and coming back makes Favorites load the lists again. The
        // count noted just before tells this load apart from the first.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(LaunchContainer.SECTION_FRONT_PAGE);
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(LaunchContainer.SECTION_FAVORITES);
        waitFor("the lists loaded again", () -> favoritesLoads > loads);
        // The backend counts the request before the app has stored its answer.
        waitFor("only My Favorites stored", () -> names(PlaylistStore.getInstance().getPlaylists()).equals(Collections.singletonList("My Favorites")));
    }

    @Test
    public void refreshInOfflineSettingsLoadsTheLists() throws Exception {
        register("refresh@example.com");
        OfflineSettings settings = offlineSettings(favorites(), "My Favorites");
        // A list made on another device meanwhile.
        new bf().a("Morning Mix", 0L);
        button(settings.getListView(), "Refresh").performClick();
        // contains is used because the store also holds the lists that were there before.
        waitFor("Morning Mix on this device", () -> names(PlaylistStore.getInstance().getPlaylists()).contains("Morning Mix"));
    }

    @Test
    public void offlineSettingsOpenedBeforeTheListsShowEachListOnceAfterRefresh() throws Exception {
        register("refresh@example.com");
        // Opened with no lists stored, the screen loads them itself.
        OfflineSettings settings = open(OfflineSettings.class, new Intent(app, OfflineSettings.class)).get();
        waitFor("the lists", () -> favoritesLoads > 0);
        // Refresh loads the lists a second time over the rows the screen already shows.
        button(settings.getListView(), "Refresh").performClick();
        waitFor("the lists again", () -> favoritesLoads > 1);
        ListView rows = settings.getListView();
        // Each name must appear exactly once: a second load that added rows would count 2 here.
        for (String name : Arrays.asList("My Favorites", "Listen Later")) {
            int count = 0;
            for (int i = 0; i < rows.getCount(); i++) {
                // title() gives null for rows that are neither a list nor a preference, so those
                // rows never match.
                count += name.equals(title(rows.getItemAtPosition(i))) ? 1 : 0;
            }
            assertEquals(name + " rows", 1, count);
        }
    }

    @Test
    public void stationKeepsTheChosenSortOrder() throws Exception {
        LaunchContainer main = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Station 202 with second id 0. The sort order is stored under this same pair, as the last
        // assertion reads it.
        Station smartListening = new Station(202L, 0L, "Smart Listening");
        main.openStation(smartListening, smartListening.getName(), 0L);
        // The page is looked up again on each poll, because it appears only after the main screen
        // adds it.
        waitFor("the station's podcasts", () -> tagged(main, StationEpisodesFragment.class) != null
                && feedIds(((StationEpisodesFragment) tagged(main, StationEpisodesFragment.class)).getEpisodes()).equals(Arrays.asList(104L, 105L, 150L)));

        StationEpisodesFragment station = (StationEpisodesFragment) tagged(main, StationEpisodesFragment.class);
        station.sortButton.performClick();
        // Sorting by podcast name ascending turns [104, 105, 150] into [105, 104, 150].
        station.sortMenu.getMenu().performIdentifierAction(R.id.menu_id_feed_sort_feed_asc, 0);
        assertEquals(Arrays.asList(105L, 104L, 150L), feedIds(station.getEpisodes()));

        // Opened again, and pulled to load again from the backend, the station keeps the order.
        main.getSupportFragmentManager().popBackStackImmediate();
        // The back stack was popped just before, so this adds a new page. The wait tells the new
        // page from the old one by identity.
        main.openStation(smartListening, smartListening.getName(), 0L);
        waitFor("the station open again", () -> tagged(main, StationEpisodesFragment.class) != null && tagged(main, StationEpisodesFragment.class) != station);
        StationEpisodesFragment reopened = (StationEpisodesFragment) tagged(main, StationEpisodesFragment.class);
        assertEquals(Arrays.asList(105L, 104L, 150L), feedIds(reopened.getEpisodes()));
        int loads = stationLoads;
        reopened.onPullRefresh();
        // The noted count separates this reload from the earlier loads, so the order is checked
        // after new data arrived.
        waitFor("the station loaded again", () -> stationLoads > loads);
        assertEquals(Arrays.asList(105L, 104L, 150L), feedIds(reopened.getEpisodes()));
        // The chosen order is kept in PlaylistStore under the station's ids, which is how it
        // outlives the page.
        assertEquals(SortOptions.SortOrder.FEED_NAME_ASC, PlaylistStore.getInstance().getSortOrder(202L, 0L));
    }

    // ---

    /** The preference row that is a button with the given text, laid out on a tall screen. */
    private static Button button(ListView rows, String text) {
        // Rows become child views only after layout. The 1600-pixel height lets the rows that are
        // buttons fit on screen.
        layout(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // contentEquals compares against the CharSequence getText returns, so a styled label
            // still matches.
            if (rows.getChildAt(i) instanceof Button && text.contentEquals(((Button) rows.getChildAt(i)).getText())) {
                return (Button) rows.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text + " button");
    }

    /** The main screen on Favorites, which loads the user's lists. */
    private LaunchContainer favorites() throws Exception {
        LaunchContainer main = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Waits until LoaderService.isRunning() reports true before switching to Favorites, whose
        // lists come from a load.
        waitFor("the loader", LoaderService::isRunning);
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(LaunchContainer.SECTION_FAVORITES);
        // The first FAVORITE_STATIONS_LOADED broadcast marks the lists as loaded.
        waitFor("the lists", () -> favoritesLoads > 0);
        return main;
    }

    /** The list's page, opened from its tile. */
    private StationEpisodesFragment openList(LaunchContainer main, String name) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.favorites_grid);
        // The tile may appear only after a load, so its position is polled. A missing tile gives
        // -1.
        waitFor("the tile " + name, () -> position(grid, name) >= 0);
        grid.performItemClick(null, position(grid, name), 0L);
        waitFor("the list's page", () -> tagged(main, StationEpisodesFragment.class) != null);
        return (StationEpisodesFragment) tagged(main, StationEpisodesFragment.class);
    }

    /** The offline settings, from the list's menu. */
    private OfflineSettings offlineSettings(LaunchContainer main, String list) throws Exception {
        StationEpisodesFragment station = openList(main, list);
        station.menuButton.performClick();
        station.overflowMenu.getMenu().performIdentifierAction(R.id.menu_offline_settings, 0);
        // The settings open in their own controller, from the intent the list's menu started.
        return open(OfflineSettings.class, nextStarted(main, OfflineSettings.class)).get();
    }

    /** Where the adapter shows the list (or the preference) of this name; -1 when nowhere. */
    private static int position(android.widget.AdapterView<?> view, String name) {
        // A linear scan that returns the first match, so a duplicate name resolves to its lowest
        // position.
        for (int i = 0; i < view.getCount(); i++) {
            if (name.equals(title(view.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The name a row shows for a list or a preference; null for other rows. */
    private static String title(Object item) {
        // String.valueOf turns a preference with no title into the text "null", not a null
        // reference.
        return (item instanceof Playlist) ? ((Playlist) item).getName()
                : (item instanceof android.preference.Preference) ? String.valueOf(((android.preference.Preference) item).getTitle()) : null;
    }

    private static List<String> names(List<Playlist> lists) {
        List<String> names = new ArrayList<String>();
        for (Playlist list : lists) {
            names.add(list.getName());
        }
        return names;
    }

    /** Adds the episode from its details screen. */
    private void addToListenLater(long feedId, long episodeId) throws Exception {
        // The activity stays open and recorded in screens after the add.
        ActivityController<EpisodeInfoActivity> info = open(EpisodeInfoActivity.class,
                new Intent(app, EpisodeInfoActivity.class).putExtra("feedId", feedId).putExtra("episodeId", episodeId));
        View button = info.get().findViewById(R.id.episode_info_listen_later);
        // The button is polled until enabled, which is taken as the episode having loaded, because
        // a click before that is not relied on.
        waitFor("the episode " + episodeId, button::isEnabled);
        button.performClick();
    }

    /** Makes a list from the last row's dialog; waits until the fragment shows rows rows. */
    private void createList(ManageFavoritesFragment lists, String name, int rows) throws Exception {
        // One row fewer than the target before the new list exists. The last row is the one that
        // opens the name dialog.
        waitFor("the lists", () -> lists.adapter != null && lists.adapter.getCount() == rows - 1);
        ListView view = lists.getListView();
        view.performItemClick(view, lists.adapter.getCount() - 1, 0L);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter reaching the target count shows the list was created.
        waitFor("the list " + name, () -> lists.adapter.getCount() == rows);
    }

    private ActivityController<LaunchContainer> launch(Intent intent) {
        // setClass keeps the intent's action and extras and aims it at the main screen.
        return open(LaunchContainer.class, intent.setClass(app, LaunchContainer.class));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and lays out its views.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Recorded so tearDown closes it even if the test fails first.
        screens.add(screen);
        return screen;
    }

    private static FeedDetailFragment page(LaunchContainer main) {
        return (FeedDetailFragment) tagged(main, FeedDetailFragment.class);
    }

    private static Fragment tagged(android.support.v4.app.FragmentActivity activity, Class<?> type) {
        // Fragments are found by a tag equal to their class's full name. The result is null when
        // no such fragment is added.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static Intent nextStarted(Activity activity, Class<?> type) {
        Intent intent;
        // Each call takes an intent off the queue, so intents started for other screens before the
        // wanted one are dropped.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    private static void layout(ListView list) {
        // EXACTLY specs fix the list at 480 by 1600 pixels whatever its layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private static EditText findEditText(View view) {
        // Depth-first, so the first EditText in child order is returned. Null when the tree has
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Long> episodeIds(List<Episode> episodes) {
        List<Long> ids = new ArrayList<Long>();
        for (Episode episode : episodes) {
            ids.add(episode.getId());
        }
        return ids;
    }

    private static List<Long> feedIds(List<Podcast> podcasts) {
        List<Long> ids = new ArrayList<Long>();
        for (Podcast podcast : podcasts) {
            ids.add(podcast.getPodcastId());
        }
        return ids;
    }

    /**
     * Runs the LoaderService and PostService requests the app starts, then the main looper, until
     * done holds (at most about ten seconds).
     */
    private void waitFor(String what, Callable<Boolean> done) throws Exception {
        // 500 rounds with a sleep of at least 20 ms each make roughly the ten seconds the Javadoc
        // names, plus the work done in each round.
        for (int i = 0; i < 500; i++) {
            Intent started;
            // Services started by this round's work are run before the idle, so their broadcasts
            // are delivered in the same idle.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                run(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Checked only after the idle, so the condition sees the results of the services just
            // run.
            if (done.call()) {
                return;
            }
            // The sleep gives work on other threads, such as HTTP calls, time to finish before the
            // next round.
            Thread.sleep(20);
        }
        // The failure message names what never happened, for example "no the lists".
        fail("no " + what);
    }

    private void run(Intent intent) {
        // An intent with no component gets "" and matches none of the three services, so it is
        // dropped, as are intents for any other service.
        String service = (intent.getComponent() != null) ? intent.getComponent().getClassName() : "";
        if (LoaderService.class.getName().equals(service)) {
            if (loader == null) {
                loader = Robolectric.buildService(LoaderService.class).create();
            }
            // Flags 0, and the next start id.
            loader.withIntent(intent).startCommand(0, ++startId);
        } else if (PostService.class.getName().equals(service)) {
            if (poster == null) {
                poster = Robolectric.buildService(PostService.class).create();
            }
            poster.withIntent(intent).startCommand(0, ++startId);
        } else if (DownloadService.class.getName().equals(service)) {
            if (downloader == null) {
                downloader = Robolectric.buildService(DownloadService.class).create();
            }
            downloader.withIntent(intent).startCommand(0, ++startId);
        }
    }

    // --- what the backend holds, asked the way the app asks

    private String get(String operation, String params) throws Exception {
        // Each operation is a PHP path under /Service on the backend's base URL, with params as
        // the raw query string.
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.getBaseUrl() + "/Service/" + operation + ".php?" + params).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner text = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes the whole body one token. An empty body has no token and
            // gives "".
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        } finally {
            // Runs even when reading throws.
            conn.disconnect();
        }
    }

    private static String uid() {
        // The uid query parameter, taken from cu.a().q().
        return "uid=" + cu.a().q();
    }

    private long firstPopularFeed() throws Exception {
        // The lazy .*? takes the first item id after the first feed card.
        Matcher card = Pattern.compile("<card type=\"feed\".*?<item id=\"(\\d+)\"").matcher(get("GetWizardCards", ""));
        // 0 when no feed card matches, which never equals a real feed id in the waits.
        return card.find() ? Long.parseLong(card.group(1)) : 0L;
    }

    private List<Long> listenLaterAt(User user) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        // Every episode id in the order the backend lists them.
        Matcher episode = Pattern.compile("<episode id=\"(\\d+)\"").matcher(get("GetStation", "sid=13&uid=" + user.getUserId()));
        while (episode.find()) {
            ids.add(Long.parseLong(episode.group(1)));
        }
        return ids;
    }

    /** The user's lists with their podcasts, as "name:[ids] name:[ids]". */
    private String favoritesAt() throws Exception {
        StringBuilder lists = new StringBuilder();
        // Group 1 is the list's name and group 2 its body, where the podcast ids are found.
        Matcher list = Pattern.compile("<playlist [^>]*name=\"([^\"]*)\"[^>]*>(.*?)</playlist>").matcher(get("GetFavorites", uid()));
        while (list.find()) {
            List<Long> ids = new ArrayList<Long>();
            Matcher podcast = Pattern.compile("<podcast id=\"(\\d+)\"").matcher(list.group(2));
            while (podcast.find()) {
                ids.add(Long.parseLong(podcast.group(1)));
            }
            // Lists after the first are preceded by a space. The ids' list text has its spaces
            // removed, so [101, 102] becomes [101,102], and a list without podcasts gives My
            // Favorites:[].
            lists.append(lists.length() > 0 ? " " : "").append(list.group(1)).append(':').append(ids.toString().replace(" ", ""));
        }
        return lists.toString();
    }
}
