/*
 * Mutable holder for the inputs of a delivery area request: a country, a language and a delivery
 * area object, each set and read through a plain getter and setter with no validation.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.VietnamDeliveryArea;

/**
 * This class represents the vietnam deliveryArea request parameter
 */
public class VietnamDeliveryAreaRequestParameter implements RequestParameter {

    private Country country;
    /**
     * Held as a plain string, separate from the country object, so the two can be set to values
     * that differ; all fields stay null until set.
     */
    private String language;
    private VietnamDeliveryArea vietnamDeliveryArea;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public VietnamDeliveryArea getVietnamDeliveryArea() {
        return vietnamDeliveryArea;
    }

    public void setVietnamDeliveryArea(VietnamDeliveryArea vietnamDeliveryArea) {
        this.vietnamDeliveryArea = vietnamDeliveryArea;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
