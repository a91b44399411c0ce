package android.support.v7;

import android.net.Uri;

import org.xml.sax.Attributes;

/**
 * Head unit start request (CheckHeadUnit): whether playback should start right away when the app
 * connects to a car head unit, and which station to load. NOT_FOUND for an unknown head unit.
 */
public class bq extends bd {

    public static class a extends bd.a {
        /** Start playing the station right away. */
        public boolean a;
        /** The station to load. */
        public long b;

        public a(bq owner) {
            super(owner);
        }
    }

    private final String headUnit;

    public bq(String headUnit) {
        this.headUnit = headUnit;
    }

    public bq.a b() {
        a(new bq.a(this));
        Uri.Builder request = c("https://api.example/Service/CheckHeadUnit.php");
        request.appendQueryParameter("unit", (headUnit != null) ? headUnit : "");
        return (bq.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("unit".equals(name(localName, qName))) {
            bq.a result = (bq.a) c();
            result.a = a(atts, "playStation", false);
            result.b = a(atts, "stationId", 0L);
        }
    }
}
