// Stand-in for the cardslib UI library, which no registry serves: a small working replacement
// with the members this app calls. A card renders its inner layout with its expand's layout
// below it; a click on the card expands it (telling the expand listener) or collapses it.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Card {

    public interface OnExpandAnimatorStartListener {
        void onExpandStart(Card card);
    }

    private final Context context;
    private final int innerLayout;
    private CardExpand cardExpand;
    private ViewToClickToExpand viewToClickToExpand;
    private OnExpandAnimatorStartListener onExpandAnimatorStartListener;
    private boolean expanded;
    private View cardView;
    private View expandView;

    public Card(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public Context getContext() {
        return context;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public void setViewToClickToExpand(ViewToClickToExpand viewToClickToExpand) {
        this.viewToClickToExpand = viewToClickToExpand;
    }

    public void addCardExpand(CardExpand cardExpand) {
        this.cardExpand = cardExpand;
    }

    public void setOnExpandAnimatorStartListener(OnExpandAnimatorStartListener listener) {
        onExpandAnimatorStartListener = listener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expandView != null) {
            expandView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null until the adapter has rendered the card.
     */
    public View getCardView() {
        return cardView;
    }

    public void doCollapse() {
        setExpanded(false);
    }

    /**
     * Renders the card once and keeps its view, so its expanded state stays with it.
     */
    View render(ViewGroup parent) {
        if (cardView == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = LayoutInflater.from(context);
            View inner = inflater.inflate(innerLayout, layout, false);
            setupInnerViewElements(parent, inner);
            layout.addView(inner);
            if (cardExpand != null) {
                expandView = inflater.inflate(cardExpand.getInnerLayout(), layout, false);
                cardExpand.setupInnerViewElements(parent, expandView);
                layout.addView(expandView);
            }
            if (viewToClickToExpand != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (expanded) {
                            doCollapse();
                        } else {
                            setExpanded(true);
                            if (onExpandAnimatorStartListener != null) {
                                onExpandAnimatorStartListener.onExpandStart(Card.this);
                            }
                        }
                    }
                });
            }
            cardView = layout;
            setExpanded(expanded);
        }
        return cardView;
    }
}
