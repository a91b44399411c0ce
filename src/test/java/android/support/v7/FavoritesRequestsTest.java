/*
 * Signs a user in or out, creates lists, records picks and posts, then checks each request's
 * status and the ordered podcast ids it returns. Each test runs against a backend that the base
 * class starts fresh. Posts go through the base class's post(), which appends the parameters raw,
 * so each parameter string begins with an ampersand.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.EpisodeDownload;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Favorites requests: bf, bg, bh, bw (lists and Listen Later) and FavoritesQuery. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRequestsTest extends StandInTestBase {

    /**
     * Keeps the ids in list order, so comparing them with Arrays.asList checks order as well as
     * membership.
     */
    private static List<Long> ids(List<Podcast> podcasts) {
        List<Long> ids = new ArrayList<Long>();
        for (Podcast podcast : podcasts) {
            ids.add(podcast.getPodcastId());
        }
        return ids;
    }

    @Test
    public void newListsAndWizardPicksShowUpInTheFavorites() {
        // signOut stores user id 0, and a request made with it must come back LOGIN_REQUIRED.
        signOut();
        assertEquals(bd.LOGIN_REQUIRED, new bh(false).a(true).a());

        register("fan@example.org");
        bf.a created = new bf().a("Commute", 104L);
        assertEquals(bd.OK, created.a());
        // One create leaves two lists, and the new one is expected second, with id 1 and only the
        // podcast id passed in.
        assertEquals(2, created.b.size());
        Playlist commute = created.b.get(1);
        assertEquals("Commute", commute.getName());
        assertEquals(1L, commute.getId());
        assertEquals(java.util.Arrays.asList(104L), ids(commute.getChildren()));
        // A blank name with podcast id 0 must be rejected as BAD_REQUEST.
        assertEquals(bd.BAD_REQUEST, new bf().a(" ", 0L).a());

        // picked feeds, then the feeds of the picked category (2: comedy)
        assertEquals(bd.OK, new bg().a(new long[] { 2 }, new long[] { 105 }, new long[] { 101 }).a());
        bh.a favorites = new bh(true).a(false);
        assertEquals(bd.OK, favorites.a());
        Playlist first = favorites.b.get(0);
        assertEquals(java.util.Arrays.asList(105L, 101L, 103L), ids(first.getChildren()));
        // The first feed of the first list is expected to come with exactly one episode.
        assertEquals(1, first.getChildren().get(0).getEpisodes().size());
    }

    @Test
    public void stationContentsFollowTheListAndListenLaterPosts() throws Exception {
        register("lists@example.org");
        // The post returns only the HTTP status, so the request below reads back the state it
        // stored.
        assertEquals(200, post("https://api.example/Service/EditListenLater.php", "&lid=1011,1041,1012"));
        bw.a listenLater = new bw(false).a(new Station(13L, 0L), 0);
        assertEquals(bd.OK, listenLater.a());
        // Two podcasts are expected in this order, and the first carries two episodes.
        assertEquals(java.util.Arrays.asList(101L, 104L), ids(listenLater.b.getChildren()));
        assertEquals(2, listenLater.b.getChildren().get(0).getEpisodes().size());

        assertEquals(200, post("https://api.example/Service/AddFavorite.php?", "&fid=102"));
        // After the favorite post, list 1 is expected to come back as a Playlist holding only
        // podcast 102.
        bw.a list = new bw(true).a(new Playlist(1L, 0L), 0);
        assertTrue(list.b instanceof Playlist);
        assertEquals(java.util.Arrays.asList(102L), ids(list.b.getChildren()));

        // The same list id with 999 as its second value must give NOT_FOUND rather than an empty
        // list.
        assertEquals(bd.NOT_FOUND, new bw(false).a(new Playlist(1L, 999L), 0).a());
    }

    @Test
    public void preloadsAreTheNewestEpisodesOfTheFavoriteFeeds() {
        signOut();
        FavoritesQuery.FavoritesResult none = new FavoritesQuery().fetchFavorites();
        assertEquals(bd.LOGIN_REQUIRED, none.a());
        // When signed out, the item list is null, not empty.
        assertNull(none.items);

        register("preload@example.org");
        new bf().a("Morning", 101L);
        FavoritesQuery.FavoritesResult result = new FavoritesQuery().fetchFavorites();
        assertEquals(bd.OK, result.a());
        // One list holding one feed yields one preload item.
        assertEquals(1, result.items.size());
        EpisodeDownload item = result.items.get(0);
        assertEquals(1011L, item.getEpisodeId());
        // The audio URL is built on the per-test backend's base URL, so it follows that backend's
        // address.
        assertEquals(backend.getBaseUrl() + "/Audio/1011.wav", item.getUrl());
        assertTrue(item.getPreloadSize() > 0);
        assertTrue(item.shouldPing());
    }
}
