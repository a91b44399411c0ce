package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Tag;

import org.xml.sax.Attributes;

import java.util.List;

/**
 * Genre selection request (SaveGenres) of the setup wizard: {@link #a(List)} saves up to three
 * genres, {@link #b()} gives how many were saved and {@link #a()} the status. The same object may
 * run again.
 */
public class bn extends bd {

    public static class a extends bd.a {
        /** Number of genres saved. */
        public int f;

        public a(bn owner) {
            super(owner);
        }
    }

    public bn() {
        a(new bn.a(this));
    }

    /** Saves the genres as the user's favorite genres. */
    public void a(List<Tag> genres) {
        a(new bn.a(this));
        StringBuilder ids = new StringBuilder();
        if (genres != null) {
            for (Tag genre : genres) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(genre.getTagId());
            }
        }
        Uri.Builder request = c("https://api.example/Service/SaveGenres.php");
        request.appendQueryParameter("tags", ids.toString());
        a(request, null);
    }

    /** Number of genres the last run saved; 0 after a failure. */
    public int b() {
        bn.a result = (bn.a) c();
        return (result.a() == OK) ? result.f : 0;
    }

    /** The status of the last run. */
    public bd.a a() {
        return c();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("result".equals(name(localName, qName))) {
            ((bn.a) c()).f = a(atts, "saved", 0);
        }
    }
}
