package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Restaurant;

/**
 * This class represents the review request parameter: the restaurant and the page of
 * reviews to fetch.
 */
public class ReviewRequestParameter implements RequestParameter {

    private Restaurant restaurant;
    private int page;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
