/*
 * Requests the invite flow with the id given at construction from GetInviteFlow and copies the
 * answer's invite element into a bm.a. b() installs a fresh bm.a as the current result before
 * sending, so startElement, reading it back through c(), fills that object, and b() returns what
 * a(request, null) gives back, cast to bm.a.
 */
package android.support.v7;

import android.net.Uri;

import org.xml.sax.Attributes;

/**
 * Invite flow request (GetInviteFlow): the texts and options of one invite-your-contacts flow,
 * with the user's name filled in.
 */
public class bm extends bd {

    /**
     * Text fields start as empty strings, so an answer without an invite element leaves them empty
     * rather than null.
     */
    public static class a extends bd.a {
        public String actionBarTitle = "";
        public String image = "";
        public String message = "";
        public String nextMessage = "";
        public String contactsLabel = "";
        /** 1 when all contacts start selected. */
        public int selectAllDefault;
        /** How contacts are ordered (0 by name, 1 with email first, 2 with phone first). */
        public int orderingRule;
        public String messageTitle = "";
        public String messageBody = "";
        public String okMessage = "";
        public String cancelMessage = "";
        public String confirmationMessage = "";

        public a(bm owner) {
            super(owner);
        }
    }

    private final int id;

    public bm(int id) {
        this.id = id;
    }

    public bm.a b() {
        // A new result for each run keeps texts from an earlier run off this object.
        a(new bm.a(this));
        Uri.Builder request = c("https://api.example/Service/GetInviteFlow.php");
        request.appendQueryParameter("id", String.valueOf(id));
        return (bm.a) a(request, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        // Each invite element sets all twelve fields, so a second one replaces the first.
        if ("invite".equals(name(localName, qName))) {
            bm.a result = (bm.a) c();
            result.actionBarTitle = a(atts, "title", "");
            result.image = a(atts, "image", "");
            result.message = a(atts, "message", "");
            result.nextMessage = a(atts, "nextMessage", "");
            result.contactsLabel = a(atts, "contactsLabel", "");
            result.selectAllDefault = a(atts, "selectAll", 0);
            result.orderingRule = a(atts, "ordering", 0);
            result.messageTitle = a(atts, "messageTitle", "");
            result.messageBody = a(atts, "messageBody", "");
            result.okMessage = a(atts, "ok", "");
            result.cancelMessage = a(atts, "cancel", "");
            result.confirmationMessage = a(atts, "confirmation", "");
        }
    }
}
