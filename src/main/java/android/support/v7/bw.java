package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Station;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Station request: the podcasts of a station, each with its newest episodes. Operations:
 * GetStation (station 1 or 3: a favorites list of the user, list id 0 naming the first; 7: the
 * banned feeds, a page from start; 13: Listen Later; others: a station of the station browser)
 * and GetStationPlaylist (a station made of the given feeds).
 */
public class bw extends bd {

    public static class a extends bd.a {
        /** The station with its podcasts; a Playlist for stations 1 and 3; null after a failure. */
        public Station b;

        public a(bw owner) {
            super(owner);
        }
    }

    private final boolean forceRefresh;
    private final List<Station> stations = new ArrayList<Station>();

    public bw(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * The station's contents. start is the page start for the paged station 7; callers of other
     * stations pass a load type or request code there, which the backend ignores.
     */
    public bw.a a(Station station, int start) {
        Uri.Builder request = c("https://api.example/Service/GetStation.php");
        request.appendQueryParameter("sid", String.valueOf(station.getId()));
        request.appendQueryParameter("lid", String.valueOf(station.getSecondaryId()));
        request.appendQueryParameter("start", String.valueOf(Math.max(0, start)));
        request.appendQueryParameter("force", forceRefresh ? "1" : "0");
        return send(station, request);
    }

    /** A station (its id, list id and name) made of the given feeds. */
    public bw.a a(Station station, List<Long> ids) {
        StringBuilder fids = new StringBuilder();
        if (ids != null) {
            for (Long id : ids) {
                if (fids.length() > 0) {
                    fids.append(',');
                }
                fids.append(id);
            }
        }
        Uri.Builder request = c("https://api.example/Service/GetStationPlaylist.php");
        request.appendQueryParameter("sid", String.valueOf(station.getId()));
        request.appendQueryParameter("lid", String.valueOf(station.getSecondaryId()));
        request.appendQueryParameter("name", (station.getName() != null) ? station.getName() : "");
        request.appendQueryParameter("fids", fids.toString());
        return send(station, request);
    }

    private bw.a send(Station station, Uri.Builder request) {
        stations.clear();
        bw.a result = new bw.a(this);
        a(result);
        a(request, null);
        if (result.a() == OK) {
            if (stations.isEmpty()) {
                result.a(GENERIC_ERROR, "The answer holds no station.");
            } else {
                result.b = stations.get(0);
            }
        }
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        String element = name(localName, qName);
        if ("station".equals(element)) {
            stations.add(station(new Station(), atts));
        } else if ("playlist".equals(element)) {
            stations.add(station(new Playlist(), atts));
        } else {
            nest(stations, element, atts);
        }
    }
}
