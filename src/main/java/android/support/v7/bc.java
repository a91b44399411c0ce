package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Alert request (GetAlert): the feeds and episodes a push alert points at.
 */
public class bc extends bd {

    public static class a extends bd.a {
        /** The alert's feeds; never null. */
        public final List<Podcast> f = new ArrayList<Podcast>();
        /** The alert's episodes, in play order; never null. */
        public final List<Episode> b = new ArrayList<Episode>();

        public a(bc owner) {
            super(owner);
        }
    }

    public bc() {
    }

    public bc.a b(String alertId) {
        a(new bc.a(this));
        Uri.Builder request = c("https://api.example/Service/GetAlert.php");
        request.appendQueryParameter("aid", (alertId != null) ? alertId : "");
        return (bc.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bc.a result = (bc.a) c();
        switch (name(localName, qName)) {
            case "podcast":
                result.f.add(podcast(atts));
                break;
            case "episode":
                Episode episode = episode(atts);
                // the episode element sits inside its feed's podcast element
                if (!result.f.isEmpty()) {
                    Podcast feed = result.f.get(result.f.size() - 1);
                    episode.setFeedId(feed.getPodcastId());
                    feed.addEpisode(episode);
                }
                result.b.add(episode);
                break;
        }
    }
}
