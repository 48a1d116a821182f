/*
 * Click handler that accepts the Android Pay screen: it reports RESULT_OK with an empty Intent to
 * the caller and finishes AndroidPayActivity.
 */
package com.telvinor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class AndroidPayConfirmListener implements View.OnClickListener {

    /**
     * Androidpay activity.
     */
    final AndroidPayActivity activity;

    /**
     * Constructor.
     *
     * @param activity Activity
     */
    AndroidPayConfirmListener(final AndroidPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // The result is set before finish so that it reaches the caller.
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.finish();
    }
}
