/*
 * Mutable holder for a restaurant list query: a country, a language, three area selectors (a
 * postcode, a DeliveryArea and a VietnamDeliveryArea) and a coordinate pair. It has no user
 * account or client id. Setters store the argument and getters return it, so fields that are never
 * set stay null.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.VietnamDeliveryArea;

/**
 * This class represents the restaurant list request parameter. The delivery area (or the
 * vietnam delivery area) replaces the postcode when set. All fields start null.
 */
public class RestaurantListRequestParameter implements RequestParameter {

    private Country country;
    /**
     * The postcode, DeliveryArea and VietnamDeliveryArea are three separate fields. Setting one
     * never clears another, so a caller that switches area type must null out the old one itself.
     */
    private String postcode;
    private DeliveryArea deliveryArea;
    private VietnamDeliveryArea vietnamDeliveryArea;
    /**
     * Coordinates are kept as text, not numbers, so no range or format is checked.
     */
    private String latitude;
    private String longitude;
    private String language;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public DeliveryArea getDeliveryArea() {
        return deliveryArea;
    }

    public void setDeliveryArea(DeliveryArea deliveryArea) {
        this.deliveryArea = deliveryArea;
    }

    public VietnamDeliveryArea getVietnamDeliveryArea() {
        return vietnamDeliveryArea;
    }

    public void setVietnamDeliveryArea(VietnamDeliveryArea vietnamDeliveryArea) {
        this.vietnamDeliveryArea = vietnamDeliveryArea;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
