/*
 * Requests GetStationGroups and builds the station browser's groups as Category objects holding
 * their stations. startElement appends a Category for each group element and adds each later
 * station element to the last appended Category, so element order alone decides which group a
 * station lands in.
 */
package android.support.v7;

import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Station;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Station groups request (GetStationGroups): the groups of the station browser with their
 * stations.
 */
public class bv extends bd {

    public static class a extends bd.a {
        /** The groups in display order, each with its stations. */
        public final List<Category> b = new ArrayList<Category>();

        public a(bv owner) {
            super(owner);
        }
    }

    public bv() {
    }

    public bv.a b() {
        a(new bv.a(this));
        return (bv.a) a(c("https://api.example/Service/GetStationGroups.php"), null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bv.a result = (bv.a) c();
        switch (name(localName, qName)) {
            case "group":
                result.b.add(new Category(a(atts, "id", 0L), a(atts, "name", ""), a(atts, "image", null), a(atts, "color", null)));
                break;
            case "station":
                // A station arriving before any group has no Category to join and is dropped.
                if (!result.b.isEmpty()) {
                    Station station = station(new Station(), atts);
                    // The groups attribute is only stored on the station; it does not add the
                    // station to any other Category.
                    station.parseGroupIds(a(atts, "groups", ""));
                    result.b.get(result.b.size() - 1).addStation(station);
                }
                break;
        }
    }
}
