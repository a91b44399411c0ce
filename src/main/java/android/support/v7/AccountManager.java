package android.support.v7;

/**
 * Decides whether queued preloads may be fetched now.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    /** True while the network is usable (connected and not in offline mode). */
    public boolean canPreloadNow() {
        return cr.a().d();
    }
}
