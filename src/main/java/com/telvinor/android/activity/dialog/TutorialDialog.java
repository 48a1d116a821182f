/*
 * Shows the tutorial web page in a full-screen dialog with its header hidden, and closes when the
 * page navigates to a URL containing the end marker. getUrl() fills the page address from the
 * current language and country. onCreate lets the base classes build the frame first and then
 * rearranges the container padding and the close button.
 */
package com.telvinor.android.activity.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Dataset;

public class TutorialDialog extends WebviewDialog {

	public static final String TAG = "TUTORIAL_DIALOG";
	public static final String PRIME_URL = "https://www.lieferando.de/webview/tutorial?platform=android&domain=$domain_name&language=$language_code";
	public static final String TUTORIAL_END = "tutorial-end";
	public static final int TUTORIAL_NUMBER = 1;

	public TutorialDialog(TakeawayActivity activity) {
		// Passes fullscreen and hideHeader as true; WebviewDialog adds cancelable true and
		// noPadding false.
		super(activity, activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_tutorial), true, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// This must run first, because dialogCloseButton is assigned and the container is inflated
		// only in the base onCreate.
		super.onCreate(savedInstanceState);
		
		View container = findViewById(R.id.dialogContainer);
		container.setPadding(0, 0, 0, 0);
		
		// Converts 8 dp to pixels, rounded: at density 2.0 this gives 16.5, truncated to 16, so
		// the close button gets 32 px of horizontal and 16 px of vertical padding.
		int padding = (int) (8 * activity.getResources().getDisplayMetrics().density + 0.5f);
		dialogCloseButton.setPadding(padding*2, padding, padding*2, padding);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogCloseButton.getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// ALIGN_PARENT_END, which follows right-to-left layouts, exists from API 17; older
		// versions pin the button to the right edge.
		if (Build.VERSION.SDK_INT >= 17) {
			params.addRule(RelativeLayout.ALIGN_PARENT_END);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		dialogCloseButton.setLayoutParams(params);
		
	}

	@Override
	protected WebViewClient getWebViewClient() {
		WebViewClient client = new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (activity != null && description != null) {
					Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView continue loading the URL even after the end
				// marker has closed the dialog.
				if (url.contains(TUTORIAL_END)) {
					close();
				}
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished page sets the WebView to fill its parent's height.
				ViewGroup.LayoutParams params = webView.getLayoutParams();
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.setLayoutParams(params);
			}
			
		};
		return client;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected String getUrl() {
		String countryCode = activity.getDataset().getCurrentLanguage().getLanguageCode().toLowerCase();
		
		String countryName = null;
		// Without a current country, the string resource full_name supplies the domain value.
		if (activity.getDataset().getCurrentCountry() == null) {
			countryName = activity.getString(R.string.full_name);
		} else {
			countryName = activity.getDataset().getCurrentCountry().getUrlName();
		}
		
		countryName = countryName.toLowerCase();
		
		// Both values are lowercased first and then substituted for the two placeholders in
		// PRIME_URL.
		String URL = PRIME_URL.replace("$domain_name", countryName)
				.replace("$language_code", countryCode);
		Dataset.log(URL);
		return URL;
	}

	@Override
	public void close() {
		super.close();
	}

}
