package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Restaurant;

/**
 * This class represents the banks request parameter. Only the restaurant id is sent;
 * the restaurant starts null.
 */
public class BanksRequestParameter implements RequestParameter {

    private Restaurant restaurant;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }
}
