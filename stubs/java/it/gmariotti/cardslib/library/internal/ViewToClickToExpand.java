// Stand-in for the cardslib UI library, which no registry serves: names the part of a card that
// expands it on a click; here that is always the whole card.
package it.gmariotti.cardslib.library.internal;

public class ViewToClickToExpand {

    public enum CardElementUI {
        CARD
    }

    public static ViewToClickToExpand builder() {
        return new ViewToClickToExpand();
    }

    public ViewToClickToExpand setupCardElement(CardElementUI cardElementUI) {
        return this;
    }
}
