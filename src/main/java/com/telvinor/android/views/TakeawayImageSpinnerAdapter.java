/*
 * Binds a list of image-and-text pairs to a spinner, using one layout for the closed spinner and
 * another for the dropdown rows. getView and getDropDownView both route through getCustomView. It
 * inflates a row only when no recycled view is passed, caches the row's image and text views in a
 * holder stored as the view tag, and refills them from the pair at the given position.
 */
package com.telvinor.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Dataset;

import java.util.ArrayList;

public class TakeawayImageSpinnerAdapter extends ArrayAdapter<Pair<String, String>> {

    private TakeawayActivity activity;
    private ArrayList<Pair<String, String>> items = null;
    private int selectedLayout;
    private int dropdownLayout;

    public TakeawayImageSpinnerAdapter(TakeawayActivity activity, int selectedLayout, int dropdownLayout, ArrayList<Pair<String, String>> items) {
        super(activity, selectedLayout, R.id.spinnerContentText, items);
        this.activity = activity;
        this.items = items;
        this.selectedLayout = selectedLayout;
        this.dropdownLayout = dropdownLayout;
    }

    /**
     * The first pair value is used as a drawable resource id when it parses as an integer, so "42"
     * goes to VectorDrawableCompat. Any other non-empty string goes to the Dataset image loader
     * instead. A missing resource is only logged and the image stays visible, and a null or empty
     * value hides the image.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent, int layout) {

        View v = convertView;
        ImageSpinnerViewHolder holder;

        if (v == null) {
            holder = new ImageSpinnerViewHolder();

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With a null parent, the root layout params written in the XML are not applied.
            v = vi.inflate(layout, null);
            holder.spinnerImage = (ImageView) v.findViewById(R.id.spinnerContentImage);
            holder.spinnerContentText = (TakeawayTextView) v.findViewById(R.id.spinnerContentText);
            v.setTag(holder);

        } else {
            holder = (ImageSpinnerViewHolder) v.getTag();
        }

        String drawable = items.get(position).first;
        if (drawable != null && drawable.length() > 0) {
            try {
                int drawableInt = Integer.parseInt(drawable);
                holder.spinnerImage.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), drawableInt, null));
            } catch (NumberFormatException e) {
                activity.getDataset().loadImage(holder.spinnerImage, drawable);
            } catch (Resources.NotFoundException e) {
                Dataset.log("Resources.NotFoundException:" + e);
            }
            holder.spinnerImage.setVisibility(View.VISIBLE);
        } else {
            holder.spinnerImage.setVisibility(View.GONE);
        }
        holder.spinnerContentText.setText(items.get(position).second);

        return v;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, dropdownLayout);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, selectedLayout);
    }

    /**
     * Holds the looked-up child views so that recycled rows skip findViewById.
     */
    public static class ImageSpinnerViewHolder {
        ImageView spinnerImage;
        TakeawayTextView spinnerContentText;

    }
}
