/*
 * Exercises the content requests against the shared backend and checks status codes, page sizes
 * and ids taken from the fixture data. Tests that need an account register one first. Several
 * tests end by stopping the backend to check the NO_NETWORK path, which must come last since
 * nothing afterwards can reach it.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.utils.LoginRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Content requests: bi, bk, bt, bv, bw (stations), br, bc, be, bl, bn, cb. */
@RunWith(RobolectricTestRunner.class)
public class ContentRequestsTest extends StandInTestBase {

    @Test
    public void feedRequestsPageEpisodesAndCountTheKnownOnes() {
        // Asked with 1 and 1, it returns 2 episodes with one counted as known. With 0, 10 and
        // 1032, only 1031 is left.
        bi.a page = new bi().a(103L, 1, 1, 0L);
        assertEquals(bd.OK, page.a());
        assertEquals(103L, page.a.getPodcastId());
        assertEquals(2, page.a.getEpisodes().size());
        assertEquals(1, page.a.getKnownEpisodeCount());
        bi.a since = new bi().a(103L, 0, 10, 1032L);
        assertEquals(1, since.a.getEpisodes().size());
        assertEquals(1031L, since.a.getEpisodes().get(0).getId());

        // The episode id 1042 resolves to podcast 104, and the string e1031 resolves to 103.
        assertEquals(104L, new bi().a(1042L, "search").a.getPodcastId());
        assertEquals(103L, new bi().a("e1031", "ref-9").a.getPodcastId());
        bi.a missing = new bi().a(999L);
        assertEquals(bd.NOT_FOUND, missing.a());
        assertNull(missing.a);
    }

    @Test
    public void lockedFeedOpensWithItsOwnAccount() {
        register("vault@example.org");
        bi.a locked = new bi().a(150L);
        // Before it is opened, the feed stays pinned and its episode URL is empty.
        assertTrue(locked.a.isPinned());
        assertEquals("", locked.a.getEpisodes().get(0).getUrl());

        // A wrong password gives NO_USER_ERROR, while the right one unpins the feed and fills in
        // the URL.
        assertEquals(bd.NO_USER_ERROR, new bi().b(150L, "vault", epx("wrong")).a());
        bi.a open = new bi().b(150L, "vault", epx("open-sesame"));
        assertEquals(bd.OK, open.a());
        assertFalse(open.a.isPinned());
        assertFalse(open.a.getEpisodes().get(0).getUrl().isEmpty());
    }

    /** The password as SubscriptionLoginActivity sends it. */
    private static String epx(String password) {
        // The built string is passed unchanged as the third argument of b.
        LoginRequest request = new LoginRequest();
        request.setKey(cr.a().s());
        request.setPassword(password);
        return request.build();
    }

    @Test
    public void frontPagePutsFavoritesFirstAndPages() throws Exception {
        register("front@example.org");
        assertEquals(200, post("https://api.example/Service/AddFavorite.php?", "&fid=104"));

        // Favorite 104 is added first, so after the item at index 0 its episode 1041 comes second,
        // from Playlists, ahead of an internal ad.
        bk.a first = new bk().a(true, false, true, true, true, 0, true);
        assertEquals(bd.OK, first.a());
        assertEquals(12, first.b.size());
        assertEquals(Episode.Source.NewUserWelcome, first.b.get(0).getSource());
        assertEquals(1041L, first.b.get(1).getId());
        assertEquals(Episode.Source.Playlists, first.b.get(1).getSource());
        assertEquals(Episode.Source.AdInternal, first.b.get(2).getSource());
        // Starting at 10, only 3 items remain. With every flag false the list is empty.
        bk.a more = new bk().a(false, true, false, false, false, 10, true);
        assertEquals(3, more.b.size());
        assertTrue(new bk().a(false, false, false, false, false, 0, false).b.isEmpty());

        backend.stop();
        // The backend is stopped last, since no request after this point can reach it.
        assertEquals(bd.NO_NETWORK, new bk().a(false, false, false, true, false, 0, true).a());
    }

    @Test
    public void searchPagesTheMatchesUnderOneIdPerPhrase() {
        // There are three matches and a page size of 2, so offset 0 returns 2 entries and offset 2
        // returns the remaining 1. The upper-case phrase gets the same id, so phrases are matched
        // without regard to case, and a blank phrase gives BAD_REQUEST.
        bt.a page1 = new bt().a("news", 0, 2);
        assertEquals(bd.OK, page1.a());
        assertEquals(3, page1.a.getCount());
        assertEquals(2, page1.a.getEntries().size());
        bt.a page2 = new bt().a("NEWS", 2, 2);
        assertEquals(page1.a.getId(), page2.a.getId());
        assertEquals(1, page2.a.getEntries().size());
        assertEquals(bd.BAD_REQUEST, new bt().a(" ", 0, 2).a());
    }

    @Test
    public void stationGroupsStationsAndRecommendations() {
        bv.a groups = new bv().b();
        assertEquals(bd.OK, groups.a());
        assertEquals(2, groups.b.size());
        Category topics = groups.b.get(0);
        assertEquals(2, topics.getStations().size());

        // The first station of the first group is 201, with 2 children. The unknown station 999
        // gives NOT_FOUND.
        bw.a station = new bw(false).a(topics.getStations().get(0), 0);
        assertEquals(201L, station.b.getId());
        assertEquals(2, station.b.getChildren().size());
        assertEquals(bd.NOT_FOUND, new bw(false).a(new Station(999L, 0L), 0).a());

        // The list starts with the podcast asked about, 101, followed by 102.
        br.a recommended = new br().a(101L, false);
        assertEquals(101L, recommended.b.get(0).getPodcastId());
        assertEquals(102L, recommended.b.get(1).getPodcastId());
        br.a missing = new br().a(999L, true);
        assertEquals(bd.NOT_FOUND, missing.a());
        assertNull(missing.b);
    }

    @Test
    public void wizardLoadsGenresAndCardsAndSavesUpToThreeGenres() {
        bl genres = new bl();
        genres.b();
        assertEquals(bd.OK, genres.a().a());
        assertEquals(4, genres.h().size());

        // While signed out, the save is refused with LOGIN_REQUIRED and b reports 0. After
        // registering, 2 genres are kept, while all 4 exceed the limit of three and give
        // BAD_REQUEST.
        signOut();
        bn saver = new bn();
        saver.a(genres.h().subList(0, 2));
        assertEquals(bd.LOGIN_REQUIRED, saver.a().a());
        assertEquals(0, saver.b());
        register("wizard@example.org");
        saver.a(genres.h().subList(0, 2));
        assertEquals(2, saver.b());
        saver.a(genres.h());
        assertEquals(bd.BAD_REQUEST, saver.a().a());

        // The second card is a category card holding 4 items, as many as there are genres.
        cb.a cards = new cb().b();
        assertEquals(3, cards.a.length);
        WizardCard categories = cards.a[1];
        assertEquals("category", categories.getType());
        assertEquals(4, categories.getItems().size());

        // A reload with the backend stopped reports NO_NETWORK and empties h, so h reflects only
        // the last load.
        backend.stop();
        genres.b();
        assertEquals(bd.NO_NETWORK, genres.a().a());
        assertTrue(genres.h().isEmpty());
    }

    @Test
    public void alertAndCarouselAnswerWhatTheyName() {
        // Alert a1 lists both episodes in order, 1011 then 1041. An unknown alert gives NOT_FOUND
        // with lists that are empty rather than null.
        bc.a alert = new bc().b("a1");
        assertEquals(bd.OK, alert.a());
        assertEquals(2, alert.f.size());
        assertEquals(Arrays.asList(1011L, 1041L), Arrays.asList(alert.b.get(0).getId(), alert.b.get(1).getId()));
        bc.a unknown = new bc().b("zz");
        assertEquals(bd.NOT_FOUND, unknown.a());
        assertTrue(unknown.f.isEmpty() && unknown.b.isEmpty());

        // Id 24 is echoed in a with 2 in b, while id 23 with 5 gives NOT_FOUND.
        be.a carousel = new be().a(24L, 0L);
        assertEquals(bd.OK, carousel.a());
        assertEquals(24L, carousel.a);
        assertEquals(2L, carousel.b);
        assertEquals("class_carousel", carousel.f.optJSONArray("class_page").optJSONObject(0).optString("class"));
        assertEquals(bd.NOT_FOUND, new be().a(23L, 5L).a());
    }
}
