/*
 * Restaurant-list header that changes its parent's behaviour in discount mode: only the first
 * callback is passed on, and the parent supplies the small logo. Outside that mode every callback
 * passes through, and the small logo is a fixed vector image with no click action.
 */
package com.telvinor.android.activity.header;

import android.app.Activity;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;

public class RestaurantListHeader extends TakeawayHeader {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void callback(boolean first) {
        // The cast requires the host activity to be a RestaurantListActivity; any other host
        // throws ClassCastException.
        if (((RestaurantListActivity) activity).isInDiscountMode()) {
            if (first) {
                super.callback(first);
            }
        } else {
            super.callback(first);
        }
    }

    @Override
    public void setSmallLogo() {
        // Skips the update entirely when the activity is finishing or isAdded is false.
        if (!activity.isFinishing() && isAdded()) {
            if (((RestaurantListActivity) activity).isInDiscountMode()) {
                super.setSmallLogo();
            } else {
                smallLogoImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_ta_logo, null));
                smallLogoImage.setOnClickListener(null);
            }
        }
    }
}
