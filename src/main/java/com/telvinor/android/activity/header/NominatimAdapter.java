/*
 * Backs an address-suggestion list of NominatimResult rows and appends one footer row when the
 * current country's autocomplete setting asks for the powered-by logo. fullList is the same list
 * handed to ArrayAdapter, and the overridden add, clear and replace change it under its own
 * monitor without notifying, so callers must trigger a refresh themselves. A row is a geolocation
 * entry (spinner until coordinates arrive, then an address with an icon), a bold, non-selectable
 * message entry, or a plain address. The filter never narrows by prefix: it copies the list on the
 * filter thread and republishes it, which only refreshes the view.
 */
package com.telvinor.android.activity.header;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Country;
import com.telvinor.android.data.NominatimResult;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;

public class NominatimAdapter extends ArrayAdapter<NominatimResult>
{
    /**
     * View types returned by getItemViewType; they start at 0 and stay below getViewTypeCount, as
     * ListView requires.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    
    private TakeawayActivity activity;

    private ArrayList<NominatimResult> fullList;
    private ArrayFilter filter;


    /**
     * Caches an item row's child views in the row's tag so recycled rows skip findViewById; footer
     * rows carry no holder.
     */
    static class NominatimHolder
    {
        LinearLayout nominatimLayout;
        TakeawayTextView nominatimText;
        ProgressBar locationProgress;
        ImageView locationImage;
    }


    public NominatimAdapter(TakeawayActivity activity, ArrayList<NominatimResult> objects)
    {
        super(activity, R.layout.takeaway_nominatim_item, objects);
        this.activity = activity;
        this.fullList = objects;
    }


    /**
     * True only when the country, its autocomplete helper and that helper's setting all exist and
     * the setting enables the powered-by flag; any missing link yields false.
     */
    private boolean showGoogleLogo()
    {
        Country currentCountry = activity.getDataset().getCurrentCountry();
        return currentCountry != null && currentCountry.getAutoCompleteHelper(activity) != null
                && currentCountry.getAutoCompleteHelper(activity).getSetting() != null ? currentCountry.getAutoCompleteHelper(
                activity).getSetting().getShowPoweredBy() : false;
    }


    @Override
    public int getCount()
    {
        // E.g. 3 results with the logo enabled give 4 rows, the last one being the footer at
        // position 3.
        return fullList.size() + (showGoogleLogo() ? 1 : 0);
    }


    @Override
    public int getViewTypeCount()
    {
        return showGoogleLogo() ? 2 : 1;
    }


    @Override
    public int getItemViewType(int position)
    {
        // Every position past the results is the footer, matching the single extra row counted by
        // getCount.
        return position < fullList.size() ? TYPE_ITEM : TYPE_FOOTER;
    }


    @Override
    public NominatimResult getItem(int position)
    {
        // Returns null at the footer position, which isEnabled and getView rely on to tell it
        // apart from a result.
        return position >= fullList.size() ? null : fullList.get(position);
    }


    @Override
    public void clear()
    {
        // Locks the list because the filter copies it on a background thread.
        synchronized (fullList)
        {
            fullList.clear();
        }
    }


    @Override
    public void add(NominatimResult object)
    {
        synchronized (fullList)
        {
            fullList.add(object);
        }
    }


    public void add(int position, NominatimResult object)
    {
        synchronized (fullList)
        {
            fullList.add(position, object);
        }
    }


    public void replace(int position, NominatimResult object)
    {
        synchronized (fullList)
        {
            fullList.set(position, object);
        }
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }


    @Override
    public boolean isEnabled(int position)
    {
        // A geolocation row is selectable only once it has a non-zero latitude or longitude, and a
        // message row never is; plain results and the footer, whose item is null, are selectable,
        // and positions at or beyond getCount are not.
        boolean enabled = false;

        if (position < getCount())
        {
            NominatimResult result = getItem(position);

            if (result != null && result.isGeoLocation())
            {
                enabled = result.getLatitude() != 0 || result.getLongitude() != 0;
            }
            else
            {
                enabled = !(result != null && result.getType().equals("message"));
            }
        }

        return enabled;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NominatimHolder holder = null;
        View view = convertView;
        
        int itemType = getItemViewType(position);

        // Inflates by view type only when nothing is recycled; ListView recycles only views of the
        // same type, so a recycled item view always has a holder in its tag.
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (itemType) {
                case TYPE_ITEM:
                    // Tablets use their own item layout
                    if (activity.isTablet())
                    {
                        view = vi.inflate(R.layout.takeaway_nominatim_item_tablet, null);
                    }
                    else
                    {
                        view = vi.inflate(R.layout.takeaway_nominatim_item, null);
                    }
                    
                    view.setWillNotCacheDrawing(true);
                    holder = new NominatimHolder();
                    holder.nominatimLayout = (LinearLayout) view.findViewById(R.id.nominatimItem);
                    holder.nominatimText = (TakeawayTextView) view.findViewById(R.id.nominatim_text);
                    holder.locationProgress = (ProgressBar) view.findViewById(R.id.locationProgressBar);
                    holder.locationImage = (ImageView) view.findViewById(R.id.locationImage);
                    view.setTag(holder);
                    break;
                    
                case TYPE_FOOTER:
                    view = vi.inflate(R.layout.takeaway_nominatim_google_item, null);
                    break;
            }
        }
        else
        {
            holder = (NominatimHolder) view.getTag();
        }

        // Footer rows are static, so only item rows are bound to data.
        if (itemType != TYPE_FOOTER)
        {
            NominatimResult object = getItem(position);
            if (object != null)
            {
                if (object.isGeoLocation())
                {
                    holder.nominatimText.setTypeface(null, Typeface.NORMAL);

                    // Both coordinates at 0 mark a location still being resolved: show the spinner
                    // and the location-search string instead of an address.
                    if (object.getLatitude() == 0 && object.getLongitude() == 0)
                    {
                        holder.nominatimText.setText(activity.getString(R.string.takeaway_page,
                                R.string.location_section, R.string.location_search_message));

                        holder.locationProgress.setVisibility(View.VISIBLE);
                        holder.locationImage.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.nominatimText.setText(object.getFormattedAddress());
                        holder.locationProgress.setVisibility(View.GONE);
                        holder.locationImage.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Message entries are shown in bold with their name
                    if (object.getType().equals("message"))
                    {
                        holder.nominatimText.setTypeface(null, Typeface.BOLD);
                        holder.nominatimText.setText(object.getName());
                    }
                    else
                    {
                        holder.nominatimText.setTypeface(null, Typeface.NORMAL);
                        holder.nominatimText.setText(object.getFormattedAddress());
                    }
                    // Non-geolocation rows hide both the spinner and the location icon, clearing
                    // state left behind by a recycled geolocation row.
                    holder.locationProgress.setVisibility(View.GONE);
                    holder.locationImage.setVisibility(View.GONE);
                }

                // The accessibility label is the row text, a comma, a GPS-location label for
                // geolocation rows only, a period and a hint.
                view.setContentDescription(holder.nominatimText.getText().toString() + ", "
                        + (object.isGeoLocation() ? activity.getString(R.string.accessibility_page,
                                R.string.accessibility_header_section, R.string.accessibility_header_gps_location) : "") 
                        + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_header_section, R.string.accessibility_header_cell_hint));
            }
        }

        return view;
    }


    @Override
    public Filter getFilter()
    {
        // Created lazily once and reused for later filter requests.
        if (filter == null)
        {
            filter = new ArrayFilter();
        }
        return filter;
    }

    private class ArrayFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            // Runs on the filter's worker thread and ignores prefix; the result is a snapshot of
            // the whole current list, taken under the lock so concurrent adds or clears cannot
            // disturb the copy.
            FilterResults results = new FilterResults();

            ArrayList<NominatimResult> values;
            synchronized (fullList)
            {
                values = new ArrayList<NominatimResult>(fullList);
            }

            ArrayList<NominatimResult> finalList = new ArrayList<NominatimResult>(values);

            results.values = finalList;
            results.count = finalList.size();

            return results;
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread and replaces the list contents with the snapshot while holding
            // the lock; the nested lock taken inside clear is reentrant.
            synchronized (fullList)
            {
                clear();

                if (results.values != null)
                {
                    fullList.addAll((ArrayList<NominatimResult>) results.values);
                }
            }

            // A non-empty result redraws the rows, while an empty one tells the list its data is
            // no longer valid.
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }

}
