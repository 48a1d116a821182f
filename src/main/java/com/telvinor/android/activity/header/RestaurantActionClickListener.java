/*
 * Forwards a click on the attached view to the header's showRestaurantAction; the header reference
 * is its only state.
 */
package com.telvinor.android.activity.header;

import android.view.View;

class RestaurantActionClickListener implements View.OnClickListener {
    final TakeawayHeader header;

    RestaurantActionClickListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        header.showRestaurantAction();
    }
}
