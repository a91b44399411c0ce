package android.support.v7;

/**
 * A task with a name, which it reports as its string form (for logs).
 */
public abstract class do$c implements Runnable {
    private final String name;

    public do$c(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
