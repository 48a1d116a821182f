/*
 * Binds plain strings to a spinner, inflating selectedLayout for the closed spinner and
 * dropdownLayout for the open rows. Both paths go through getCustomView. It inflates a row only
 * when no recycled view is passed, keeps the row's text view in a holder stored as the view tag,
 * and sets that text to the string at the given position.
 */
package com.telvinor.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

import java.util.ArrayList;

public class TakeawaySpinnerAdapter extends ArrayAdapter<String> {

    private TakeawayActivity activity;
    private ArrayList<String> items = null;
    private int selectedLayout;
    private int dropdownLayout;

    public TakeawaySpinnerAdapter(TakeawayActivity activity, int selectedLayout, int dropdownLayout, ArrayList<String> items) {
        super(activity, selectedLayout, R.id.spinnerContentText, items);
        this.activity = activity;

        this.items = items;

        this.selectedLayout = selectedLayout;
        this.dropdownLayout = dropdownLayout;

    }

    public View getCustomView(int position, View convertView, ViewGroup parent, int layout) {

        View v = convertView;
        SpinnerViewHolder holder;

        if (v == null) {

            holder = new SpinnerViewHolder();

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(layout, null);
            holder.spinnerContentText = (TakeawayTextView) v.findViewById(R.id.spinnerContentText);

            v.setTag(holder);

        } else {
            holder = (SpinnerViewHolder) v.getTag();
        }

        // Both layouts must contain a spinnerContentText view. Otherwise the holder field is null
        // and this line throws NullPointerException.
        holder.spinnerContentText.setText(items.get(position));
        return v;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, dropdownLayout);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, selectedLayout);
    }

    /**
     * Caches the text view so that a recycled row needs no further findViewById.
     */
    public static class SpinnerViewHolder {
        TakeawayTextView spinnerContentText;
    }
}
