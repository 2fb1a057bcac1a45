/*
 * Inner home panel for the idle state: a label ending in an off-word colored with the off-label
 * color. Besides styling that string it only returns the home title.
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

public class HomeIdleStateFragment extends BaseFragment {

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public HomeIdleStateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_idle_state, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Works here because the view exists once onCreateView has returned; the id must be in
        // fragment_home_idle_state.
        final TextView label = findViewById(R.id.textHomeDisconnectedLabel);
        final String textBase = getString(R.string.text_home_disconnected_label);
        final String offSpan = getString(R.string.text_off_span);
        // This order of base, one space, word and period sets the span offsets below.
        String text = textBase + " " + offSpan + ".";
        final Spannable spannable = new SpannableString(text);
        // The span covers the space and the word but not the period. With textBase length 10 and
        // offSpan length 3, indices 10 to 13 are colored and the "." at 14 is not.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_label_off)), textBase.length(),
                textBase.length() + offSpan.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(spannable);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_home);
    }
}
