/*
 * Runs once after the header's main layout is first laid out. It unregisters itself, sizes the
 * header background from values computed from that layout, then sets up animations, the country
 * logo and the header state for the current layoutMode.
 */
package com.telvinor.android.activity.header;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

// removeGlobalOnLayoutListener is still needed below API level 16
@SuppressWarnings("deprecation")
class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final TakeawayHeader header;

    LayoutReadyListener(final TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onGlobalLayout() {
        ViewTreeObserver obs = header.mainLayout.getViewTreeObserver();
        // Removing the listener first keeps this setup from repeating on every later layout pass;
        // the API 16 check picks the newer removal method where it exists.
        if (Build.VERSION.SDK_INT >= 16) {
            obs.removeOnGlobalLayoutListener(this);
        } else {
            obs.removeGlobalOnLayoutListener(this);
        }

        // This must run before maxHeight and maxWidth are read below.
        header.calculateHeaderValues();
        RelativeLayout.LayoutParams headerBackgroundParams = (RelativeLayout.LayoutParams) header.headerBackground.getLayoutParams();
        headerBackgroundParams.height = header.maxHeight;
        headerBackgroundParams.width = header.maxWidth;
        header.headerBackground.setLayoutParams(headerBackgroundParams);
        header.initAnimations();
        header.setCountryLogo();
        header.initHeaderState(header.layoutMode);
    }
}
