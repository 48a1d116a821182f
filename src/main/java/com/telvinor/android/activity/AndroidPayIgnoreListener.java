/*
 * Click handler bound to AndroidPayActivity whose onClick does nothing, so a tap leaves the screen
 * open and sets no result.
 */
package com.telvinor.android.activity;

import android.view.View;

class AndroidPayIgnoreListener implements View.OnClickListener {

    /**
     * Androidpay activity.
     */
    final AndroidPayActivity activity;

    /**
     * Constructor.
     *
     * @param activity Activity
     */
    AndroidPayIgnoreListener(final AndroidPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        //Ignore.
    }
}
