/*
 * Runs account requests against the per-test backend and checks their status codes and returned
 * fields. Most tests go through the base class's register(), which also signs the new account in,
 * so later requests run as that user. signOut() stores user id 0 so the signed-out answers can be
 * checked. State stored by post() calls is expected to come back in a later read.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Account requests: ca (register, log in, legacy migration, reload), bj, bz, by, bu. */
@RunWith(RobolectricTestRunner.class)
public class UserRequestsTest extends StandInTestBase {

    @Test
    public void registrationCreatesAnAccountOnceAndLogInChecksThePassword() {
        // The eight-argument call registers, and the returned user must have a positive id and be
        // marked new.
        ca.a created = new ca().a("ann@example.org", "pw-1", 1, "0", "", 0L, "", "");
        assertEquals(bd.OK, created.a());
        assertTrue(created.a.getUserId() > 0);
        assertTrue(created.a.isNewUser());
        // Registering the same email a second time fails, even with a different password.
        assertEquals(bd.USER_ALREADY_EXISTS_ERROR, new ca().a("ann@example.org", "pw-2", 1, "0", "", 0L, "", "").a());

        // The six-argument call logs in: it returns the same user id, the user is no longer new,
        // and the provider string passed last is echoed in linkedProvider.
        ca.a login = new ca().a("ann@example.org", "pw-1", "fb-7", 0L, "ann.fb", "facebook");
        assertEquals(bd.OK, login.a());
        assertEquals(created.a.getUserId(), login.a.getUserId());
        assertFalse(login.a.isNewUser());
        assertEquals("facebook", login.j.optString("linkedProvider"));
        ca.a wrong = new ca().a("ann@example.org", "pw-2", "", 0L, "", "");
        // A wrong password gives NO_USER_ERROR and leaves the user field null.
        assertEquals(bd.NO_USER_ERROR, wrong.a());
        assertNull(wrong.a);
    }

    @Test
    public void legacyUserIsMigratedOnceAndNeedsItsId() {
        ca.a first = new ca().a(77, "device-1", new Date(), "howl-android");
        assertEquals(bd.OK, first.a());
        assertTrue(first.a.isNewUser());
        // Repeating with the same legacy id and device, even with a null date, must return the
        // same account, now not new.
        ca.a again = new ca().a(77, "device-1", null, "howl-android");
        assertEquals(first.a.getUserId(), again.a.getUserId());
        assertFalse(again.a.isNewUser());

        ca.a missing = new ca().a(0, "device-1", null, "");
        // Legacy id 0 is rejected as BAD_REQUEST, and b() gives a non-empty message.
        assertEquals(bd.BAD_REQUEST, missing.a());
        assertFalse(missing.b().isEmpty());
    }

    @Test
    public void subscriptionStaysUnpaidUntilTheBackendSaysOtherwise() {
        signOut();
        // Both the subscription read and the reload need a signed-in user.
        assertEquals(bd.LOGIN_REQUIRED, new by().b().a());
        assertEquals(bd.LOGIN_REQUIRED, new ca().a(true).a());

        User user = register("sub@example.org");
        by.a unpaid = new by().b();
        assertEquals(bd.OK, unpaid.a());
        assertEquals(user.getUserId(), unpaid.a);
        // Until the backend records a subscription, the answer carries the user's id and 0 in b.
        assertEquals(0, unpaid.b);

        // Sets the subscription directly in the backend, so the next read shows what the backend
        // now holds.
        backend.setSubscription(user.getUserId(), 3, "howl-mobile", "2030-01-01 00:00:00", "Settings");
        by.a paid = new by().b();
        assertEquals(3, paid.b);
        assertEquals("howl-mobile", paid.f);
        assertEquals("Settings", paid.h);
        ca.a reloaded = new ca().a(true);
        assertEquals(3, reloaded.a.getCategory());
        // Passing true as the default makes the check fail if frontPageAds is missing, not only
        // when it is true.
        assertFalse(reloaded.i.optBoolean("frontPageAds", true));
        // k must be present and empty, because a null here would throw.
        assertEquals(0, reloaded.k.length());
    }

    @Test
    public void passwordResetAndAccountChangeKnowWhichEmailsAreTaken() {
        register("old@example.org");
        // The second register leaves the other account signed in, so the first email now belongs
        // to a different account.
        register("other@example.org");
        assertEquals(bd.OK, new bj().b("old@example.org").a());
        assertEquals(bd.NO_USER_FOR_PW_RESET_ERROR, new bj().b("nobody@example.org").a());

        // Changing the signed-in account to an email held by another account fails, and a free
        // email succeeds.
        assertEquals(bd.USER_ALREADY_EXISTS_ERROR, new bz("old@example.org", "pw-9").b().a());
        assertEquals(bd.OK, new bz("new@example.org", "pw-9").b().a());
        // Logging in with the new email and password shows that the change was stored.
        assertEquals(bd.OK, new ca().a("new@example.org", "pw-9", "", 0L, "", "").a());
    }

    @Test
    public void userStateHoldsWhatThePostsStored() throws Exception {
        signOut();
        assertEquals(bd.LOGIN_REQUIRED, new bu().b().a());

        register("state@example.org");
        // Each post returns only its HTTP status, and the state the posts store is read back below
        // in one request.
        assertEquals(200, post("https://api.example/Service/UpdateEpisodeHeardStatus.php?", "&eid=1011&heard=2"));
        assertEquals(200, post("https://api.example/Service/AddBookmark.php?", "&eid=1041&offset=2&autoGen=1"));
        assertEquals(200, post("https://api.example/Service/FeedBan.php?", "&fid=103"));

        bu.a state = new bu().b();
        assertEquals(bd.OK, state.a());
        // Two episodes are expected, the heard one first and then the bookmarked one.
        assertEquals(2, state.b.size());
        Episode heard = state.b.get(0);
        assertEquals(1011L, heard.getId());
        assertEquals(2, heard.getHeardStatus());
        // The bookmark offset of 2 is expected back as a play position of 2000.
        assertEquals(2000L, state.b.get(1).getPlayPosition());
        assertEquals(1, state.f.size());
        // The banned feed is expected to be the only entry in f.
        assertEquals(103L, (long) state.f.get(0));
    }
}
