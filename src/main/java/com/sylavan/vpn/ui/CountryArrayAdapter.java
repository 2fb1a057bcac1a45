/*
 * List adapter for a country picker. Each row shows a country name, a load percentage, a flag
 * loaded by Glide and a checkbox that marks the selected row. Rows are recycled through a
 * ViewHolder kept in the view tag. The flag and load arrays match countries by position but may be
 * null or shorter, and rows past their end show a placeholder load and no flag.
 */
package com.sylavan.vpn.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sylavan.vpn.R;

public class CountryArrayAdapter extends ArrayAdapter<String> {

    /**
     * Caches one row's child views, so a recycled row skips the lookups.
     */
    static class ViewHolder {

        final TextView countryTextView;
        final TextView loadTextView;
        final ImageView imageView;
        final CheckBox checkBox;

        ViewHolder(View view) {
            countryTextView = (TextView) view.findViewById(R.id.country_label);
            loadTextView = (TextView) view.findViewById(R.id.load_label);
            imageView = (ImageView) view.findViewById(R.id.icon);
            checkBox = (CheckBox) view.findViewById(R.id.checkBoxCountry);
        }
    }

    private final String[] countries;
    /**
     * Matches countries by position; may be null or shorter than countries.
     */
    private final String[] flags;
    private final int[] loads;

    private Context context;
    /**
     * Position of the checked row; a value outside the list's range checks no row.
     */
    private int index;
    private LayoutInflater inflater;
    /**
     * Label text read once in the constructor and reused for every row.
     */
    private String serverLoadLabel;

    public CountryArrayAdapter(Context context, String[] countries, String[] flags, int index, int[] loads) {
        // Passing countries to super makes getCount and getItem follow that array.
        super(context, R.layout.country_list_item_layout, countries);
        this.countries = countries;
        this.context = context;
        this.flags = flags;
        this.index = index;
        this.loads = loads;
        inflater = LayoutInflater.from(context);
        serverLoadLabel = context.getString(R.string.text_server_load);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            // inflate the desired view
            rowView = inflater.inflate(R.layout.country_list_item_layout, parent, false);
            // create a ViewHolder referencing the children views
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            // get the ViewHolder to avoid a findViewById() call
            holder = (ViewHolder) convertView.getTag();
        }

        // set the checkbox on or off depending on the selected item and displays
        // the country name
        holder.checkBox.setChecked(position == index);
        holder.countryTextView.setText(countries[position]);
        // Example: with loads {40}, position 0 shows "label: 40%" and position 1 fails the length
        // check and shows "label: --".
        if (loads != null && loads.length > position) {
            holder.loadTextView.setText(serverLoadLabel + ": " + loads[position] + "%");
        } else {
            holder.loadTextView.setText(serverLoadLabel + ": --");
        }
        if (flags != null && flags.length > position) {
            Glide.with(context).load(flags[position]).into(holder.imageView);
        } else {
            // A recycled row would otherwise keep, or still receive, another country's flag.
            Glide.clear(holder.imageView);
        }
        return rowView;
    }

    /**
     * Does not call notifyDataSetChanged, so the checkbox moves only after the caller refreshes
     * the list.
     */
    public void setIndex(int index) {
        this.index = index;
    }

}
