package android.support.v7;

import android.net.Uri;

/**
 * Account settings request (UpdateAccount): changes the signed-in user's email and password.
 * USER_ALREADY_EXISTS_ERROR when another account uses the email, BAD_REQUEST for an invalid
 * email or an empty password.
 */
public class bz extends bd {

    public static class a extends bd.a {
        public a(bz owner) {
            super(owner);
        }
    }

    private final String email;
    private final String password;

    public bz(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public bz.a b() {
        a(new bz.a(this));
        String body = "email=" + Uri.encode((email != null) ? email : "") + "&password=" + Uri.encode((password != null) ? password : "");
        return (bz.a) a(c("https://api.example/Service/UpdateAccount.php"), body);
    }
}
