/*
 * Holds a country, a restaurant and a numeric ordering mode for a server time query. The accessors
 * only store and return these values.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.Restaurant;

/**
 * This class represents the server time request parameter. The ordering mode is sent as a
 * number.
 */
public class ServerTimeRequestParameter implements RequestParameter {

    private Country country;
    /**
     * Kept by reference to the caller's Restaurant.
     */
    private Restaurant restaurant;
    /**
     * This is a primitive int, so it reads 0 until set. It has no range check, and any int is
     * stored.
     */
    private int orderingMode;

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

    public int getOrderingMode() {
        return orderingMode;
    }

    public void setOrderingMode(int orderingMode) {
        this.orderingMode = orderingMode;
    }
}
