/*
 * Mirrors WebView loading progress on the fragment's progressBar, showing it while progress is
 * below 100 and hiding it at 100 or above; it reads fragment.progressBar directly, so that field
 * must be set before loading starts.
 */
package com.telvinor.android.activity.content.inbox;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

class ProgressWebChromeClient extends WebChromeClient {
    final InboxMessageDetailFragment fragment;

    ProgressWebChromeClient(InboxMessageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only a GONE bar is switched to visible, so a bar set INVISIBLE elsewhere stays hidden.
        if (newProgress < 100 && fragment.progressBar.getVisibility() == ProgressBar.GONE) {
            fragment.progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        if (newProgress >= 100) {
            fragment.progressBar.setVisibility(ProgressBar.GONE);
        }
    }
}
