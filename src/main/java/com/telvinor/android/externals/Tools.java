/*
 * Static helpers that share no state. They convert dp to pixels, URL-encode text, map numeric
 * country codes to currency codes, and build title and message strings from resources, with
 * periods removed when accessibility is on. They also read an XML map resource into
 * key-to-string-id pairs, check image URL schemes, set or clear the launcher badge, and test for
 * blank strings.
 */
package com.telvinor.android.externals;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Tools {

    // The currencies depending on the country code
    public final static String CURRENCYCODE_AT = "EUR";
    public final static String CURRENCYCODE_DE = "EUR";
    public final static String CURRENCYCODE_CH = "CHF";
    public final static String CURRENCYCODE_BE = "EUR";
    public final static String CURRENCYCODE_NL = "EUR";
    public final static String CURRENCYCODE_UK = "GBP";
    public final static String CURRENCYCODE_VN = "VND";
    public final static String CURRENCYCODE_FR = "EUR";

    /**
     * Converts a value of dp pixels to pixels.
     *
     * @param dp            dp pixels.
     * @param displayMetrics Display metrics.
     * @return Depending on the specified dp pixels and the density,
     * pixels are given in int.
     */
    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        // applyDimension multiplies dp by the display density; Math.round gives the nearest int,
        // e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Converts a String to a URL-escaped string.
     *
     * @param inputString input string that is to be transformed.
     * @return A escaped String.
     * @throws UnsupportedEncodingException if the character encoding UTF-8 is not supported.
     */
    public static String urlEncode(String inputString) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
        String urlEncodedString = URLEncoder.encode(inputString, "UTF-8");

        return urlEncodedString;
    }

    public static String getCurrencyCode(final String countryCode) {
        // Any code not listed below, such as "7", keeps this EUR default.
        String currencyCode = CURRENCYCODE_DE;

        // Switching on a null String throws NullPointerException. Codes "1", "2", "3", "5" and "8"
        // give EUR, "4" GBP, "6" CHF and "239" VND.
        switch (countryCode) {
            case "1":
                currencyCode = "EUR";
                break;
            case "2":
                currencyCode = "EUR";
                break;
            case "3":
                currencyCode = "EUR";
                break;
            case "4":
                currencyCode = CURRENCYCODE_UK;
                break;
            case "5":
                currencyCode = "EUR";
                break;
            case "6":
                currencyCode = CURRENCYCODE_CH;
                break;
            case "8":
                currencyCode = "EUR";
                break;
            case "239":
                currencyCode = CURRENCYCODE_VN;
                break;
        }

        return currencyCode;
    }

    public static String getTitle(TakeawayActivity takeawayActivity) {
        String errorTitle;

        // With accessibility on, every period is stripped from the formatted text, so a label
        // ending in "..." is read without the dots.
        if(takeawayActivity.isAccessibilityEnabled()) {
            // The ids after takeaway_page are passed to it as format arguments.
            errorTitle = takeawayActivity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title).replaceAll("\\.", "");

        } else {
            errorTitle = takeawayActivity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title);
        }

        return errorTitle;
    }

    public static String getMessage(TakeawayActivity takeawayActivity, int errorMessage) {

        // Dialog messages use the dialog section; the "gps_cancel" message uses the location section instead.

        String errorMessageString;

        if(errorMessage == R.string.location_gps_cancel_message) {
            if(takeawayActivity.isAccessibilityEnabled()) {
                // Same period stripping as the dialog branch, applied to the location-section
                // text.
                errorMessageString = takeawayActivity.getString(R.string.takeaway_page, R.string.location_section, errorMessage).replaceAll("\\.", "");

            } else {
                errorMessageString = takeawayActivity.getString(R.string.takeaway_page, R.string.location_section, errorMessage);
            }

        } else {
            if(takeawayActivity.isAccessibilityEnabled()) {
                errorMessageString = takeawayActivity.getString(R.string.takeaway_page, R.string.dialog_section, errorMessage).replaceAll("\\.", "");

            } else {
                errorMessageString = takeawayActivity.getString(R.string.takeaway_page, R.string.dialog_section, errorMessage);
            }
        }

        return errorMessageString;
    }

    /**
     * Method to get XML HashMap Resources.
     * 
     * @param c context
     * @param hashMapResId hashmap resource id
     * @return map, or null if the resource could not be read
     */
    public static Map<String, Integer> getHashMapResource(Context c, int hashMapResId) {
        // Stays null until a map start tag is seen; the linked attribute then picks LinkedHashMap
        // to keep entry order, or HashMap otherwise.
        Map<String, Integer> map = null;
        XmlResourceParser parser = c.getResources().getXml(hashMapResId);
        String key = null, value = null;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    Log.d("utils", "Start document");
                    break;

                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("map")) {
                        boolean isLinked = parser.getAttributeBooleanValue(null, "linked", false);
                        if (isLinked) {
                            map = new LinkedHashMap<String, Integer>();
                        } else {
                            map = new HashMap<String, Integer>();
                        }
                    } else if (parser.getName().equals("entry")) {
                        // An entry without a key attribute makes the whole read return null, not a
                        // partial map.
                        key = parser.getAttributeValue(null, "key");
                        if (null == key) {
                            parser.close();
                            return null;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("entry")) {
                        // The entry's text is a string resource name resolved to its id, e.g. key
                        // "a" with text "hello" maps to the id of R.string.hello; a name with no
                        // matching resource gives 0.
                        map.put(key, c.getResources().getIdentifier(value, "string", c.getPackageName()));
                        // Cleared so text between entries is not taken as the next entry's value,
                        // since TEXT is only kept while a key is set.
                        key = null;
                        value = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (key != null) {
                        value = parser.getText();
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including both early returns.
            parser.close();
        }
        return map;
    }

    public static boolean isImageUrlValid(String url) {
        if (url == null) {
            return false;
        }

        return url.startsWith("http://") || url.startsWith("https://");
    }
    
    public static void setBadgeCount(Context c, int count){
    	// Zero or a negative count removes the badge instead of showing a number.
    	if(count>0){
    		ShortcutBadger.applyCount(c, count);
    	} else {
    		ShortcutBadger.removeCount(c);
    	}
    }

    public static boolean isEmptyString(String t) {
        // trim drops all leading and trailing characters up to U+0020, so a string of only tabs,
        // newlines or spaces counts as empty.
        return t == null || t.trim().length() == 0 || t.replace(" ", "").length() == 0;
    }
}
