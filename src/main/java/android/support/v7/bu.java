package android.support.v7;

import com.pelvarel.api.classes.Episode;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * User state request (GetUserState): what the backend keeps of the user's listening: the
 * episodes with a heard status or a bookmark, and the banned feeds.
 */
public class bu extends bd {

    public static class a extends bd.a {
        /** Episodes with their heard status and bookmark offset (ms). */
        public final List<Episode> b = new ArrayList<Episode>();
        /** Ids of the feeds the user banned. */
        public final List<Long> f = new ArrayList<Long>();

        public a(bu owner) {
            super(owner);
        }
    }

    public bu() {
    }

    public bu.a b() {
        a(new bu.a(this));
        return (bu.a) a(c("https://api.example/Service/GetUserState.php"), null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bu.a result = (bu.a) c();
        switch (name(localName, qName)) {
            case "episode":
                result.b.add(episode(atts));
                break;
            case "ban":
                result.f.add(a(atts, "fid", 0L));
                break;
        }
    }
}
