package com.telvinor.android.activity.dialog;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.data.DeliveryArea;

import java.util.ArrayList;

/**
 * Displays delivery area selection.
 */
@SuppressWarnings("ALL")
public class DeliveryAreaDialog extends ListDialog {

    public static final String TAG = "DELIVERY_AREA_DIALOG";

    /**
     * Constructs the delivery area dialog.
     *
     * @param activity    The owning <code>RestaurantListActivity</code>.
     * @param description The dialog description.
     * @param items       The list of delivery areas to display.
     */
    public DeliveryAreaDialog(RestaurantListActivity activity, String description, ArrayList<String> items) {
        super(activity, activity.getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_delivery_area_dialog_title), description, items);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * pos indexes dataset.getDeliveryAreas() directly, so the displayed items must match those
     * areas in order and count.
     */
    @Override
    protected void selectItem(int pos) {
        ((RestaurantListActivity) activity).parseDeliveryArea(dataset.getDeliveryAreas().get(pos));
        close();
    }
}
