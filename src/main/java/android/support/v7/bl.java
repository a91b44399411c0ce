package android.support.v7;


import com.pelvarel.api.classes.Tag;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Genre list request (GetGenres) of the setup wizard: {@link #b()} runs it, {@link #h()} gives
 * the genres and {@link #a()} the status. The same object may run again.
 */
public class bl extends bd {

    public static class a extends bd.a {
        public final List<Tag> f = new ArrayList<Tag>();

        public a(bl owner) {
            super(owner);
        }
    }

    public bl() {
        a(new bl.a(this));
    }

    /** Loads the genres. */
    public void b() {
        a(new bl.a(this));
        a(c("https://api.example/Service/GetGenres.php"), null);
    }

    /** The genres of the last run; empty before a run and after a failure. */
    public List<Tag> h() {
        return ((bl.a) c()).f;
    }

    /** The status of the last run. */
    public bd.a a() {
        return c();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("tag".equals(name(localName, qName))) {
            ((bl.a) c()).f.add(new Tag(a(atts, "id", 0L), a(atts, "name", ""), a(atts, "color", null)));
        }
    }
}
