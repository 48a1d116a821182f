/*
 * Base for dialogs that show an optional message above a list of strings and hand the tapped row
 * to the subclass. getContent inflates the phone or tablet layout and fills the message. It also
 * wires DialogListAdapter and a click listener that calls selectItem with the row position. The
 * first visible row is saved and scrolled back to on restore, which relies on getContent having
 * created the list first.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;

public abstract class ListDialog extends TakeawayDialog {
    /**
     * Kept by reference as passed in. The adapter and getView both read this same list.
     */
    private ArrayList<String> items;
    private ListView list;
    /**
     * Must be non-null, since getContent calls length() on it. An empty string hides the message
     * view.
     */
    private String message;
    /**
     * Replaced with a new adapter on each getContent call.
     */
    protected DialogListAdapter dialogListAdapter;

    private TakeawayTextView listMessage;

    public ListDialog(TakeawayActivity activity, String header, String message, ArrayList<String> items) {
        super(activity, header, true);
        this.message = message;
        this.items = items;
    }

    @Override
    public abstract String getTag();

    @SuppressWarnings("unchecked")
    @Override
    protected View getContent() {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        if (activity.isTablet())
            v = vi.inflate(R.layout.dialog_list_tablet, null);
        else
            v = vi.inflate(R.layout.dialog_list, null);
        listMessage = (TakeawayTextView) v.findViewById(R.id.listMessage);
        list = (ListView) v.findViewById(R.id.listView);

        if (message.length() > 0) {
            listMessage.setText(message);
        } else
            listMessage.setVisibility(View.GONE);

        dialogListAdapter = new DialogListAdapter(activity, items);
        list.setAdapter(dialogListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the clicked row's position in the adapter.
                selectItem(arg2);
            }
        });

        return v;
    }

    protected class DialogListAdapter extends ArrayAdapter<String> {
        public DialogListAdapter(TakeawayActivity activity, ArrayList<String> objects) {
            super(activity, R.layout.dialog_list_item, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            DialogItemHolder viewholder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (activity.isTablet())
                    v = vi.inflate(R.layout.dialog_list_item_tablet, null);
                else
                    v = vi.inflate(R.layout.dialog_list_item, null);
                v.setWillNotCacheDrawing(true);
                viewholder = new DialogItemHolder();
                viewholder.itemText = (TakeawayTextView) v.findViewById(R.id.dialogItemText);
                viewholder.dividerLine = (TakeawayTextView) v.findViewById(R.id.dividerLine);
                v.setTag(viewholder);
            } else {
                viewholder = (DialogItemHolder) v.getTag();
            }

            // The last row's divider is made INVISIBLE rather than GONE, so it keeps its space.
            // With 3 items, positions 0 and 1 show the line and 2 does not.
            if (position == getCount() - 1) {
                viewholder.dividerLine.setVisibility(View.INVISIBLE);
            } else {
                viewholder.dividerLine.setVisibility(View.VISIBLE);
            }

            viewholder.itemText.setText(items.get(position));
            // The divider is decorative, so screen readers skip it.
            ViewCompat.setImportantForAccessibility(viewholder.dividerLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return v;
        }
    }

    /**
     * Called with the zero-based position of the tapped row.
     */
    protected abstract void selectItem(int position);

    @Override
    public void restoreDialog(Bundle savedInstanceState) {
        super.restoreDialog(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key reads as 0, which scrolls to the top.
            int index = savedInstanceState.getInt("list_dialog_index");
            list.setSelection(index);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the scroll position (the first visible row), not the row last tapped.
        outState.putInt("list_dialog_index", list.getFirstVisiblePosition());
    }

    /**
     * Row view cache stored in each row's tag. FoodInformationDialog's adapter uses it too, so
     * both row layouts must contain dialogItemText and dividerLine.
     */
    static class DialogItemHolder {
        TakeawayTextView itemText;
        TakeawayTextView dividerLine;
    }
}
