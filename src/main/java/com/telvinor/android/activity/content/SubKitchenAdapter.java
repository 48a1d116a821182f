/*
 * Presents sub-kitchen filter rows as one flat list made of sections, each registered with
 * addSection, mapping a position to a section by subtracting earlier sections' counts. Rows are
 * bound from the constructor's kitchens list and subKitchens map using the section index and
 * in-section index, not from the section adapters' items, so sections must be added in the same
 * order as kitchens. A row is bold in the primary color when its id is in selected_subkitchens and
 * all_selected is false. A tap forwards to the activity's toggleSubKitchen and rebuilds the row's
 * accessibility description.
 */
package com.telvinor.android.activity.content;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.data.Kitchen;
import com.telvinor.android.data.SubKitchen;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SubKitchenAdapter extends BaseAdapter {

    /**
     * Ordered list whose adapter counts alone decide which flat positions each section covers.
     */
    private List<Section> sections = new ArrayList<SubKitchenAdapter.Section>();

    private RestaurantListActivity activity;

    private ArrayList<Pair<Kitchen,Integer>> kitchens;
    private HashMap<String,ArrayList<SubKitchen>> subKitchens;
    private boolean all_selected;
    /**
     * Ids shown as selected; ignored for styling while all_selected is true.
     */
    private Set<String> selected_subkitchens;

    public SubKitchenAdapter(RestaurantListActivity activity,ArrayList<Pair<Kitchen,Integer>> kitchens, HashMap<String,ArrayList<SubKitchen>> subKitchens,Set<String> selected_subkitchens,boolean all_selected) {
        this.activity = activity;
        this.kitchens = kitchens;
        this.subKitchens = subKitchens;
        this.all_selected = all_selected;
        this.selected_subkitchens = selected_subkitchens;
    }

    /**
     * Subtracts each section's count until the position falls inside one; with counts 3 and 4,
     * position 5 gives item 2 of the second section, and a position past the end gives null.
     */
    public Object getItem(int position) {
        for (Section section : this.sections) {
            int size = section.adapter.getCount();
            if (position < size) return section.adapter.getItem(position);
            position -= size;
        }
        return null;
    }

    public int getCount() {
        int total = 0;
        for (Section section : this.sections)
            total += section.adapter.getCount();
        return total;
    }

    /**
     * The flat position doubles as the id, so ids shift whenever sections before it change size.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Pairs a caption with the adapter whose getCount sets how many rows the section spans.
     */
    private class Section {
        String caption;
        Adapter adapter;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    public void addSection(String caption, Adapter adapter) {
        this.sections.add(new Section(caption, adapter));
    }

    /**
     * Locates the section and in-section index the same way getItem does; for a position past
     * every section convertView is returned unchanged, which may be null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Section section : this.sections) {
            int size = section.adapter.getCount();
            if (position < size) {
                convertView = getSubKitchenView(position, sectionnum, convertView);
                break;
            }
            position -= size;
            sectionnum++;
        }
        return convertView;
    }


    /**
     * The tablet or phone layout is chosen only at inflation, so a recycled view keeps the layout
     * it was first inflated with.
     */
    private View getSubKitchenView(final int index, final int sectionIndex,View convertView) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.

        KitchenViewHolder holder;

        View v = convertView;

        if(v == null) {

            holder = new KitchenViewHolder();


            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(activity.isTablet()){
            	v = vi.inflate(R.layout.restaurant_list_sub_kitchen_tablet, null);
            }else{
            	v = vi.inflate(R.layout.restaurant_list_sub_kitchen, null);
            }

            v.setWillNotCacheDrawing(true);

            holder.kitchenLayout = (LinearLayout) v.findViewById(R.id.subKitchenLayout);
            holder.kitchenName = (TakeawayTextView) v.findViewById(R.id.subKitchenName);

            v.setTag(holder);
        }else{
            holder = (KitchenViewHolder) v.getTag();
        }

        // Binds only when the section has a kitchen and that kitchen's list is long enough;
        // otherwise the row keeps its earlier contents. subKitchens needs an entry for the kitchen
        // id, since size() is called on the result of get.
        if(kitchens.size() > sectionIndex && subKitchens.get(kitchens.get(sectionIndex).first.getKitchenId()).size() > index){

        	SubKitchen sk = subKitchens.get(kitchens.get(sectionIndex).first.getKitchenId()).get(index);

        	// Uses the current-language name when a language is set and has an entry, else the
        	// "en" entry.
        	if(activity.getDataset().getCurrentLanguage() != null && sk.getNames().get(activity.getDataset().getCurrentLanguage().getLanguageCode()) != null) {
                holder.kitchenName.setText((CharSequence) sk.getNames().get(activity.getDataset().getCurrentLanguage().getLanguageCode()));
            } else {
                holder.kitchenName.setText((CharSequence) sk.getNames().get("en"));
            }

        	// With all_selected true every row takes the unselected styling, whatever the set
        	// holds.
        	if(selected_subkitchens.contains(sk.getId()) && !all_selected) {
                holder.kitchenName.setTextColor(activity.getResources().getColor(R.color.primary_color));
                holder.kitchenName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.kitchenName.setTextColor(activity.getResources().getColor(R.color.takeaway_dark_grey));
                holder.kitchenName.setTypeface(null, Typeface.NORMAL);
            }

        	// Final copy so the click listener can reach this row's views.
        	final KitchenViewHolder staticHolder = holder;

            holder.kitchenLayout.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// The activity receives the in-section index plus one, so the first row sends
            		// 1. The description below reads the typeface after this call, so it reflects
            		// any restyling done during it.
            		activity.toggleSubKitchen(sectionIndex, index+1);
            		String cuisinePartDescription = (staticHolder.kitchenName.getTypeface().isBold() ? activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_enabled) : activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_disabled));
    				cuisinePartDescription = cuisinePartDescription + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_sub_cuisine);
    				cuisinePartDescription = cuisinePartDescription.replace("$cuisine", staticHolder.kitchenName.getText().toString());
    				staticHolder.kitchenLayout.setContentDescription(cuisinePartDescription + ". "
            				+ (staticHolder.kitchenName.getTypeface().isBold() ? activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_deselect_sub_hint) : activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_select_sub_hint)));
	            }
            });

            // The same description is built at bind time, so it matches the styling just applied
            // before any tap: state text, the sub-cuisine template with "$cuisine" replaced by the
            // row's name, then the select or deselect hint.
            String cuisinePartDescription = (staticHolder.kitchenName.getTypeface().isBold() ? activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_enabled) : activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_disabled)) + ". "
            		+ activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_sub_cuisine);
            cuisinePartDescription = cuisinePartDescription.replace("$cuisine", staticHolder.kitchenName.getText().toString());
            staticHolder.kitchenLayout.setContentDescription(cuisinePartDescription + ". "
            		+ (staticHolder.kitchenName.getTypeface().isBold() ? activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_deselect_sub_hint) : activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_select_sub_hint)));
        }

        return v;

    }

    /**
     * Row views kept in the tag so recycled rows skip findViewById.
     */
    static class KitchenViewHolder {
        LinearLayout kitchenLayout;
        TakeawayTextView kitchenName;
    }

}
