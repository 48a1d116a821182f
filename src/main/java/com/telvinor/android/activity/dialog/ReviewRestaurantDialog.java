/*
 * Shows a restaurant rating page in a WebView dialog with JavaScript enabled. It loads the URL
 * given to the constructor, or a fixed default address when that URL is null or empty. Each
 * navigation whose URL contains "quality" is parsed and passed to postFacebook before the default
 * link handling runs.
 */
package com.telvinor.android.activity.dialog;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReviewRestaurantDialog extends TakeawayDialog
{
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	
	private WebView webView;
	private boolean pendingPublishReauthorization = false;
	private Bitmap restaurantImage;
	private String url;
	
	public ReviewRestaurantDialog(TakeawayActivity activity, String url)
	{
		super(activity, "Rate restaurant", true, false);
		this.url = url;
	}
	
	@Override
	protected View getContent()
	{
		View view = activity.getLayoutInflater().inflate(R.layout.rate_restaurant_dialog, null);
		// Panning keeps the focused input on the page visible while the soft keyboard is open,
		// instead of resizing the window.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		webView = (WebView) view.findViewById(R.id.webview);
		webView.loadUrl(url != null && !url.isEmpty() ? url : "http://mobile.dev.example/vote.php?key=YOUR_KEY&appmode&social&s=orders-nl");
		webView.requestFocus(View.FOCUS_DOWN);
		
		webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A plain substring test, so "quality" anywhere in the URL, including the query,
                // triggers the call.
                if(url.contains("quality")) {
                    postFacebook(Uri.parse(url));
                }

                // The base WebViewClient returns false here, so the WebView goes on to load the
                // link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
		
		return view;
	}
	
	public static final String TAG = "REVIEW_RESTAURANT_DIALOG";

	@Override
	public String getTag()
	{
		return TAG;
	}
	
	/**
	 * Returns false at the first element of subset that superset lacks. An empty subset returns
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}

    private void postFacebook(Uri url) {
    }
}
