/*
 * When the address suggestion drop-down closes, cancels the pending location request with a null
 * argument and leaves ambiguous-addresses mode if it is active.
 */
package com.telvinor.android.activity.header;

import android.widget.AutoCompleteTextView;

class LocationDismissListener implements AutoCompleteTextView.OnDismissListener {
    final TakeawayHeader header;

    LocationDismissListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onDismiss() {
        header.activity.cancelLocationRequest(null);
        if (header.ambiguousAddresses) {
            header.setAbiguousAddressesMode(false);
        }
    }
}
