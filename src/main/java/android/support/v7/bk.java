package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Front page request (GetFrontPage): one page of front page items from startIndex. Each item is an
 * episode; its source says why it is there (Playlists: from the user's favorites, Headlines: new
 * elsewhere, AdInternal: an ad, NewUserWelcome: a promotion).
 */
public class bk extends bd {

    public static class a extends bd.a {
        /** The items in front page order, each an episode of a feed in {@link #f}. */
        public final List<Episode> b = new ArrayList<Episode>();
        /** The feeds of the items, each holding its items. */
        public final List<Podcast> f = new ArrayList<Podcast>();
        /** Index of the first item of the answer. */
        public int g;

        public a(bk owner) {
            super(owner);
        }
    }

    public bk() {
    }

    /**
     * @param loadAds include an ad item
     * @param waitingOrInfinite the app has items waiting to be shown, or asks for more items while
     *                          scrolling; the backend then leaves promotions out
     * @param loadPromos include promotion items
     * @param userInitiated the user asked for the refresh
     * @param clearOldItems the app dropped its items and wants the page from the top
     * @param startIndex index of the first item wanted
     * @param getEpisodes include episode items (without it only ads and promotions come)
     */
    public bk.a a(boolean loadAds, boolean waitingOrInfinite, boolean loadPromos, boolean userInitiated, boolean clearOldItems, int startIndex, boolean getEpisodes) {
        bk.a result = new bk.a(this);
        a(result);
        Uri.Builder request = c("https://api.example/Service/GetFrontPage.php");
        request.appendQueryParameter("ads", loadAds ? "1" : "0");
        request.appendQueryParameter("waiting", waitingOrInfinite ? "1" : "0");
        request.appendQueryParameter("promos", loadPromos ? "1" : "0");
        request.appendQueryParameter("userInitiated", userInitiated ? "1" : "0");
        request.appendQueryParameter("clear", clearOldItems ? "1" : "0");
        request.appendQueryParameter("start", String.valueOf(startIndex));
        request.appendQueryParameter("episodes", getEpisodes ? "1" : "0");
        result.g = startIndex;
        return (bk.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bk.a result = (bk.a) c();
        switch (name(localName, qName)) {
            case "podcast":
                result.f.add(podcast(atts));
                break;
            case "episode":
                Episode item = episode(atts);
                for (Podcast feed : result.f) {
                    if (feed.getPodcastId() == item.getFeedId()) {
                        feed.addEpisode(item);
                        break;
                    }
                }
                result.b.add(item);
                break;
        }
    }
}
