/*
 * Builds the expanded section of a product card from the list_item_product_expand layout. It shows
 * the product description and wires the purchase button so that a tap passes this product to the
 * supplied listener. Both the product and the listener are fixed at construction and stay the same
 * for the life of the object.
 */
package com.sylavan.vpn.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylavan.vpn.R;
import com.sylavan.vpn.model.Product;
import com.sylavan.vpn.ui.OnProductPurchaseClickListener;

import it.gmariotti.cardslib.library.internal.CardExpand;

public class ProductCardExpand extends CardExpand {
    private final Product product;
    private final OnProductPurchaseClickListener onClickListener;

    public ProductCardExpand(Context context, Product data, OnProductPurchaseClickListener onClickListener) {
        super(context, R.layout.list_item_product_expand);
        // Both arguments are checked up front because the click handler later dereferences them
        // without checks.
        if(data == null)
            throw new IllegalArgumentException("product == null");
        if(onClickListener == null)
            throw new IllegalArgumentException("onClickListener == null");

        this.product = data;
        this.onClickListener = onClickListener;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            //Retrieve TextView elements
            TextView description = (TextView) view.findViewById(R.id.text_product_description);
            Button purchase = (Button) view.findViewById(R.id.button_purchase);
            // The anonymous listener captures the final fields, and each new binding replaces any
            // listener set on the button before.
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onProductPurchaseClick(product);
                }
            });

            description.setText(product.getDescription());
        }
    }
}
