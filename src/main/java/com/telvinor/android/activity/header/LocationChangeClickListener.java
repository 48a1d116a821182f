/*
 * Handles a click to change location once a current country is known: country "239" hides the
 * keyboard and switches to layout mode 2, any other focuses the location field.
 */
package com.telvinor.android.activity.header;

import android.view.View;

import com.telvinor.android.EventTrackerManager;

class LocationChangeClickListener implements View.OnClickListener {
    final TakeawayHeader header;

    LocationChangeClickListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        if (header.dataset.getCurrentCountry() != null) {
            if (!header.dataset.isCountry("239")) {
                header.focusLocationText();
            } else {
                header.activity.dismissKeyboard();
                header.setLayoutMode(2, true);
            }
        }

        // The change is tracked whether or not a country was set.
        EventTrackerManager.trackGtmLocationChanged();
    }
}
