/*
 * Mutable holder for the inputs of a discount lookup: a country, an optional restaurant, three
 * alternative area selectors (a postcode, a DeliveryArea and a VietnamDeliveryArea), a language
 * and a coordinate pair. Each setter only stores its argument and each getter hands it back
 * unchanged, so the object has no behaviour of its own and is passed around as a RequestParameter.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.VietnamDeliveryArea;

/**
 * This class represents the discount request parameter. When a restaurant is set its id is
 * sent, otherwise the postcode, delivery area or vietnam delivery area picks the area.
 * All fields start null.
 */
public class DiscountRequestParameter implements RequestParameter {

    private Country country;
    /**
     * This is the caller's own Restaurant reference, not a copy, so changes made to that object
     * after setRestaurant are seen by anyone who later calls getRestaurant.
     */
    private Restaurant restaurant;
    private String postcode;
    /**
     * The three area selectors are stored independently. Nothing here stops a caller from setting
     * more than one, or clears one when another is set.
     */
    private DeliveryArea deliveryArea;
    private VietnamDeliveryArea vietnamDeliveryArea;
    private String language;
    /**
     * Both coordinates are kept as strings and never parsed or range-checked, so values such as
     * "52.1" and "abc" are both stored as given.
     */
    private String latitude;
    private String longitude;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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
}
