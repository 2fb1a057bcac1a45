// Stand-in for the cardslib UI library, which no registry serves: a list adapter whose rows are
// the cards themselves, each rendered once by its Card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public int getItemViewType(int position) {
        // A card keeps its own view, so no row view is handed to another card.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).render(parent);
    }
}
