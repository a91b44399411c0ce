package android.support.v7;

import android.net.Uri;

import org.xml.sax.Attributes;

/**
 * Promo code request (RedeemPromoCode): redeems a promotion code for the user. NOT_FOUND for an
 * unknown code, BAD_REQUEST for one the user already redeemed.
 */
public class bp extends bd {

    public static class a extends bd.a {
        /** What the code gives, as the backend words it. */
        public String b = "";
        /** Months of premium listening the code gives. */
        public int f;

        public a(bp owner) {
            super(owner);
        }
    }

    public bp() {
    }

    public bp.a b(String code) {
        a(new bp.a(this));
        Uri.Builder request = c("https://api.example/Service/RedeemPromoCode.php");
        request.appendQueryParameter("code", (code != null) ? code : "");
        return (bp.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("promo".equals(name(localName, qName))) {
            bp.a result = (bp.a) c();
            result.b = a(atts, "description", "");
            result.f = a(atts, "months", 0);
        }
    }
}
