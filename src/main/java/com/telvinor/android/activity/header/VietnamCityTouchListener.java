package com.telvinor.android.activity.header;

import android.view.MotionEvent;
import android.view.View;

import com.telvinor.android.data.VietnamDeliveryArea;

/**
 * Handle touch on the Vietnamese city spinner
 */
class VietnamCityTouchListener implements View.OnTouchListener {
    final TakeawayHeader header;

    VietnamCityTouchListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the release loads the areas. Returning true consumes it, so the spinner's own click
        // handling does not run; other actions pass on.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // request the delivery areas starting from an empty root area
            header.activity.getVietnamDeliveryArea(new VietnamDeliveryArea("", "", 0, ""));
            return true;
        }
        return false;
    }
}
