/*
 * Carries the parsed configuration: a list of Country and a list of Kitchen, both handed out as
 * the same ArrayList objects that were set.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.Kitchen;

import java.util.ArrayList;

/**
 * Countries and cuisines of the configuration response; both stay null until set.
 */
public class ConfigRequestResult extends RequestResult {

    /**
     * The getters return the live lists, not copies, so adding to a returned list changes this
     * result. Both lists are null until set, so check for null before iterating.
     */
    private ArrayList<Country> countryList;
    private ArrayList<Kitchen> cuisineList;

    public ArrayList<Country> getCountryList() {
        return countryList;
    }

    public void setCountryList(ArrayList<Country> countryList) {
        this.countryList = countryList;
    }

    public ArrayList<Kitchen> getCuisineList() {
        return cuisineList;
    }

    public void setCuisineList(ArrayList<Kitchen> cuisineList) {
        this.cuisineList = cuisineList;
    }
}
