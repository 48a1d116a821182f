/*
 * Opens the activity's drawer on click, reaching the activity through the header it holds.
 */
package com.telvinor.android.activity.header;

import android.view.View;

class OpenDrawerClickListener implements View.OnClickListener {
    final TakeawayHeader header;

    OpenDrawerClickListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View view) {
        header.activity.openDrawer();
    }
}
