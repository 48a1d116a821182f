/*
 * Holds a map from a String key to a list of Discount, returned as the same HashMap that was set.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.Discount;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discounts keyed by restaurant id; null until set.
 */
public class DiscountRequestResult extends RequestResult {

    /**
     * Looking up a key that is absent returns null rather than an empty list. The field itself is
     * also null until set.
     */
    private HashMap<String, ArrayList<Discount>> discountsPerRestaurant;

    public HashMap<String, ArrayList<Discount>> getDiscountsPerRestaurant() {
        return discountsPerRestaurant;
    }

    public void setDiscountsPerRestaurant(HashMap<String, ArrayList<Discount>> discountsPerRestaurant) {
        this.discountsPerRestaurant = discountsPerRestaurant;
    }
}
