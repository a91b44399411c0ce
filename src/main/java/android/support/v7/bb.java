/*
 * Fetches the ad feed and ad episode to play before the next episode. b() sends one GET that
 * carries the six constructor values, and the base class's SAX parsing calls startElement, which
 * fills the bb.a result registered just before the send. The result's podcast is the answer's
 * podcast element, and each episode element after it is attached to that podcast.
 */
package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;

import org.xml.sax.Attributes;

/**
 * Ad cart request (GetAdCart): the ad feed and the ad episode to play before the next episode.
 * The backend answers NOT_FOUND when no ad is due (for example for subscribers).
 */
public class bb extends bd {

    public static class a extends bd.a {
        /** The ad feed with the ad episodes to play, or null. */
        public Podcast a;

        public a(bb owner) {
            super(owner);
        }
    }

    private final boolean welcome;
    private final boolean newStation;
    private final long stationId;
    private final long previousFeedId;
    private final long nextFeedId;
    private final long nextEpisodeId;

    public bb(boolean welcome, boolean newStation, long stationId, long previousFeedId, long nextFeedId, long nextEpisodeId) {
        this.welcome = welcome;
        this.newStation = newStation;
        this.stationId = stationId;
        this.previousFeedId = previousFeedId;
        this.nextFeedId = nextFeedId;
        this.nextEpisodeId = nextEpisodeId;
    }

    /**
     * A fresh result is registered before sending because startElement reads it through c(). The
     * base send never throws, so a failure comes back as a status code in the returned result.
     */
    public bb.a b() {
        a(new bb.a(this));
        Uri.Builder request = c("https://api.example/Service/GetAdCart.php");
        request.appendQueryParameter("welcome", welcome ? "1" : "0");
        request.appendQueryParameter("newStation", newStation ? "1" : "0");
        request.appendQueryParameter("sid", String.valueOf(stationId));
        request.appendQueryParameter("prevFid", String.valueOf(previousFeedId));
        request.appendQueryParameter("nextFid", String.valueOf(nextFeedId));
        request.appendQueryParameter("nextEid", String.valueOf(nextEpisodeId));
        return (bb.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bb.a result = (bb.a) c();
        switch (name(localName, qName)) {
            case "podcast":
                // A second podcast element replaces the first, and the episodes already attached
                // to the first are dropped with it.
                result.a = podcast(atts);
                break;
            case "episode":
                // Episodes that arrive before any podcast element are skipped. Each episode that
                // is kept takes the current ad feed's id, which overrides its own feedId
                // attribute.
                if (result.a != null) {
                    Episode episode = episode(atts);
                    episode.setFeedId(result.a.getPodcastId());
                    result.a.addEpisode(episode);
                }
                break;
        }
    }
}
