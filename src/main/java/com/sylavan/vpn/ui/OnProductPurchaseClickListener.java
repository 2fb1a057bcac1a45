/*
 * Callback for reacting when the user chooses to buy a product.
 */
package com.sylavan.vpn.ui;

import com.sylavan.vpn.model.Product;

public interface OnProductPurchaseClickListener {
    void onProductPurchaseClick(Product product);
}
