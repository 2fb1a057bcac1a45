// Stand-in for the cardslib UI library, which no registry serves: the part of a card that shows
// while it is expanded, rendered from its own layout by Card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardExpand {

    private final int innerLayout;

    public CardExpand(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    /**
     * The expand's own layout shows what it needs; no title row is drawn.
     */
    public void setTitle(String title) {
    }

    int getInnerLayout() {
        return innerLayout;
    }
}
