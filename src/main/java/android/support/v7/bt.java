package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Phrase;

import org.xml.sax.Attributes;

/**
 * Search request (Search): one page of the podcasts matching a phrase. BAD_REQUEST for an empty
 * phrase.
 */
public class bt extends bd {

    public static class a extends bd.a {
        /**
         * The search: the backend's id for the phrase, the phrase, the count of all matches, and
         * the podcasts of this page as entries; null after a failure.
         */
        public Phrase a;

        public a(bt owner) {
            super(owner);
        }
    }

    public bt() {
    }

    public bt.a a(String query, int startIndex, int maxResults) {
        a(new bt.a(this));
        Uri.Builder request = c("https://api.example/Service/Search.php");
        request.appendQueryParameter("q", (query != null) ? query : "");
        request.appendQueryParameter("start", String.valueOf(startIndex));
        request.appendQueryParameter("max", String.valueOf(maxResults));
        return (bt.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bt.a result = (bt.a) c();
        String element = name(localName, qName);
        if ("search".equals(element)) {
            result.a = new Phrase(a(atts, "id", 0L), a(atts, "phrase", ""), a(atts, "total", 0));
        } else if (result.a != null) {
            addPodcastOrEpisode(result.a.getEntries(), element, atts);
        }
    }
}
