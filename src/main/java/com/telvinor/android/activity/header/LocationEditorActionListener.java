/*
 * Handles the done, next or enter action in the location field, doing nothing unless a current
 * country is set. Text matching the country's postcode pattern is searched as a postcode right
 * away, after the stored address and coordinates are cleared. Otherwise the suggestion adapter is
 * scanned for the first real address whose formatted address or postcode contains the text. That
 * match, or null, is stored in currentNominatim before the show restaurants button is clicked.
 */
package com.telvinor.android.activity.header;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.data.NominatimResult;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LocationEditorActionListener implements TextView.OnEditorActionListener {
    final TakeawayHeader header;

    LocationEditorActionListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL with an enter key event covers keyboards that send enter instead of an IME
        // action; event is null-checked because it is null for IME actions.
        if (header.dataset.getCurrentCountry() != null && (
                actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (actionId == EditorInfo.IME_NULL
                        && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            // Cleared first so an earlier suggestion is never reused; it stays null if nothing
            // below matches.
            header.currentNominatim = null;

            String enteredText = header.getLocationText();
            if (enteredText.length() > 0) {
                // Trimmed and upper-cased with Locale.ENGLISH, so " ab12 " is tested as "AB12"
                // whatever the device locale is.
                String searchText = enteredText.trim();
                searchText = searchText.toUpperCase(Locale.ENGLISH);

                // Does the entered text match with a postal code?
                Pattern pattern = Pattern.compile(header.dataset.getCurrentCountry().getPregMatch1());
                Matcher matcher = pattern.matcher(searchText);
                if (matcher.matches()) {
                    EventTrackerManager.trackRestaurantListPage(searchText);

                    // A postcode search carries no street, city, house number or coordinates, so
                    // earlier values are cleared and accuracy recomputed before searching.
                    header.dataset.setCurrentFormattedAddress(null);
                    header.dataset.setCurrentStreet(null);
                    header.dataset.setCurrentCity(null);
                    header.dataset.setSelectedLatitude(0.0);
                    header.dataset.setSelectedLongitude(0.0);
                    header.dataset.setCurrentHouseNumber(null);
                    header.setLocationAccuracy();

                    header.activity.searchForPostcode(searchText, false, "");
                    // Returning here skips the suggestion scan and the button click below.
                    return false;
                }
            }

            // Look for an address suggestion that contains the entered text
            for (int i = 0; i < header.nominatimAdapter.getCount(); i++) {
                NominatimResult nominatim = header.nominatimAdapter.getItem(i);
                if (nominatim != null) {
                    String formattedAddress;
                    // Null fields become empty strings so the contains checks below cannot throw.
                    if (nominatim.getFormattedAddress() != null) {
                        formattedAddress = nominatim.getFormattedAddress();
                    } else {
                        formattedAddress = "";
                    }
                    formattedAddress = formattedAddress.toLowerCase(Locale.ENGLISH);

                    String postalcode;
                    if (nominatim.getPostalcode() != null) {
                        postalcode = nominatim.getPostalcode();
                    } else {
                        postalcode = "";
                    }
                    postalcode = postalcode.toLowerCase(Locale.ENGLISH);

                    // The untrimmed entered text is lower-cased like both fields, so matching
                    // ignores case.
                    enteredText = enteredText.toLowerCase(Locale.ENGLISH);

                    // Geolocation and message entries are skipped, and the loop stops at the first
                    // match.
                    if (!nominatim.isGeoLocation()
                            && !nominatim.getType().equals("message")
                            && (formattedAddress.contains(enteredText) || postalcode.contains(enteredText))) {
                        header.currentNominatim = nominatim;
                        break;
                    }
                }
            }

            // Accuracy is recomputed after currentNominatim is settled, whether or not a match was
            // found.
            header.setLocationAccuracy();

            // Let the show restaurants button handle the search
            header.showRestaurantsButton.performClick();
        }
        // Return false to handle the key as before
        return false;
    }
}
