/*
 * Robolectric tests of the product cards that home shows when the account has no time left: the
 * titles, background colours and expanded card, and the purchase links opened in the browser with
 * or without the account token. productList waits for the no-subscription panel and its four
 * cards. card builds a row view from the adapter for one position, and expanded reports, for each
 * card, whether the parent of its purchase button is visible.
 */
package com.sylavan.vpn.ui;

import static com.sylavan.vpn.ui.MainScreenTest.inner;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavan.vpn.R;
import com.sylavan.vpn.ServerBackedTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProductsTest extends ServerBackedTest {

    private static ListView productList(MainActivity main) {
        // Waits for both the panel and a count of 4, since the panel can be in place before its
        // list is filled.
        await(() -> inner(main) instanceof HomeNoSubscriptionFragment
                && ((ListView) main.findViewById(R.id.list)).getCount() == 4);
        return main.findViewById(R.id.list);
    }

    private static View card(ListView list, int position) {
        // A null convertView makes the adapter build a new view on every call, so any expand state
        // seen across calls must be kept by the adapter, not by a view.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<Boolean> expanded(ListView list) {
        List<Boolean> expanded = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The expandable part of a card is taken to be the purchase button's parent.
            View expand = (View) card(list, i).findViewById(R.id.button_purchase).getParent();
            expanded.add(expand.getVisibility() == View.VISIBLE);
        }
        return expanded;
    }

    @Test
    public void homeWithoutTimeListsTheProductsAndPurchaseOpensTheLinkWithTheToken() {
        String email = registerAccount("secret");
        signIn(email, "secret", false);
        MainActivity main = launch(MainActivity.class);
        ListView list = productList(main);
        List<String> titles = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) card(list, i).findViewById(R.id.textViewTitle)).getText().toString());
            colours.add(((ColorDrawable) card(list, i).findViewById(R.id.frameColoredBg).getBackground()).getColor());
        }
        assertEquals(asList("1 week", "1 month", "6 months", "1 year"), titles);
        // The first and last cards share the green background, the second is orange and the third
        // red.
        int green = main.getResources().getColor(R.color.product_bg_green);
        assertEquals(asList(green, main.getResources().getColor(R.color.product_bg_orange),
                main.getResources().getColor(R.color.product_bg_red), green), colours);
        // At first only the first card is expanded.
        assertEquals(asList(true, false, false, false), expanded(list));

        dropStartedActivities();
        card(list, 0).findViewById(R.id.button_purchase).performClick();
        Intent browser = nextStartedActivity();
        // Signed in, the week card opens its buy link with the account token appended as the token
        // parameter.
        assertEquals("https://account.sample-vpn.example/buy/week?token=" + connector().getAccountToken(),
                browser.getDataString());
    }

    @Test
    public void oneCardAtATimeIsExpandedAndSignedOutPurchaseHasNoToken() {
        MainActivity main = launch(MainActivity.class);
        ListView list = productList(main);
        // Clicks are traced on fresh views: card 2 gives [F,F,T,F], clicking it again collapses it
        // to all false, and card 3 then gives [F,F,F,T], so at most one card is open.
        card(list, 2).performClick();
        assertEquals(asList(false, false, true, false), expanded(list));
        card(list, 2).performClick();
        assertEquals(asList(false, false, false, false), expanded(list));
        card(list, 3).performClick();
        assertEquals(asList(false, false, false, true), expanded(list));

        dropStartedActivities();
        card(list, 3).findViewById(R.id.button_purchase).performClick();
        Intent browser = nextStartedActivity();
        assertEquals("https://account.sample-vpn.example/buy/year", browser.getDataString());
        // Signed out, the year link has no token parameter at all.
        assertNull(browser.getData().getQueryParameter("token"));
    }
}
