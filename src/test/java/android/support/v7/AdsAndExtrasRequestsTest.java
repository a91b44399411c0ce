/*
 * Registers a user, runs a request against the shared backend and checks the status code and
 * result fields. Then it changes that user's account, by a subscription or a favorite, and checks
 * that the same request now answers differently.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ads and extras: bb, bs, bp, bq, bm. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndExtrasRequestsTest extends StandInTestBase {

    @Test
    public void adCartTakesTurnsAndSparesSubscribers() {
        User user = register("ads@example.org");
        bb.a welcome = new bb(true, false, 1L, 0L, 101L, 1011L).b();
        assertEquals(bd.OK, welcome.a());
        assertEquals(190L, welcome.a.getPodcastId());
        assertEquals(1901L, welcome.a.getEpisodes().get(0).getId());
        // After the welcome call's 1901, chained calls with 101 and then 102 in fourth place step
        // on to 1902 and 1903.
        long first = new bb(false, false, 1L, 101L, 102L, 1021L).b().a.getEpisodes().get(0).getId();
        long second = new bb(false, false, 1L, 102L, 103L, 1031L).b().a.getEpisodes().get(0).getId();
        assertEquals(1902L, first);
        assertEquals(1903L, second);

        // Once the user holds subscription 3, the opening call returns NOT_FOUND with no result.
        backend.setSubscription(user.getUserId(), 3, "howl-mobile", null, null);
        bb.a none = new bb(false, false, 1L, 0L, 101L, 1011L).b();
        assertEquals(bd.NOT_FOUND, none.a());
        assertNull(none.a);
    }

    @Test
    public void roadblocksAreShownToNonSubscribersOnly() {
        User user = register("roadblock@example.org");
        bs.a shown = new bs().b();
        assertEquals(bd.OK, shown.a());
        assertTrue(shown.f);
        assertEquals(7L, shown.a.optJSONObject(0).optLong("id"));
        // The expected URL is built on the backend's base URL, so the test does not depend on a
        // fixed host.
        assertEquals(backend.getBaseUrl() + "/Roadblock/7.html", shown.a.optJSONObject(0).optString("url"));
        assertEquals(30, shown.b.optInt("interval"));

        backend.setSubscription(user.getUserId(), 3, null, null, null);
        assertFalse(new bs().b().f);
    }

    @Test
    public void promoCodeIsRedeemedOncePerUser() {
        register("promo@example.org");
        bp.a redeemed = new bp().b("spring3");
        assertEquals(bd.OK, redeemed.a());
        assertEquals(3, redeemed.f);
        // Matching ignores case, so the upper-case form counts as the code already redeemed, while
        // an unknown code gives NOT_FOUND.
        assertEquals(bd.BAD_REQUEST, new bp().b("SPRING3").a());
        assertEquals(bd.NOT_FOUND, new bp().b("WINTER").a());
    }

    @Test
    public void headUnitPlaysTheFavoritesWhenThereAreAny() throws Exception {
        register("car@example.org");
        bq.a empty = new bq("sync").b();
        assertEquals(bd.OK, empty.a());
        assertFalse(empty.a);
        assertEquals(9L, empty.b);
        // Adding favorite 101 turns a true and moves b from 9 to 1.
        assertEquals(200, post("https://api.example/Service/AddFavorite.php?", "&fid=101"));
        bq.a favorites = new bq("Android").b();
        assertTrue(favorites.a);
        assertEquals(1L, favorites.b);
        assertEquals(bd.NOT_FOUND, new bq("toaster").b().a());
    }

    @Test
    public void inviteFlowIsWordedForTheUser() {
        register("maya@example.org");
        bm.a flow = new bm(1).b();
        assertEquals(bd.OK, flow.a());
        assertEquals("Listen with maya", flow.messageTitle);
        assertEquals(1, flow.selectAllDefault);
        // Only flow 1 exists, so flow 2 gives NOT_FOUND.
        assertEquals(bd.NOT_FOUND, new bm(2).b().a());
    }
}
