package android.support.v7;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Roadblock request (GetRoadblocks): the full-screen ads to show and when to show them. Not
 * enabled for subscribers or when there are none.
 */
public class bs extends bd {

    public static class a extends bd.a {
        /** The roadblocks: objects with "id" (long) and "url" (the page to show). */
        public JSONArray a = new JSONArray();
        /** The schedule: "interval" (minutes between two roadblocks) and "perDay" (at most). */
        public JSONObject b = new JSONObject();
        /** Roadblocks are to be shown. */
        public boolean f;

        public a(bs owner) {
            super(owner);
        }
    }

    public bs() {
    }

    public bs.a b() {
        a(new bs.a(this));
        return (bs.a) a(c("https://api.example/Service/GetRoadblocks.php"), null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        bs.a result = (bs.a) c();
        try {
            switch (name(localName, qName)) {
                case "roadblock":
                    result.a.put(roadblock(this, atts));
                    break;
                case "schedule":
                    result.f = a(atts, "enabled", false);
                    result.b.put("interval", a(atts, "interval", 0));
                    result.b.put("perDay", a(atts, "perDay", 0));
                    break;
            }
        } catch (org.json.JSONException ex) {
            result.a(GENERIC_ERROR, "Unreadable roadblock.");
        }
    }

    /** A roadblock object from a roadblock element; ca reads them the same way. */
    static JSONObject roadblock(bd handler, Attributes atts) throws org.json.JSONException {
        JSONObject roadblock = new JSONObject();
        roadblock.put("id", handler.a(atts, "id", 0L));
        roadblock.put("url", handler.a(atts, "url", ""));
        return roadblock;
    }
}
