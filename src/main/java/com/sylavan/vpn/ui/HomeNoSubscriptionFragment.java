/*
 * Shows the products the user can buy as a list of expandable cards and passes a purchase click on
 * to the host activity. On attach it takes the stored products at once and asks the server
 * connector to reload them, and a successful reload comes back through onFinish and rebuilds the
 * list. setAdapter builds the cards from the products field and runs from both onViewCreated and
 * onFinish, doing nothing until the view exists. Each rebuild hands out card colours in turn
 * through getColorIndex.
 */
package com.sylavan.vpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;
import com.sylavan.vpn.model.Product;
import com.sylavan.vpn.ui.view.ProductCard;
import com.sylavan.vpn.ui.view.ProductCardExpand;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class {@link HomeNoSubscriptionFragment} lets the user choose a product to purchase
 */
public class HomeNoSubscriptionFragment extends BaseFragment
        implements OnProductPurchaseClickListener, GambleServerConnector.ResultCallback {

    /**
     * Host activity, cast in onAttach, so a host that does not implement
     * OnHomeFragmentActionListener fails there with ClassCastException; cleared in onDetach.
     */
    private HomeFragment.OnHomeFragmentActionListener listener;
    /**
     * Products to show; while null, setAdapter leaves the list as it is.
     */
    private Product[] products;
    /**
     * Next colour slot that getColorIndex will hand out; reset to 0 at the start of each rebuild.
     */
    private int colorIndex;

    private CardListView list;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (HomeFragment.OnHomeFragmentActionListener) activity;
        // The stored copy is shown right away, and the list from readProductList replaces it in
        // onFinish.
        products = App.getInstance().getServerConnector().getStoredProducts();
        App.getInstance().getServerConnector().readProductList(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_no_subscription, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = findViewById(R.id.list);
        // Covers the case where the products were reloaded before the view existed.
        setAdapter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        products = null;
    }

    @Override
    public void onProductPurchaseClick(Product product) {
        // A click can arrive after onDetach, when no host is left to receive it.
        if (listener != null) {
            listener.onProductPurchaseClicked(product);
        }
    }

    @Override
    public void onFinish(int resultCode) {
        // Only STATUS_SUCCESS reloads the stored products. Any other code keeps the list already
        // shown.
        if (resultCode == GambleServerConnector.STATUS_SUCCESS) {
            products = App.getInstance().getServerConnector().getStoredProducts();
            setAdapter();
        }
    }

    /**
     * Sets fragment's card list adapter
     */
    public void setAdapter() {
        // onFinish may arrive before the view is created or after it is gone, with no list to
        // fill; onViewCreated builds the list once the view exists.
        if (getView() == null) {
            return;
        }
        if (products != null) {
            // Restarting at 0 makes the first card of every rebuild get colour 0.
            colorIndex = 0;
            List<Card> cards = new ArrayList<>();
            for (final Product product : products) {
                // Create a Card
                String title = product.getTitle();

                // Product Card
                Card card = new ProductCard(getActivity(), product, getColorIndex());

                // Expand the card when the whole card is clicked
                ViewToClickToExpand viewToClickToExpand =
                        ViewToClickToExpand.builder()
                                .setupCardElement(ViewToClickToExpand.CardElementUI.CARD);
                card.setViewToClickToExpand(viewToClickToExpand);

                //Create a CardExpand
                CardExpand cardExpand = new ProductCardExpand(getActivity(), product, this);

                // Set Title
                cardExpand.setTitle(title);

                //Add Expand  to Card
                card.addCardExpand(cardExpand);

                // Add Card to ArrayList
                cards.add(card);

                // Collapse card when another card expands
                card.setOnExpandAnimatorStartListener(new Card.OnExpandAnimatorStartListener() {
                    @Override
                    public void onExpandStart(Card card) {
                        // Keeps at most one card open: expanding one collapses the others.
                        collapseAllCards(cards, card);
                    }
                });
            }
            // First card must be expanded
            Card firstCard = cards.isEmpty() ? null : cards.get(0);
            // An empty product array yields no cards, so nothing is expanded and the list stays
            // empty.
            if (firstCard != null) {
                firstCard.setExpanded(true);
            }
            //Set the adapter
            CardArrayAdapter cardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
            // Each rebuild makes new cards and a new adapter, so the first card is expanded again
            // and earlier expand states are dropped.
            list.setAdapter(cardArrayAdapter);
        }
    }

    /**
     * @return Choose next color for particular ProductCard
     */
    public int getColorIndex() {
        // Cycles through 0, 1 and 2, so four products get 0, 1, 2, 0; any out-of-range value wraps
        // back to 0 before use.
        if (colorIndex > 2 || colorIndex < 0) {
            colorIndex = 0;
        }
        // Post-increment returns the current slot and advances to the next.
        return colorIndex++;
    }

    private void collapseAllCards(List<Card> list, Card currentCard) {
        for (Card card : list) {
            // Skips the card that is expanding and any card with no view attached.
            if (card != currentCard && card != null && card.getCardView() != null) {
                card.doCollapse();
            }
        }
    }


    @Override
    protected String getTitle() {
        return getString(R.string.title_home);
    }
}
