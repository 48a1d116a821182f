/*
 * Empties the header's location field, hides its clear button and leaves ambiguous-addresses mode
 * if it is on.
 */
package com.telvinor.android.activity.header;

import android.view.View;

class ClearLocationClickListener implements View.OnClickListener {
    final TakeawayHeader header;

    ClearLocationClickListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        header.setLocationText("");
        header.locationTextClear.setVisibility(View.GONE);
        // The flag check means the mode is only switched off when it is actually active.
        if (header.ambiguousAddresses) {
            header.setAbiguousAddressesMode(false);
        }
    }
}
