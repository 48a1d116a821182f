/*
 * A link span whose click opens an in-app dialog through the activity instead of following a URL.
 * The URL text works as a key: two fixed strings select the disclaimer or privacy policy dialog,
 * and any other value does nothing.
 */
package com.telvinor.android.externals;

import android.annotation.SuppressLint;
import android.text.style.URLSpan;
import android.view.View;

import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.activity.dialog.DisclaimerDialog;
import com.telvinor.android.activity.dialog.PrivacyPolicyDialog;

@SuppressLint("ParcelCreator")
public class LinkSpan extends URLSpan {

    private TakeawayActivity activity;

    public LinkSpan(final String url, TakeawayActivity activity) {
        super(url);
        this.activity = activity;
    }

    @Override
    public void onClick(final View widget) {
        // Matching is exact and case-sensitive.
        if(getURL().equals("DISCLAIMER_DIALOG")) {
            activity.showTakeawayDialog(new DisclaimerDialog(activity), null);

        } else if(getURL().equals("PRIVACYPOLICY_DIALOG")) {
            activity.showTakeawayDialog(new PrivacyPolicyDialog(activity), null);
        }
    }
}
