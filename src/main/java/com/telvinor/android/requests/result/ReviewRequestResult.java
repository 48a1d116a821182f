/*
 * The restaurant field also stays null until setRestaurant runs; both values are stored and
 * returned by reference, without copying or checks.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.Rating;
import com.telvinor.android.data.Restaurant;

import java.util.ArrayList;

/**
 * Reviews of a restaurant; the list stays null until set.
 */
public class ReviewRequestResult extends RequestResult {

    private Restaurant restaurant;
    /**
     * Shared with the caller: changes to the list after setReviewList are seen through
     * getReviewList.
     */
    private ArrayList<Rating> reviewList;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public ArrayList<Rating> getReviewList() {
        return reviewList;
    }

    public void setReviewList(ArrayList<Rating> reviewList) {
        this.reviewList = reviewList;
    }
}
