/*
 * Opens the activity's drawer when the attached view is clicked; the header is only used to reach
 * the activity.
 */
package com.telvinor.android.activity.header;

import android.view.View;

class OpenDrawerButtonClickListener implements View.OnClickListener {
    final TakeawayHeader header;

    OpenDrawerButtonClickListener(final TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View view) {
        header.activity.openDrawer();
    }
}
