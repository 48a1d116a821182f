package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;

import com.telvinor.android.R;
import com.telvinor.android.activity.FinishPaymentActivity;
import com.telvinor.android.activity.ReservePaymentActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Order;
import com.telvinor.android.views.TakeawayTextView;

import java.net.URISyntaxException;

/**
 * Hosts the payment page in a WebView. Links that point back into this app close the dialog and
 * hand the order on to FinishPaymentActivity.
 */
public class OnlinePaymentDialog extends TakeawayDialog {

	/**
	 * TAG string
	 */
	public static final String TAG = "ONLINE_PAYMENT_DIALOG";
	
	/**
	 * Stored URL.
	 */
	private String url;
	
	/**
	 * Stored order.
	 */
	private Order order;
	
	/**
	 * Payment webview.
	 */
	private WebView webView = null;
	
	/**
	 * Address holding layout for tablet.
	 */
	private HorizontalScrollView addressHolder = null;
	
	/**
	 * Address bar field.
	 */
	private TakeawayTextView addressBar;
	
	/**
	 * Divider line for tablet.
	 */
	private TakeawayTextView dividerLine = null;
	
	/**
	 * Progress bar for webview loading.
	 */
	private ProgressBar progressBar = null;
	
	/**
	 * The default construcor.
	 *
	 * @param activity the parent activity
	 * @param title the dialog title
	 */
	public OnlinePaymentDialog(ReservePaymentActivity activity, String title) {
		super(activity, title, true, true);
		// order stays null when the dataset has no current order. resetUrl reads order, so a
		// current order must be set before getContent runs.
		if (dataset.getCurrentOrder() != null) {
			order = dataset.getCurrentOrder();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected View getContent() {
		
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View view;
		
		if (activity.isTablet()) {
			view = layoutInflater.inflate(R.layout.online_payment_dialog_tablet, null);			
		} else {
			view = layoutInflater.inflate(R.layout.online_payment_dialog, null);
		}		
		
		webView = (WebView)view.findViewById(R.id.webview);
		addressHolder = (HorizontalScrollView)view.findViewById(R.id.addressHolder);
		addressBar = (TakeawayTextView)view.findViewById(R.id.webviewAddress);
		dividerLine = (TakeawayTextView)view.findViewById(R.id.dividerLine);
		progressBar = (ProgressBar)view.findViewById(R.id.webviewProgress);
		
		// The views are looked up first because resetUrl configures webView and writes to
		// addressBar.
		resetUrl();
		
		return view;
		
	}
	
	@Override
	public void close() {
		
		if(isShowing())
			this.dismiss();
		// Reset current order since it might not be needed now.
		  
		dataset.setCurrentOrder(null);
		// Closing also finishes the parent activity, so this dialog never closes without leaving
		// the screen.
		activity.finish();
		
	}
	
	/**
	 * This will reset and load inital url in webview.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void resetUrl() {
		
		url = order.getPaymentUrl().first;
		
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);		
		webView.setPadding(0, 0, 0, 0);
		webView.setFocusable(true);
		// Cache and history are cleared so that each reset starts the payment page with no back
		// stack of earlier pages.
		webView.clearCache(true);
		webView.clearHistory();	
		setWebviewClient();
		webView.loadUrl(url);
		addressBar.setText(url);
		
		// The payment method is kept as a numeric string, and parseInt throws on any other value.
		// For method 18 the address bar and divider are hidden.
		if (order.getPaymentMethod() != null && Integer.parseInt(order.getPaymentMethod()) == 18) {
		    
            addressHolder.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            
		}
        
	}
	
	/**
	 * Get url stored in webview.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Webview client for tracking url changes and progress/loading.
	 */
	private void setWebviewClient() {

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				
				// Until it has been fully loaded with a 100%, show the progress bar
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}

				progressBar.setProgress(progress);
				if (progress >= 100) {
					progressBar.setVisibility(View.GONE);
				}
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The URL reached after redirects becomes the stored value returned by getUrl.
				OnlinePaymentDialog.this.url = url;
				addressBar.setText(url);
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					
					// if the url contains an intent, but targets this app
					
					if ((url.startsWith("intent://") && url.contains("package=" + activity.getPackageName())) || 
							url.startsWith(activity.getString(R.string.scheme) + "://")) {
						
						// The activity is kept in a local because close() finishes it, and it is
						// still needed afterwards to start FinishPaymentActivity.
						final TakeawayActivity tempActivity = activity;
						
						close();
						
						// Restores the order that close() just cleared, so FinishPaymentActivity
						// can read it.
						dataset.setCurrentOrder(order);
						
						Intent intent = new Intent(tempActivity.getApplicationContext(), FinishPaymentActivity.class);
						intent.setData(Uri.parse(url));
						tempActivity.startActivity(intent);
						tempActivity.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_top);
						
					// if the url contains an intent for some other app
						
					} else if (url.startsWith("intent://")) {
						
						try {
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							// Adding BROWSABLE and clearing the component and selector restricts
							// the parsed intent to activities that accept browsable links. A
							// component named in the URL is not used.
							intent.setComponent(null);
							intent.setSelector(null);
							activity.startActivity(intent);
							
							if(isShowing())
								dismiss();
							
							dataset.setCurrentOrder(order);
							return true;
							
						} catch (ActivityNotFoundException ex) {
							
							if (!url.contains("package=")) {
								// Without a package name there is no store page to open. The URL
								// is consumed and the WebView does not load it.
								return true;
							}
							
							// The package is the text between "package=" and the next ';'. For
							// example, "...;package=a.b;end" gives "a.b".
							String packagename = url.split("package=")[1].split(";")[0];
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
									"market://details?id=" + packagename));
							activity.startActivity(intent);
							return true;
							
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// This is reached for URLs not consumed above. Returning false lets the WebView load the
				// URL itself.
				OnlinePaymentDialog.this.url = url;
				addressBar.setText(url);
				return false;
			}
		});
		
	}

	@Override
	public String getTag() {
		return TAG;
	}
	
}
