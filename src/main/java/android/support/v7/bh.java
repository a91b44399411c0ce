package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Playlist;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorite stations request (GetFavorites): the user's favorites lists with their podcasts; with
 * loadLive each podcast also carries its newest episode.
 */
public class bh extends bd {

    public static class a extends bd.a {
        /** The user's favorites lists (station 1, list id = lid) with their podcasts. */
        public final List<Playlist> b = new ArrayList<Playlist>();

        public a(bh owner) {
            super(owner);
        }
    }

    private final boolean loadLive;

    public bh(boolean loadLive) {
        this.loadLive = loadLive;
    }

    public bh.a a(boolean forceReload) {
        a(new bh.a(this));
        Uri.Builder request = c("https://api.example/Service/GetFavorites.php");
        request.appendQueryParameter("live", loadLive ? "1" : "0");
        request.appendQueryParameter("force", forceReload ? "1" : "0");
        return (bh.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bh.a result = (bh.a) c();
        String element = name(localName, qName);
        if ("playlist".equals(element)) {
            result.b.add(station(new Playlist(), atts));
        } else {
            nest(result.b, element, atts);
        }
    }
}
