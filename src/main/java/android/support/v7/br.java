package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Podcast;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommendations request (GetRecommendations): podcasts like the given one, the podcast itself
 * first, without the user's banned feeds. NOT_FOUND for an unknown podcast.
 */
public class br extends bd {

    public static class a extends bd.a {
        /** The recommended podcasts, each with its newest episode; null after a failure. */
        public List<Podcast> b;

        public a(br owner) {
            super(owner);
        }
    }

    private final List<Podcast> podcasts = new ArrayList<Podcast>();

    public br() {
    }

    public br.a a(long podcastId, boolean forceRefresh) {
        podcasts.clear();
        br.a result = new br.a(this);
        a(result);
        Uri.Builder request = c("https://api.example/Service/GetRecommendations.php");
        request.appendQueryParameter("fid", String.valueOf(podcastId));
        request.appendQueryParameter("force", forceRefresh ? "1" : "0");
        a(request, null);
        if (result.a() == OK) {
            result.b = new ArrayList<Podcast>(podcasts);
        }
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        addPodcastOrEpisode(podcasts, name(localName, qName), atts);
    }
}
