package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Playlist;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * New favorites list request (CreateFavoritesList): creates a list with the given name, holding
 * the given feed when feedId is not 0, and answers all the user's favorites lists.
 */
public class bf extends bd {

    public static class a extends bd.a {
        /** The user's favorites lists (station 1, list id = lid) with their podcasts. */
        public final List<Playlist> b = new ArrayList<Playlist>();

        public a(bf owner) {
            super(owner);
        }
    }

    public bf() {
    }

    public bf.a a(String name, long feedId) {
        a(new bf.a(this));
        Uri.Builder request = c("https://api.example/Service/CreateFavoritesList.php");
        request.appendQueryParameter("name", (name != null) ? name : "");
        request.appendQueryParameter("fid", String.valueOf(feedId));
        return (bf.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bf.a result = (bf.a) c();
        String element = name(localName, qName);
        if ("playlist".equals(element)) {
            result.b.add(station(new Playlist(), atts));
        } else {
            nest(result.b, element, atts);
        }
    }
}
