package android.support.v7;

import com.pelvarel.api.classes.Phrase;

/**
 * One search: the phrase the user asked for and, once loaded, its stored results.
 */
public class dr {

    private final String query;
    private Phrase results = null;

    public dr(String query) {
        this.query = query;
    }

    /** The phrase searched for. */
    public String a() {
        return this.query;
    }

    /** The results, or null until they are loaded. */
    public Phrase b() {
        return this.results;
    }

    public void a(Phrase results) {
        this.results = results;
    }
}
