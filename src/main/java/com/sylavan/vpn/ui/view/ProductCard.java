/*
 * Builds the collapsed list card for one Product, using the list_item_product layout. When the
 * card library supplies the inflated view, it fills the period, price and title text views from
 * the product. It also tints the title, the price and a background frame with one accent colour,
 * chosen by the index passed at construction.
 */
package com.sylavan.vpn.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavan.vpn.R;
import com.sylavan.vpn.model.Product;

import it.gmariotti.cardslib.library.internal.Card;

public class ProductCard extends Card {

    private Product product;
    private int colorIndex;

    public ProductCard(Context context, Product product, int colorIndex) {
        super(context, R.layout.list_item_product);
        // The product is rejected here so that setupInnerViewElements can read it without further
        // null checks.
        if(product == null)
            throw new IllegalArgumentException("product == null");
        this.product = product;
        this.colorIndex = colorIndex;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The callback may receive no view, and in that case nothing is bound.
        if (view != null) {
            int color;
            // Index 0 gives green, 1 gives orange and 2 gives red; any other value, such as 3 or
            // -1, falls back to green.
            switch (colorIndex) {
                case 0:
                    color = getContext().getResources().getColor(R.color.product_bg_green);
                    break;
                case 1:
                    color = getContext().getResources().getColor(R.color.product_bg_orange);
                    break;
                case 2:
                    color = getContext().getResources().getColor(R.color.product_bg_red);
                    break;
                default:
                    color = getContext().getResources().getColor(R.color.product_bg_green);
                    break;
            }
            FrameLayout coloredBg = (FrameLayout) view.findViewById(R.id.frameColoredBg);
            TextView period = (TextView) view.findViewById(R.id.textViewSubscriptionPeriod);
            TextView price = (TextView) view.findViewById(R.id.textViewPrice);
            TextView title = (TextView) view.findViewById(R.id.textViewTitle);

            period.setText(product.getTitle());
            price.setText(product.getPrice());
            title.setText(product.getTitle());

            // The one chosen colour goes to the title text, the price text and the frame
            // background, so all three always match.
            title.setTextColor(color);
            price.setTextColor(color);
            coloredBg.setBackgroundColor(color);
        }
    }
}
