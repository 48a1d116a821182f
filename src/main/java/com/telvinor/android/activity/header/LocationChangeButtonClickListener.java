/*
 * Handles the location change button once a current country is known: for country "239" it hides
 * the keyboard and switches the header to layout mode 2, otherwise it focuses the location field.
 */
package com.telvinor.android.activity.header;

import android.view.View;

import com.telvinor.android.EventTrackerManager;

class LocationChangeButtonClickListener implements View.OnClickListener {
    final TakeawayHeader header;

    LocationChangeButtonClickListener(TakeawayHeader header) {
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

        // Tracking runs even when no current country is set.
        EventTrackerManager.trackGtmLocationChanged();
    }
}
