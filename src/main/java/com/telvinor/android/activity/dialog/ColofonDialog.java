/*
 * Builds the address of the localized colofon page that the web view dialog loads. getUrl picks a
 * base site from the current country code, then adjusts the language to one that site is given a
 * page for, then appends the matching page path. One country code gets a complete fixed address
 * with no language path. With no current country or language, the empty starting value is
 * returned.
 */
package com.telvinor.android.activity.dialog;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

/**
 * Displays colofon in dialog.
 */
public class ColofonDialog extends WebviewDialog {

    public static final String TAG = "COLOFON_DIALOG";
    public static final String COLOFON = "colofon";

    /**
     * Path suffixes appended to the base site; the choice depends only on the adjusted language
     * code.
     */
    private static final String GB_CF = "en/colofon?stripMe";
    private static final String FR_CF = "fr/colofon?stripMe";
    private static final String VI_CF = "vi/colofon?stripMe";
    private static final String DE_CF = "de/impressum?stripMe";
    private static final String NL_CF = "nl/colofon?stripMe";
    private static final String PL_CF = "polityka-prywatnosci";

    /**
     * Constructs the colofon dialog.
     *
     * @param activity The owning <code>TakeawayActivity</code>.
     */
    public ColofonDialog(TakeawayActivity activity) {
        super(activity, activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_colofon));
    }

    @Override
    protected String getUrl() {
        String url = "";
        // Both values are needed, since the country picks the base site and the language picks the
        // path; if either is null, no address is built.
        if (dataset.getCurrentCountry() != null && dataset.getCurrentLanguage() != null) {
            final String countryCode = dataset.getCurrentCountry().getCountryCode();
            if (countryCode.equals("1")) {
                url = "https://www.shop-nl.example/";
            } else if (countryCode.equals("2")) {
                url = "https://www.shop-de.example/";
            } else if (countryCode.equals("3")) {
                url = "https://www.shop-main.example/belgium/";
            } else if (countryCode.equals("5")) {
                url = "https://www.shop-at.example/";
            } else if (countryCode.equals("6")) {
                url = "https://www.shop-main.example/switzerland/";
            } else if (countryCode.equals("8")) {
                url = "https://www.shop-fr.example/";
            } else if (countryCode.equals("239")) {
                url = "https://www.shop-vn.example/";
            } else if (countryCode.equals("180")) {
                // Returns at once, so the language step below never applies to this country code.
                return "https://m.shop-pl.example/polityka-prywatnosci";
            } else {
                url = "https://www.shop-main.example/";
            }
            String locale = dataset.getCurrentLanguage().getLanguageCode();
            // Only code "239" keeps "vi"; there, any language other than "en" or "vi" becomes
            // "en", and for every other country "vi" becomes "en". For example, country "2" with
            // language "vi" ends with GB_CF.
            if (countryCode.equals("239") && !locale.equals("en") && !locale.equals("vi"))
                locale = "en";
            else if (!countryCode.equals("239") && (locale.equals("vi"))) {
                locale = "en";
            }
            // Any language not listed here, "en" included, gets the GB_CF path.
            if (locale.equals("nl")) url += NL_CF;
            else if (locale.equals("de")) url += DE_CF;
            else if (locale.equals("fr")) url += FR_CF;
            else if (locale.equals("vi")) url += VI_CF;
            else url += GB_CF;
        }

        return url;
    }


    @Override
    public String getTag() {
        return TAG;
    }
}
