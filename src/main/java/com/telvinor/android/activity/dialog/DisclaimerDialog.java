/*
 * Builds the address of the localized terms page that the web view dialog loads. getUrl picks a
 * base site from the current country code, then adjusts the language to one that site is given a
 * page for, then appends that language's terms path. One country code returns a complete fixed
 * address instead. If the current country or language is null, the empty starting value is
 * returned.
 */
package com.telvinor.android.activity.dialog;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

/**
 * Displays disclaimer in dialog.
 */
public class DisclaimerDialog extends WebviewDialog {

    public static final String TAG = "DISCLAIMER_DIALOG";

    /**
     * Language-specific path suffixes; which one is appended depends only on the adjusted language
     * code.
     */
    private static final String GB_DC = "en/terms-of-use?stripMe";
    private static final String FR_DC = "fr/conditions-d-utilisation?stripMe";
    private static final String VI_DC = "vi/dieu-khoan-su-dung?stripMe";
    private static final String DE_DC = "de/agb?stripMe";
    private static final String NL_DC = "nl/algemene-voorwaarden?stripMe";
    private static final String PL_DC = "regulamin#";

    /**
     * Constructs the disclaimer dialog.
     *
     * @param activity The owning <code>TakeawayActivity</code>.
     */
    public DisclaimerDialog(TakeawayActivity activity) {
        super(activity, activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_disclaimer));
    }

    @Override
    protected String getUrl() {
        String url = "";
        // The country picks the base site and the language picks the path, so both must be present
        // before any address is built.
        if (dataset.getCurrentCountry() != null && dataset.getCurrentLanguage() != null) {
            final String countryCode = dataset.getCurrentCountry().getCountryCode();
            if (countryCode.equals("1")) url = "https://www.shop-nl.example/";
            else if (countryCode.equals("2")) {
                url = "https://www.shop-de.example/";
            } else if (countryCode.equals("3")) {
                url = "https://www.shop-main.example/belgium/";
            } else if (countryCode.equals("5")) {
                url = "https://www.shop-at.example/";
            } else if (countryCode.equals("6")) {
                url = "https://www.shop-main.example/switzerland/";
            } else if (countryCode.equals("8")) {
                url = "https://www.shop-fr.example/";
            } else if (countryCode.equals("239"))
                url = "https://www.shop-vn.example/";
            else if (countryCode.equals("180")) {
                // Early return, so the language adjustment and suffix below are skipped for this
                // code.
                return "https://m.shop-pl.example/regulamin#";
            } else {
                url = "https://www.shop-main.example/";
            }
            String locale = dataset.getCurrentLanguage().getLanguageCode();
            // Code "239" keeps only "en" or "vi" and turns any other language into "en"; every
            // other country turns "vi" into "en". For example, country "8" with "vi" gets GB_DC,
            // and "239" with "de" also gets GB_DC.
            if (countryCode.equals("239") && !locale.equals("en") && !locale.equals("vi"))
                locale = "en";
            else if (!countryCode.equals("239") && (locale.equals("vi"))) {
                locale = "en";
            }
            // Unlisted languages, "en" included, fall through to GB_DC.
            if (locale.equals("nl")) url += NL_DC;
            else if (locale.equals("de")) url += DE_DC;
            else if (locale.equals("fr")) url += FR_DC;
            else if (locale.equals("vi")) url += VI_DC;
            else url += GB_DC;
        }

        return url;
    }


    @Override
    public String getTag() {
        return TAG;
    }
}
