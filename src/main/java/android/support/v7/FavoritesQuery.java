package android.support.v7;

import com.pelvarel.api.classes.EpisodeDownload;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorites preload request (GetPreloads): for each feed in the user's favorites lists, the
 * newest episode and how much of it to fetch ahead.
 */
public class FavoritesQuery extends bd {

    public static class FavoritesResult extends bd.a {
        /**
         * The items to preload (episode id, audio url, size in KB, ping flag; no row id yet), or
         * null after a failure.
         */
        public List<EpisodeDownload> items;

        public FavoritesResult(FavoritesQuery owner) {
            super(owner);
        }
    }

    private final List<EpisodeDownload> preloads = new ArrayList<EpisodeDownload>();

    public FavoritesQuery() {
    }

    public FavoritesResult fetchFavorites() {
        preloads.clear();
        FavoritesResult result = new FavoritesResult(this);
        a(result);
        a(c("https://api.example/Service/GetPreloads.php"), null);
        if (result.a() == OK) {
            result.items = new ArrayList<EpisodeDownload>(preloads);
        }
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("preload".equals(name(localName, qName))) {
            preloads.add(new EpisodeDownload(0L, System.currentTimeMillis(), 0, a(atts, "url", ""), null,
                    a(atts, "eid", 0L), a(atts, "size", 0), a(atts, "ping", true)));
        }
    }
}
