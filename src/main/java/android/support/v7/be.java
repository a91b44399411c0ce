package android.support.v7;

import android.net.Uri;

import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Carousel request (GetCarousel): the JSON layout of one carousel page of a station (23 account
 * page, 24 premium page). carouselId 0 asks for the station's current carousel.
 */
public class be extends bd {

    public static class a extends bd.a {
        /** The station the carousel belongs to. */
        public long a;
        /** The carousel id. */
        public long b;
        /** The carousel JSON (items under "class_page" or "class_carousel"), or null. */
        public JSONObject f;

        public a(be owner) {
            super(owner);
        }
    }

    private StringBuilder text;

    public be() {
    }

    public be.a a(long stationId, long carouselId) {
        a(new be.a(this));
        Uri.Builder request = c("https://api.example/Service/GetCarousel.php");
        request.appendQueryParameter("sid", String.valueOf(stationId));
        request.appendQueryParameter("cid", String.valueOf(carouselId));
        be.a result = (be.a) a(request, null);
        if (result.a() == OK && result.f == null) {
            result.a(GENERIC_ERROR, "The answer holds no carousel.");
        }
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("carousel".equals(name(localName, qName))) {
            be.a result = (be.a) c();
            result.a = a(atts, "stationId", 0L);
            result.b = a(atts, "carouselId", 0L);
            text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("carousel".equals(name(localName, qName)) && text != null) {
            be.a result = (be.a) c();
            try {
                result.f = new JSONObject(text.toString());
            } catch (Exception ex) {
                result.a(GENERIC_ERROR, "Unreadable carousel.");
            }
            text = null;
        }
    }
}
