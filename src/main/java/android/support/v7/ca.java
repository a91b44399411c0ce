package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

import java.util.Date;

/**
 * User request: answers the user with feature flags, account info and roadblocks. Operations:
 * LoginUser (email and password, linking the stored social account), MigrateLegacyUser (a user of
 * the older app, by its id), RegisterUser (a new account) and GetUser (the signed-in user).
 */
public class ca extends bd {

    public static class a extends bd.a {
        /** The user, or null. */
        public User a;
        /** Feature flags: name to boolean. */
        public JSONObject i = new JSONObject();
        /** Account info: email, name, created (ms), listens, linkedProvider. */
        public JSONObject j = new JSONObject();
        /** The roadblocks due for this user, as bs.a.a. */
        public JSONArray k = new JSONArray();

        public a(ca owner) {
            super(owner);
        }
    }

    public ca() {
    }

    /** Log-in by email and password, linking the given social account when its id is not empty. */
    public ca.a a(String name, String secret, String linkedAccountId, long linkedListId, String linkedUserName, String linkedProvider) {
        StringBuilder body = new StringBuilder();
        body.append("email=").append(Uri.encode(text(name)));
        body.append("&password=").append(Uri.encode(text(secret)));
        linked(body, linkedAccountId, linkedListId, linkedUserName, linkedProvider);
        return send(c("https://api.example/Service/LoginUser.php"), body.toString());
    }

    /** Moves a user of the older app (stageBlocId) to an account; creates it the first time. */
    public ca.a a(int stageBlocId, String deviceId, Date expiration, String source) {
        Uri.Builder request = c("https://api.example/Service/MigrateLegacyUser.php");
        request.appendQueryParameter("legacyId", String.valueOf(stageBlocId));
        request.appendQueryParameter("device", text(deviceId));
        request.appendQueryParameter("expiration", String.valueOf((expiration != null) ? expiration.getTime() : 0L));
        request.appendQueryParameter("source", text(source));
        return send(request, null);
    }

    /**
     * Registration by email. mode 1 creates a new account (USER_ALREADY_EXISTS_ERROR when the
     * email is taken); mode 0 signs in instead when the email and password match an account.
     * previousUid is the app's current user id: an account without email (a migrated user) gets
     * the email and password instead of a new account being made.
     */
    public ca.a a(String email, String password, int mode, String previousUid, String linkedAccountId, long linkedListId, String linkedUserName, String linkedProvider) {
        StringBuilder body = new StringBuilder();
        body.append("email=").append(Uri.encode(text(email)));
        body.append("&password=").append(Uri.encode(text(password)));
        body.append("&mode=").append(mode);
        body.append("&prevUid=").append(Uri.encode(text(previousUid)));
        linked(body, linkedAccountId, linkedListId, linkedUserName, linkedProvider);
        return send(c("https://api.example/Service/RegisterUser.php"), body.toString());
    }

    /** The signed-in user; refresh asks the backend to recount the user's figures. */
    public ca.a a(boolean refresh) {
        Uri.Builder request = c("https://api.example/Service/GetUser.php");
        request.appendQueryParameter("refresh", refresh ? "1" : "0");
        return send(request, null);
    }

    private static String text(String value) {
        return (value != null) ? value : "";
    }

    private static void linked(StringBuilder body, String linkedAccountId, long linkedListId, String linkedUserName, String linkedProvider) {
        body.append("&linkedId=").append(Uri.encode(text(linkedAccountId)));
        body.append("&linkedList=").append(linkedListId);
        body.append("&linkedUser=").append(Uri.encode(text(linkedUserName)));
        body.append("&linkedProvider=").append(Uri.encode(text(linkedProvider)));
    }

    private ca.a send(Uri.Builder request, String body) {
        a(new ca.a(this));
        return (ca.a) a(request, body);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        ca.a result = (ca.a) c();
        try {
            switch (name(localName, qName)) {
                case "user":
                    result.a = user(atts);
                    break;
                case "flag":
                    result.i.put(a(atts, "name", ""), a(atts, "value", false));
                    break;
                case "account":
                    for (int n = 0; n < atts.getLength(); n++) {
                        result.j.put(name(atts.getLocalName(n), atts.getQName(n)), atts.getValue(n));
                    }
                    break;
                case "roadblock":
                    result.k.put(bs.roadblock(this, atts));
                    break;
            }
        } catch (org.json.JSONException ex) {
            result.a(GENERIC_ERROR, "Unreadable user.");
        }
    }

    private User user(Attributes atts) {
        User user = new User(a(atts, "id", 0));
        user.setEmail(a(atts, "email", ""));
        user.setDisplayName(a(atts, "name", (String) null));
        user.setLastName(a(atts, "lastName", (String) null));
        user.setPhotoUrl(a(atts, "photo", (String) null));
        user.setCategory(a(atts, "subscriptionState", 0));
        user.setPremium(a(atts, "premium", false));
        user.setSubscribed(a(atts, "subscribed", false));
        user.setTrial(a(atts, "trial", false));
        user.setStatus(User.AccountStatus.fromCode(a(atts, "status", 0)));
        user.setPushEnabled(a(atts, "push", false));
        user.setListenCount(a(atts, "listens", 0));
        user.setShareCount(a(atts, "shares", 0));
        user.setFollowCount(a(atts, "follows", 0));
        user.setLastSyncTime(System.currentTimeMillis());
        user.setNewUser(a(atts, "newUser", false));
        return user;
    }
}
