/*
 * Shows the loyalty shop: a header, the user's points or a message explaining why none are shown,
 * and a local HTML page in a WebView. It builds its whole layout in onCreate and returns no
 * content from getContent. onCreate finds the views and sets up the WebView clients and settings.
 * It then calls loadData, which fills the points area through setPointsData and picks the page by
 * country and language. The login flag and points string are saved alongside the WebView state and
 * used again by restoreDialog.
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.views.TakeawayTextView;

public class LoyaltyShopWebViewDialog extends TakeawayDialog {
    public static final String TAG = "LOYALTY_SHOP_WEBVIEW_DIALOG";
    /**
     * This field, along with activity and dataset, is declared here and hides any same-named field
     * in TakeawayDialog. The methods of this class read these copies, which are set in the
     * constructor and onCreate.
     */
    protected TakeawayTextView dialogHeader;
    protected TakeawayTextView loyaltyShopPointsMessage;
    protected TakeawayTextView loyaltyShopPoints;
    protected WebView webView;
    protected ProgressBar progressBar;
    /**
     * Raw points value as passed in. It is parsed only when loggedIn is true.
     */
    private String loyalty_points;
    private boolean loggedIn;
    /**
     * Defaults to true, and only the single-flag constructor changes it. It picks which logged-out
     * message is shown.
     */
    private boolean loyaltyPointsAvailable = true;
    private AppCompatImageButton dialogCloseButton;
    private TakeawayActivity activity;
    private Dataset dataset;


    public LoyaltyShopWebViewDialog(TakeawayActivity activity) {
        // The title passed up is empty, and the header text is set in onCreate instead.
        super(activity, "", true, true);
        this.activity = activity;
        this.dataset = this.activity.getDataset();
    }

    public LoyaltyShopWebViewDialog(TakeawayActivity activity, boolean loggedIn, String loyalty_points) {
        // Chains to the first constructor so activity and dataset are set before the login data.
        this(activity);
        this.loggedIn = loggedIn;
        this.loyalty_points = loyalty_points;
    }

    public LoyaltyShopWebViewDialog(TakeawayActivity activity, boolean loyaltyPointsAvailable) {
        // This form is always logged out with an empty points string, so setPointsData shows only
        // a message.
        this(activity, false, "");
        this.loyaltyPointsAvailable = loyaltyPointsAvailable;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires the no-title request to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reports this dialog's tag to the activity's tracking call.
        activity.setNewRelicTracking(TAG);
        if (activity.isTablet()) {
            setContentView(R.layout.loyalty_shop_tablet);
        } else {
            setContentView(R.layout.loyalty_shop);

        }
        // fullScreen makes the window fill the screen; otherwise the window wraps its content.
        if (fullScreen) {
            if (Build.VERSION.SDK_INT >= 8)
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            else
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            if (Build.VERSION.SDK_INT >= 8)
                getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        dialogHeader = (TakeawayTextView) findViewById(R.id.dialogHeader);
        loyaltyShopPointsMessage = (TakeawayTextView) findViewById(R.id.loyaltyShopPointsMessage);
        loyaltyShopPoints = (TakeawayTextView) findViewById(R.id.loyaltyShopPoints);
        dialogHeader
                .setText(activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_loyalty_shop));
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        // The clients and settings are in place before loadData, so the first page load already
        // uses them.
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());
        webView.setPadding(0, 0, 0, 0);
        webView.setFocusable(true);
        setWebSettings(webView.getSettings());
        loadData();

        // With accessibility on, the points views, the page and the spinner are hidden from screen
        // readers.
        if (activity.isAccessibilityEnabled()) {
            ViewCompat.setImportantForAccessibility(loyaltyShopPoints, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ViewCompat.setImportantForAccessibility(loyaltyShopPointsMessage, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ViewCompat.setImportantForAccessibility(webView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ViewCompat.setImportantForAccessibility(progressBar, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        dialogCloseButton = (AppCompatImageButton) findViewById(R.id.dialogCloseButton);
        // cancelable comes from the base dialog. When it is false, the close button is hidden and
        // neither the back key nor an outside touch closes the dialog.
        if (cancelable) {
            dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    close();
                }
            });
            dialogCloseButton.setContentDescription(activity.getString(R.string.accessibility_page,
                    R.string.accessibility_general_section, R.string.accessibility_general_close_button) + ". "
                    + activity.getString(R.string.accessibility_page, R.string.accessibility_general_section,
                    R.string.accessibility_general_close_hint));
        } else {
            dialogCloseButton.setVisibility(View.GONE);
            dialogCloseButton.setContentDescription(null);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }
        // Runs in both branches and sets the close button's description to label and hint joined
        // by a comma, replacing whatever was set just above.
        dialogCloseButton.setContentDescription(activity.getString(R.string.accessibility_page,
                R.string.accessibility_general_section, R.string.accessibility_general_close_button) + ", "
                + activity.getString(R.string.accessibility_page, R.string.accessibility_general_section,
                R.string.accessibility_general_close_hint));
    }

    /**
     * setPointsData runs first, so the points area is filled even when no page is loaded.
     */
    private void loadData() {
        setPointsData();
        String url;
        // Country "2" when isLieferserviceDE is false, and country "180", each pick a page in the
        // local language or in English. Any other country loads no page and leaves the WebView
        // empty.
        if (!dataset.isLieferserviceDE() && dataset.isCountry("2")) {
            // The null check means that with no current language the English page is used.
            if ((dataset.getCurrentLanguage() != null) && "de".equals(dataset.getCurrentLanguage().getLanguageCode())) {
                url = "file:///android_asset/html/loyalty_points_lieferando_de.html";
                webView.loadUrl(url);
            } else {
                url = "file:///android_asset/html/loyalty_points_lieferando_en.html";
                webView.loadUrl(url);
            }
        } else if (dataset.isCountry("180")) {
            if (dataset.getCurrentLanguage() != null && "pl".equals(dataset.getCurrentLanguage().getLanguageCode())) {
                url = "file:///android_asset/html/loyalty_points_pyszne_pl.html";
                webView.loadUrl(url);
            } else {
                url = "file:///android_asset/html/loyalty_points_pyszne_en.html";
                webView.loadUrl(url);
            }
        }
    }

    private void setPointsData() {
        // When logged in, shows the formatted points with a dot icon and a label. When logged out,
        // hides the points and shows one of two messages.
        if (loggedIn) {
            int points = 0;
            try {
                // A null, empty or non-numeric value throws NumberFormatException and leaves
                // points at 0. For example, "1250" gives 1250 and "12a" gives 0.
                points = Integer.valueOf(loyalty_points);
            } catch (NumberFormatException e2) {
                e2.printStackTrace();
            }
            loyaltyShopPoints.setText(activity.getPointsFormated(points));
            loyaltyShopPoints.setVisibility(View.VISIBLE);

            loyaltyShopPointsMessage
                    .setText(activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_loyalty_points));
            // The vector drawable is loaded through the compat loader and placed left of the
            // points text at its intrinsic size.
            Drawable smallBlueDot = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_oval, null);
            loyaltyShopPoints.setCompoundDrawablesWithIntrinsicBounds(smallBlueDot, null, null, null);
        } else {
            loyaltyShopPoints.setVisibility(View.GONE);
            if (loyaltyPointsAvailable) {
                loyaltyShopPointsMessage.setText(activity.getString(R.string.takeaway_page, R.string.sidebar_section,
                        R.string.sidebar_loyalty_points_not_loggedin));
            } else {
                loyaltyShopPointsMessage.setText(activity.getString(R.string.takeaway_page, R.string.sidebar_section,
                        R.string.loyalty_points_not_available));
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    protected void setWebSettings(WebSettings websettings) {
        // JavaScript and DOM storage are enabled, while zoom controls and the wide viewport are
        // turned off.
        websettings.setDomStorageEnabled(true);
        websettings.setJavaScriptEnabled(true);
        websettings.setBuiltInZoomControls(false);
        websettings.setUseWideViewPort(false);
        websettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // setSavePassword is called only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            websettings.setSavePassword(false);
        }
    }

    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the WebView's error description as a short toast over the activity.
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }
        };
    }

    protected WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown on the first progress update below 100 and hidden once progress
                // reaches 100. For example, 30 shows it and 100 hides it.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                if (progress >= 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history goes into the same bundle as the login flag and points string.
        webView.saveState(outState);
        outState.putBoolean("loggedIn", loggedIn);
        outState.putString("loyalty_points", loyalty_points);
    }

    @Override
    public void restoreDialog(Bundle savedInstanceState) {
        // Does not call super.restoreDialog, and it uses webView, so onCreate must have run first.
        if (activity != null) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
                loggedIn = savedInstanceState.getBoolean("loggedIn");
                loyalty_points = savedInstanceState.getString("loyalty_points");
                // Only the points area is rebuilt here; the page comes back from the restored
                // WebView state.
                setPointsData();
            } else {
                // Without saved state, the page and points are loaded again.
                loadData();
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected View getContent() {
        return null;
    }
}
