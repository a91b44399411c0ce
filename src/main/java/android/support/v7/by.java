package android.support.v7;

import org.xml.sax.Attributes;

/**
 * Subscription request (GetSubscription): the signed-in user's subscription as the backend keeps
 * it.
 */
public class by extends bd {

    public static class a extends bd.a {
        /** The user the subscription belongs to. */
        public int a;
        /** Subscription state, an ordinal of SortOptions.SubscriptionState (0 NONE, 3 ACTIVE). */
        public int b;
        /** Platform the subscription was bought on, or null. */
        public String f;
        /** Expiration date ("yyyy-MM-dd HH:mm:ss"), or null. */
        public String g;
        /** Where the purchase started (EntryPoint label), or null. */
        public String h;

        public a(by owner) {
            super(owner);
        }
    }

    public by() {
    }

    public by.a b() {
        a(new by.a(this));
        return (by.a) a(c("https://api.example/Service/GetSubscription.php"), null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        if ("subscription".equals(name(localName, qName))) {
            by.a result = (by.a) c();
            result.a = a(atts, "userId", 0);
            result.b = a(atts, "state", 0);
            result.f = a(atts, "platform", (String) null);
            result.g = a(atts, "expiration", (String) null);
            result.h = a(atts, "source", (String) null);
        }
    }
}
