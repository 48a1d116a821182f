/*
 * Reacts to a selection in the city spinner. When cities are loaded and a geolocation is known,
 * entry 0 stands for the current location: it either requests a fresh location or searches by the
 * stored one, as a district search in Vietnam or a postcode search elsewhere. Any other position
 * is shifted down by one and matched against the dataset's city list to set selectedVietnamCity.
 * The district spinner is then reset to its prompt, and the city spinner's accessibility
 * description is rebuilt from its selected value.
 */
package com.telvinor.android.activity.header;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.telvinor.android.R;
import com.telvinor.android.data.VietnamDeliveryArea;

class VietnamCityItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
    final TakeawayHeader header;

    VietnamCityItemSelectedListener(TakeawayHeader header) {
        this.header = header;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The label is read with the unshifted position, so it always belongs to the spinner entry
        // actually picked.
        String selectedValues = (String) ((Pair) header.vietnamCityAdapter.getItem(pos)).second;

        int count = header.vietnamCityAdapter.getCount();
        if (header.isVietamCityLoaded && header.vietnamGeoLocation != null) {
            // The first entry stands for the current geolocation
            if (pos == 0) {
                if (!header.activity.isFinishing()) {
                    // Coordinates of exactly 0.0, 0.0 count as no location yet, so any pending
                    // request is cancelled and a new one started.
                    if (header.vietnamGeoLocation.getLatitude() == 0.0
                            && header.vietnamGeoLocation.getLongitude() == 0.0) {
                        header.activity.cancelLocationRequest(null);
                        header.activity.getGeoLocation(false, true);
                    } else {
                        // The app's country is switched to the location's country when they
                        // differ, before coordinates are stored and the search starts.
                        if (!header.dataset.getCurrentCountry().getCountryLocal()
                                .equals(header.vietnamGeoLocation.getCountry())) {
                            header.activity.setCountry(header.vietnamGeoLocation.getCountry());
                        }

                        header.dataset.setSelectedLatitude(header.vietnamGeoLocation.getLatitude());
                        header.dataset.setSelectedLongitude(header.vietnamGeoLocation.getLongitude());

                        // Inside Vietnam the location's city and postal code are wrapped as city
                        // and district areas for a district search; elsewhere the city is stored
                        // and the postal code searched.
                        if (header.vietnamGeoLocation.getCountry().equals("VN")) {
                            header.selectedVietnamCity = new VietnamDeliveryArea(
                                    header.vietnamGeoLocation.getCity(),
                                    header.vietnamGeoLocation.getCity(),
                                    0,
                                    "5"
                            );
                            header.selectedVietnamDistrict = new VietnamDeliveryArea(
                                    header.vietnamGeoLocation.getPostalcode(),
                                    header.vietnamGeoLocation.getPostalcode(),
                                    1,
                                    "22"
                            );
                            header.activity.searchForVietnamDistrict(header.selectedVietnamCity, header.selectedVietnamDistrict, true, "");
                        } else {
                            header.dataset.setCurrentCity(header.vietnamGeoLocation.getCity());
                            header.activity.searchForPostcode(header.vietnamGeoLocation.getPostalcode(), true, "");
                        }
                    }
                }
                // Returning here skips the city matching and district reset below.
                return;
            }

            // Drops the geolocation entry from both index and count so pos lines up with the
            // dataset's city list; spinner position 3 of 6 becomes city index 2 of 5.
            pos--;
            count--;
        }

        // Set the selected city based on the new spinner position
        if (count > pos && header.dataset.getVietnamCities() != null && header.dataset.getVietnamCities().size() > pos) {
            if (selectedValues != null && selectedValues.equals(header.dataset.getVietnamCities().get(pos).getNodeName())) {
                header.selectedVietnamCity = header.dataset.getVietnamCities().get(pos);
            } else {
                header.selectedVietnamCity = null;
            }

            header.isVietamCityLoaded = true;
        } else {
            // An out-of-range position marks cities as not loaded, which also turns off the
            // geolocation shift on the next selection.
            header.isVietamCityLoaded = false;
            header.selectedVietnamCity = null;
        }

        // Runs only when the district adapter holds more than one entry; it is then refilled with
        // just the prompt.
        if (header.vietnamDistrictAdapter != null && header.vietnamDistrictAdapter.getCount() > 1) {
            // Reset the district spinner because the city was changed
            header.selectedVietnamDistrict = null;

            header.vietnamDistrictAdapter.clear();
            header.vietnamDistrictAdapter.add(header.activity.getString(R.string.takeaway_page,
                    R.string.header_section,
                    R.string.header_select_vietnam_district));
        }

        String selecteValue;
        // Items may be Pair entries, whose second value is the label, or other objects, whose
        // toString is used; no selection gives an empty value.
        if (header.vietnamCitySpinner.getSelectedItem() == null) {
            selecteValue = "";
        } else if (header.vietnamCitySpinner.getSelectedItem() instanceof Pair) {
            //noinspection unchecked
            selecteValue = (String) ((Pair) header.vietnamCitySpinner.getSelectedItem()).second;
        } else {
            selecteValue = header.vietnamCitySpinner.getSelectedItem().toString();
        }
        // The description reads as button text, selected city, then hint, in the form "button,
        // city. hint".
        header.vietnamCitySpinner.setContentDescription(header.activity.getString(R.string.accessibility_page,
                R.string.accessibility_header_section,
                R.string.accessibility_header_city_button) + ", " + selecteValue + ". " + header.activity.getString(R.string.accessibility_page,
                R.string.accessibility_header_section,
                R.string.accessibility_header_city_hint));
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
