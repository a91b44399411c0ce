package android.support.v7;

/**
 * Back-off delays: the first a() returns the base delay, each later one twice the one before, up
 * to 16 times the base.
 */
public class do$b {
    private final long maxMs;
    private long next;

    public do$b(long baseMs) {
        this.next = baseMs;
        this.maxMs = baseMs * 16;
    }

    /** The next delay in milliseconds. */
    public long a() {
        long delay = next;
        next = Math.min(delay * 2, maxMs);
        return delay;
    }
}
