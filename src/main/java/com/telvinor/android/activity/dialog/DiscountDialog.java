/*
 * Shows one restaurant's discounts as a list headed by the restaurant name. A footer button clears
 * the search text, shows all discounts in the restaurant list and closes the dialog. getContent
 * picks tablet or phone layouts and sizes, DiscountAdapter fills each row through a cached
 * DiscountsHolder, and the first visible row index is saved and restored across instance state. If
 * the restaurant has no discount list, the list view is hidden, footer button included.
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;

/**
 * Displays list of discounts in a dialog.
 */
@SuppressWarnings("ALL")
public class DiscountDialog extends TakeawayDialog {

    public static final String TAG = "DISCOUNT_DIALOG";

    private ListView list;
    private TakeawayTextView listMessage;
    private DiscountAdapter discountAdapter;
    /**
     * Must be non-null, because getContent and onSaveInstanceState call it directly for the name,
     * the discounts and the id.
     */
    private Restaurant restaurant;

    /**
     * Constructs the discount dialog.
     *
     * @param activity   The owning <code>RestaurantListActivity</code>.
     * @param restaurant The <code>Restaurant</code> object containing the discounts to show.
     */
    public DiscountDialog(RestaurantListActivity activity, Restaurant restaurant) {
        super(activity, activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_deals_tab), true);
        this.restaurant = restaurant;
    }

    @SuppressLint("NewApi")
    @Override
    protected View getContent() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v;
        if (activity.isTablet()) {
            v = inflater.inflate(R.layout.dialog_list_tablet, null);
        } else {
            v = inflater.inflate(R.layout.dialog_list, null);
        }
        list = (ListView) v.findViewById(R.id.listView);

        listMessage = (TakeawayTextView) v.findViewById(R.id.listMessage);

        // Tablets use the medium margin and h5_tablet size, phones the small margin and text_h5.
        // The same text size is reused for the header and the footer button.
        int bottomMargin;
        float textSize;
        if (activity.isTablet()) {
            bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.medium);
            textSize = activity.getResources().getDimensionPixelSize(R.dimen.h5_tablet);
        } else {
            bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.small);
            textSize = activity.getResources().getDimensionPixelSize(R.dimen.text_h5);
        }

        //Configure message:
        listMessage.setText(restaurant.getName());
        // The size is already in pixels from getDimensionPixelSize, so COMPLEX_UNIT_PX keeps it
        // from being scaled a second time.
        listMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        listMessage.setTypeface(null, Typeface.BOLD);

        // A transparent selector keeps rows from showing a pressed highlight.
        list.setSelector(android.R.color.transparent);

        LinearLayout listFooter = new LinearLayout(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        }

        // The footer becomes a child of the ListView, so it takes AbsListView params rather than
        // LinearLayout ones.
        listFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        TakeawayButton button = new TakeawayButton(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        }

        int size;
        if (activity.isTablet()) {
            size = activity.getResources().getDimensionPixelSize(R.dimen.xxxlarge);
        } else {
            size = activity.getResources().getDimensionPixelSize(R.dimen.xxlarge);
        }

        // The button fills the width at a fixed height, xxxlarge on tablets and xxlarge on phones,
        // with the bottom margin chosen above.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, size);

        lp.bottomMargin = bottomMargin;

        button.setLayoutParams(lp);
        button.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_show_all_discounts));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setTextColor(activity.getResources().getColor(R.color.white));
        button.setTypeface(null, Typeface.BOLD);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);

        if (Build.VERSION.SDK_INT >= 16) {
            button.setBackground(activity.getResources().getDrawable(R.drawable.button_state_red));
        } else {
            button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_state_red));
        }

        button.setOnClickListener(new View.OnClickListener() {

            // The search text is reset to empty before showDiscounts is called, and the dialog
            // closes last.
            @Override
            public void onClick(View v) {
                ((RestaurantListActivity) activity).resetEditSearchText("");
                ((RestaurantListActivity) activity).showDiscounts();
                close();
            }
        });

        // The spoken description joins the button label and the hint with ". " so both are read in
        // turn.
        button.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_discount_button)
                + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_all_discounts_hint));

        listFooter.addView(button);

        // Added before setAdapter, which older ListView versions require for footers. The footer
        // is not counted in the adapter's getCount.
        list.addFooterView(listFooter);

        // With no discount list, no adapter is set and the whole list, footer button included, is
        // hidden.
        if (restaurant.getDiscounts() != null) {
            discountAdapter = new DiscountAdapter(activity, restaurant.getDiscounts());
            list.setAdapter(discountAdapter);
        } else {
            list.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Restores the list position from a given <code>Bundle</code>.
     *
     * @param savedInstanceState <code>Bundle</code> for saved index position in list.
     */
    @Override
    public void restoreDialog(Bundle savedInstanceState) {
        super.restoreDialog(savedInstanceState);

        // list is used directly, so getContent must already have run. A missing key makes getInt
        // return 0, the top row.
        if (savedInstanceState != null) {
            list.setSelection(savedInstanceState.getInt("discount_dialog_index"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible row, not the scroll offset within it, so a restore lines up with
        // the start of that row.
        outState.putInt("discount_dialog_index", list.getFirstVisiblePosition());
        outState.putString("discountRestaurant", restaurant.getId());
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Binds each Discount to a recycled or newly inflated row. Every visibility and padding value
     * is set on each call, because a reused view keeps the previous row's settings.
     */
    private class DiscountAdapter extends ArrayAdapter<Discount> {

        public DiscountAdapter(TakeawayActivity activity, ArrayList<Discount> items) {
            super(activity, R.layout.restaurant_list_discount_dialog_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            DiscountsHolder holder;

            // New views are inflated once and their child lookups cached in a DiscountsHolder on
            // the tag; reused views read that holder back.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (activity.isTablet()) {
                    v = inflater.inflate(R.layout.restaurant_list_discount_dialog_item_tablet, null);
                } else {
                    v = inflater.inflate(R.layout.restaurant_list_discount_dialog_item, null);
                }

                v.setWillNotCacheDrawing(true);

                holder = new DiscountsHolder();
                holder.discountName = (TakeawayTextView) v.findViewById(R.id.discountName);
                holder.discountDescription = (TakeawayTextView) v.findViewById(R.id.discountDescription);
                holder.dividerLine = (TakeawayTextView) v.findViewById(R.id.dividerLine);
                holder.discountDeliveryType = (TakeawayTextView) v.findViewById(R.id.discountDeliveryType);
                v.setTag(holder);

            } else {
                holder = (DiscountsHolder) v.getTag();
            }

            // Get values
            Discount discount = getItem(position);

            // Check dividerline
            if (position < getCount() - 1) {
                // Every row but the last shows the divider and a smaller bottom gap. With three
                // discounts, rows 0 and 1 do; row 2 hides the divider and gets the larger gap,
                // large on tablets and medium on phones.
                holder.dividerLine.setVisibility(View.VISIBLE);
                if (activity.isTablet()) {
                    v.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.medium));
                } else {
                    v.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.small));
                }
            } else {
                holder.dividerLine.setVisibility(View.GONE);
                if (activity.isTablet()) {
                    v.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.large));
                } else {
                    v.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.medium));
                }
            }

            if (discount != null) {

                // set description
                if (discount.getDescription() != null) {
                    // The name is set in both branches; only the description view is toggled, and
                    // it is hidden when there is no description.
                    holder.discountName.setText(discount.getName());
                    holder.discountDescription.setVisibility(View.VISIBLE);
                    holder.discountDescription.setText(discount.getDescription());
                } else {
                    holder.discountName.setText(discount.getName());
                    holder.discountDescription.setVisibility(View.GONE);
                }

                // set deliverytype (2: both, 3: pickup)
                if (discount.getDeliveryMode() != 2) {
                    // Mode 3 shows the pickup-only text, and any value other than 2 or 3, such as
                    // 1, shows the delivery-only text. Mode 2 clears and hides the label.
                    if (discount.getDeliveryMode() == 3) {
                        holder.discountDeliveryType.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_pickup_only));
                    } else {
                        holder.discountDeliveryType.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_delivery_only));
                    }
                    holder.discountDeliveryType.setVisibility(View.VISIBLE);
                } else {
                    holder.discountDeliveryType.setText("");
                    holder.discountDeliveryType.setVisibility(View.GONE);
                }

            }

            return v;
        }
    }

    /**
     * Holds a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    static class DiscountsHolder {
        TakeawayTextView discountName;
        TakeawayTextView discountDescription;
        TakeawayTextView dividerLine;
        TakeawayTextView discountDeliveryType;
    }
}
