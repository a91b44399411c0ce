package android.support.v7;

import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.api.classes.WizardCardItem;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard cards request (GetWizardCards): the cards of the setup wizard: a "category" card with the
 * categories to pick from, a "feed" card with popular feeds, and plain cards with text only.
 */
public class cb extends bd {

    public static class a extends bd.a {
        /** The cards in wizard order; empty after a failure. */
        public WizardCard[] a = new WizardCard[0];

        public a(cb owner) {
            super(owner);
        }
    }

    private final List<WizardCard> cards = new ArrayList<WizardCard>();
    private final List<List<WizardCardItem>> items = new ArrayList<List<WizardCardItem>>();

    public cb() {
    }

    public cb.a b() {
        cards.clear();
        items.clear();
        cb.a result = new cb.a(this);
        a(result);
        a(c("https://api.example/Service/GetWizardCards.php"), null);
        for (int n = 0; n < cards.size(); n++) {
            cards.get(n).setItems(items.get(n));
        }
        result.a = cards.toArray(new WizardCard[cards.size()]);
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        switch (name(localName, qName)) {
            case "card":
                cards.add(new WizardCard(a(atts, "title", ""), a(atts, "subtitle", ""), a(atts, "type", "")));
                items.add(new ArrayList<WizardCardItem>());
                break;
            case "item":
                if (!items.isEmpty()) {
                    items.get(items.size() - 1).add(new WizardCardItem(a(atts, "id", 0L), a(atts, "name", ""), a(atts, "title", (String) null)));
                }
                break;
        }
    }
}
