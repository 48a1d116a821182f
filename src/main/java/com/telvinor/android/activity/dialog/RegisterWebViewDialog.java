/*
 * Shows the account-creation web page in a WebView dialog. The base address is picked from the
 * current country code, then a language code and a path carrying the app's scheme are appended.
 * The page hands control back by navigating to a URL in that scheme. The client catches that URL
 * and closes the dialog, and if no user is logged in it first passes the page's email query
 * parameter to the sidebar.
 */
package com.telvinor.android.activity.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

public class RegisterWebViewDialog extends WebviewDialog
{
	public RegisterWebViewDialog(TakeawayActivity activity)
	{
		super(activity, activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_register));
	}
	
	@Override
	protected String getUrl()
	{
		// Stays empty when the current country or language is missing.
		String url = "";
		if (dataset.getCurrentCountry() != null && dataset.getCurrentLanguage() != null)
		{
			String countryCode = dataset.getCurrentCountry().getCountryCode();
			// Each listed country code has its own base address, and any code not listed falls
			// through to the default base in the final else.
			if (countryCode.equals("1"))
			{
				url = "https://www.orders-nl.example/";
			}
			else if (countryCode.equals("3"))
			{
				url = "https://www.orders-main.example/belgium/";
			}
			else if (countryCode.equals("5"))
			{
				url = "https://www.orders-at.example/";
			}
			else if (countryCode.equals("6"))
			{
				url = "https://www.orders-main.example/switzerland/";
			}
			else if (countryCode.equals("8"))
			{
				url = "https://www.orders-fr.example/";
			}
			else if (countryCode.equals("239"))
			{
				url = "https://www.orders-vn.example/";
			}
			else
			{
				url = "https://www.orders-main.example/";
			}
			
			String languageCode = dataset.getCurrentLanguage().getLanguageCode();
			// For country "239", only "en" and "vi" are kept and any other language becomes "en".
			// For other countries only "vi" becomes "en". For example, "239" with "de" gives "en",
			// "5" with "vi" gives "en", and "5" with "de" stays "de".
			if (countryCode.equals("239") && !languageCode.equals("en") && !languageCode.equals("vi"))
			{
				languageCode = "en";
			}
			else if (!countryCode.equals("239") && languageCode.equals("vi"))
			{
				languageCode = "en";
			}
			url += languageCode;
			url += "/createaccount/android" + "?scheme=" + activity.getString(R.string.scheme);
		}
		
		return url;
	}

	@Override
	protected WebViewClient getWebViewClient()
	{
		return new WebViewClient()
		{
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{

			}

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Only URLs in the app's own scheme are handled; any other URL goes straight to
				// the return.
				if (activity != null && url.startsWith(activity.getString(R.string.scheme) + "://"))
				{
					if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
					{
						close();
					}
					else
					{
						Bundle bundle = new Bundle();
						// getQueryParameter decodes '+' as a space, so spaces are turned back into
						// '+' to keep plus signs that are part of the email address.
						String loginName = Uri.parse(url).getQueryParameter("email");
						if (loginName != null)
						{
							loginName = loginName.replace(" ", "+");
						}
						bundle.putString("loginName", loginName);
						bundle.putBoolean("disableErrors", true);
						activity.getSidebar().setEmail(loginName);
						close();
					}
				}
				// Returns false in every case, so the WebView itself still loads the URL.
				return false;
			}
		};
	}
	
	public static final String TAG = "REGISTER_WEBVIEW_DIALOG";

	@Override
	public String getTag()
	{
		return TAG;
	}
}
