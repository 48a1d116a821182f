/*
 * Base for dialogs that show a web page. getContent() inflates the layout, then attaches the web
 * and chrome clients and the settings, and can hide everything from accessibility services.
 * restoreDialog() either restores a saved WebView state or loads getUrl(), and
 * onSaveInstanceState() writes the tag and the WebView state into the same bundle. Subclasses
 * supply getUrl() and getTag() and may replace either client.
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

public abstract class WebviewDialog extends TakeawayDialog {

	/**
	 * Assigned in getContent(), which the base onCreate calls; restoreDialog and
	 * onSaveInstanceState rely on it being set by then.
	 */
	protected WebView webView;
	protected ProgressBar progressBar;

	// websites
	protected static final String PL = "https://m.pyszne.pl/";
	protected static final String NL = "https://www.thuisbezorgd.nl/";
	protected static final String DE = "https://www.lieferando.de/";
	protected static final String AT = "https://www.lieferservice.at/";
	protected static final String CH = "https://www.telvinor.com/switzerland/";
	protected static final String GB = "https://www.telvinor.com/";
	protected static final String BE = "https://www.telvinor.com/belgium/";
	protected static final String VN = "https://www.vietnammm.com/";
	protected static final String FR = "https://www.pizza.fr/";

	public WebviewDialog(TakeawayActivity activity, String title) {
		// Cancelable and full screen, with the header shown.
		super(activity, title, true, true);
	}

	public WebviewDialog(TakeawayActivity activity, String title, boolean fullscreen, boolean hideHeader) {
		// Cancelable is always true and noPadding always false here.
		super(activity, title, true, fullscreen, hideHeader, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (activity.isTablet()) {
			v = vi.inflate(R.layout.webview_dialog_tablet, null);
		} else {
			v = vi.inflate(R.layout.webview_dialog, null);
		}

		webView = (WebView) v.findViewById(R.id.webview);

		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		// The clients come from overridable factory methods, so a subclass such as TutorialDialog
		// can install its own.
		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(getWebChromeClient());

		webView.setPadding(0, 0, 0, 0);
		webView.setFocusable(true);

		setWebSettings(webView.getSettings());

		// If accessibility is on, hide the webview and its contents from
		// accessibility services
		if (activity.isAccessibilityEnabled()) {
			// The container, the WebView and the progress bar are all marked as not important, so
			// accessibility services skip the whole body.
			ViewCompat.setImportantForAccessibility(v, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
			ViewCompat.setImportantForAccessibility(webView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
			ViewCompat.setImportantForAccessibility(progressBar, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		return v;
	}

	protected WebViewClient getWebViewClient() {
		WebViewClient client = new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only for the COLOFON_DIALOG tag: a link whose URL lacks "colofon" closes the
				// dialog and opens in an external app, and returning true stops the WebView from
				// loading it. Every other URL loads in place.
				if (getTag().equals("COLOFON_DIALOG") && !url.contains("colofon")) {
					WebviewDialog.this.close();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
					return true;
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {

			}
		};
		return client;
	}

	protected WebChromeClient getWebChromeClient() {
		WebChromeClient client = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// show progress while loading
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				if (progress >= 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		};
		return client;
	}

	@Override
	public void restoreDialog(Bundle savedState) {
		super.restoreDialog(savedState);
		if (activity != null) {
			// A null state means there is nothing to restore, so the page is loaded fresh from
			// getUrl().
			if (savedState != null) {
				webView.restoreState(savedState);
			} else {
				webView.loadUrl(getUrl());
			}
		}
	}

	protected abstract String getUrl();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Adds the WebView state after the tag, in the same bundle.
		webView.saveState(outState);
	}

	@Override
	public abstract String getTag();

	protected void setWebSettings(WebSettings websettings) {
		// DOM storage and JavaScript are turned on, zoom controls are built in, and the viewport
		// follows the page's meta viewport.
		websettings.setDomStorageEnabled(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setUseWideViewPort(true);
		// Password saving is turned off only below API 18.
		if (Build.VERSION.SDK_INT < 18)
			websettings.setSavePassword(false);
	}
}
