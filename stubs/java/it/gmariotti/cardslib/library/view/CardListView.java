// Stand-in for the cardslib UI library, which no registry serves: the list that shows the cards
// of a CardArrayAdapter.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CardListView extends ListView {

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
