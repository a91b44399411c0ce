package android.support.v7;

import android.net.Uri;

/**
 * Password reset request (ResetPassword): the backend mails a reset link to the account with
 * this email; NO_USER_FOR_PW_RESET_ERROR when no account uses it.
 */
public class bj extends bd {

    public static class a extends bd.a {
        public a(bj owner) {
            super(owner);
        }
    }

    public bj() {
    }

    public bj.a b(String email) {
        a(new bj.a(this));
        Uri.Builder request = c("https://api.example/Service/ResetPassword.php");
        request.appendQueryParameter("email", (email != null) ? email : "");
        return (bj.a) a(request, null);
    }
}
