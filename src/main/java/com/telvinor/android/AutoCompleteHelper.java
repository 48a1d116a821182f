package com.telvinor.android;

import android.location.Address;
import android.location.Geocoder;

import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.AutoCompleteSetting;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.NominatimResult;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base class for the autocompletion of customer addresses
 */
public abstract class AutoCompleteHelper {

    /**
     * The activity used as geocoder context
     */
    protected TakeawayActivity activity;

    /**
     * The dataset providing the current language
     */
    protected Dataset dataset;

    /**
     * The autocomplete settings
     */
    private AutoCompleteSetting setting;

    /**
     * Destroys this instance and cleans up attributes
     */
    public void destroy() {
        // Drops the activity and dataset references but keeps the setting. getGeocoderAddresses
        // uses both references, so it must not be called after this.
        this.activity = null;
        this.dataset = null;
    }

    /**
     * @return the setting
     */
    public AutoCompleteSetting getSetting() {
        return setting;
    }

    /**
     * @param setting the setting to set
     */
    public void setSetting(AutoCompleteSetting setting) {
        this.setting = setting;
    }

    /**
     * Looks up possible addresses with Android's Geocoder
     *
     * @param address The search address string
     * @return a list of geocoder results
     */
    public List<Address> getGeocoderAddresses(String address) {
        // get geocoder
        Geocoder geocoder = new Geocoder(this.activity, new Locale(this.dataset.getCurrentLanguage().getLanguageCode()));
        List<Address> possibleAddresses = null;

        // get 10 possible addresses
        try {
            // Asks for at most 10 results. On IOException the stack trace is printed and null is
            // returned, so callers must handle null as well as an empty list.
            possibleAddresses = geocoder.getFromLocationName(address, 10);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return possibleAddresses;
    }

    /**
     * True if any result has no postal code. A null or empty list gives false.
     */
    public boolean hasIncompleteAddress(List<Address> possibleAddresses) {

        // check for incomplete addresses
        if (possibleAddresses != null) {
            for (Address possibleAddress : possibleAddresses) {
                // an address without postal code is incomplete
                if (possibleAddress.getPostalCode() == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get place suggestions from the source
     *
     * @param address The search address string
     */
    public abstract void placeRequest(final String address);


    /**
     * Get place detail of a nominatim result
     *
     * @param autocompleteResult The search result
     */
    public abstract void placeDetailRequest(NominatimResult autocompleteResult);


    public abstract void singlePlaceRequest(String address);

}
