package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Playlist;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard favorites request (CreateFavoritesFromWizard): adds the feeds picked in the setup wizard
 * (from search and from its cards) and the top feeds of the picked categories to the user's first
 * favorites list, and answers all the user's favorites lists.
 */
public class bg extends bd {

    public static class a extends bd.a {
        /** The user's favorites lists with their podcasts. */
        public final List<Playlist> b = new ArrayList<Playlist>();

        public a(bg owner) {
            super(owner);
        }
    }

    public bg() {
    }

    public bg.a a(long[] categoryIds, long[] searchIds, long[] nonSearchIds) {
        a(new bg.a(this));
        Uri.Builder request = c("https://api.example/Service/CreateFavoritesFromWizard.php");
        request.appendQueryParameter("cats", join(categoryIds));
        request.appendQueryParameter("searched", join(searchIds));
        request.appendQueryParameter("picked", join(nonSearchIds));
        return (bg.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bg.a result = (bg.a) c();
        String element = name(localName, qName);
        if ("playlist".equals(element)) {
            result.b.add(station(new Playlist(), atts));
        } else {
            nest(result.b, element, atts);
        }
    }
}
