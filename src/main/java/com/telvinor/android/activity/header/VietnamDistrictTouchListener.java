package com.telvinor.android.activity.header;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.data.VietnamDeliveryArea;

/**
 * Handle touch on the Vietnamese district spinner
 */
class VietnamDistrictTouchListener implements View.OnTouchListener {
    final TakeawayHeader header;

    VietnamDistrictTouchListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The district is cleared first, so after this touch a district must always be picked
        // again.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // clear the currently selected district
            header.selectedVietnamDistrict = null;

            // if we have cities, and there is a selected one get district
            if (header.selectedVietnamCity == null) {
                // else show a Toast to remind the user to select a city
                Toast.makeText(header.activity, header.activity.getString(R.string.takeaway_page, R.string.header_section, R.string.header_select_vietnam_city), Toast.LENGTH_SHORT).show();
                // Consuming the touch keeps the district spinner closed until a city is chosen.
                return true;
            } else {
                VietnamDeliveryArea city = null;
                if (header.dataset.getVietnamCities() != null) {
                    for (VietnamDeliveryArea c : header.dataset.getVietnamCities()) {
                        // The city is matched by node id so the request uses the dataset's own
                        // instance.
                        if (c.getNodeId().equals(header.selectedVietnamCity.getNodeId())) {
                            city = c;
                            break;
                        }
                    }

                    if (city != null) {
                        header.activity.getVietnamDeliveryArea(city);
                        return true;
                    }
                }
            }
        }
        // Returning false lets the spinner handle the touch, also when the selected city is not in
        // the dataset.
        return false;
    }
}
