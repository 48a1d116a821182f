/*
 * Focuses the location field as soon as a finger goes down, and returns false so the view still
 * handles the touch itself.
 */
package com.telvinor.android.activity.header;

import android.view.MotionEvent;
import android.view.View;

class LocationFocusTouchListener implements View.OnTouchListener {
    final TakeawayHeader header;

    LocationFocusTouchListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            header.focusLocationText();
        }
        return false;
    }
}
