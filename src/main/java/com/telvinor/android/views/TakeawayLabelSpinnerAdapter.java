/*
 * Binds strings to a spinner whose rows can also show one shared label string. Both views go
 * through getCustomView, which reuses a holder stored as the view tag and fills only the text
 * views the inflated layout contains. The showSelectedItem flag lets the closed spinner keep its
 * layout's own text instead of the chosen item, while dropdown rows always show their item.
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

public class TakeawayLabelSpinnerAdapter extends ArrayAdapter<String> {

    private TakeawayActivity activity;
    private ArrayList<String> items = null;
    private ArrayList<Object> tags = null;
    private int selectedLayout;
    private int dropdownLayout;
    private boolean showSelectedItem = true;
    private String label;

    public TakeawayLabelSpinnerAdapter(TakeawayActivity activity, int selectedLayout, int dropdownLayout, ArrayList<String> items,
            String label) {
        super(activity, selectedLayout, R.id.spinnerContentText, items);
        this.activity = activity;
        this.items = items;
        this.selectedLayout = selectedLayout;
        this.dropdownLayout = dropdownLayout;
        this.label = label;
    }

    /**
     * Only stores the string, so rows show the new label the next time they are bound.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public TakeawayLabelSpinnerAdapter(TakeawayActivity activity, int selectedLayout, int dropdownLayout, ArrayList<String> items, String label,
            boolean showSelectedItem) {
        this(activity, selectedLayout, dropdownLayout, items, label);
        this.showSelectedItem = showSelectedItem;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent, int layout) {

        View v = convertView;
        LabelSpinnerViewHolder holder;

        if (v == null) {
            holder = new LabelSpinnerViewHolder();

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(layout, null);
            holder.spinnerLabel = (TakeawayTextView) v.findViewById(R.id.spinnerLabel);
            holder.spinnerContentText = (TakeawayTextView) v.findViewById(R.id.spinnerContentText);

            v.setTag(holder);

        } else {
            holder = (LabelSpinnerViewHolder) v.getTag();
        }

        // Either text view may be absent from a layout, so each one is filled only when it was
        // found.
        if (holder.spinnerLabel != null) {
            holder.spinnerLabel.setText(label);
        }
        if (holder.spinnerContentText != null) {
            // With showSelectedItem false, the closed spinner keeps whatever text its view already
            // holds, while dropdown rows still get their item. If both layouts are the same
            // resource, the first test always passes and the item is always shown.
            if (layout == dropdownLayout || (layout == selectedLayout && showSelectedItem)) {
                holder.spinnerContentText.setText(items.get(position));
            }
        }

        return v;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, dropdownLayout);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, selectedLayout);
    }

    public static class LabelSpinnerViewHolder {
        TakeawayTextView spinnerLabel;
        TakeawayTextView spinnerContentText;

    }
}
