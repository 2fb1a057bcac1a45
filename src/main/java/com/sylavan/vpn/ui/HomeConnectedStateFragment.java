/*
 * Inner home panel for the connected state: a label whose trailing on-word is colored green.
 * Besides styling that string it only returns the home title.
 */
package com.sylavan.vpn.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylavan.vpn.R;

public class HomeConnectedStateFragment extends BaseFragment {

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public HomeConnectedStateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_connected_state, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView label = findViewById(R.id.textHomeConnectedLabel);
        final String textBase = getString(R.string.text_home_connected_label);
        final String onSpan = getString(R.string.text_on_span);
        String text = textBase + " " + onSpan + ".";
        final Spannable spannable = new SpannableString(text);
        // Colors from the end of the base text through the space and the word, leaving the period
        // plain. Example: base length 8 and word length 2 give span 8 to 11, covering indices 8 to
        // 10, while the "." at 11 stays uncolored.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.product_bg_green)), textBase.length(),
                textBase.length() + onSpan.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(spannable);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_home);
    }
}
