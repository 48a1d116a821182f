/*
 * Each field is stored by its setter and returned unchanged by its getter, with no copying or
 * checks. The two lists are therefore shared by reference: a list changed after setRestaurantList
 * or setDeliveryAreaList shows the change through the getter, and a setter called twice keeps only
 * its last value. Nothing ties the fields to each other, so any one may be set while the rest stay
 * null.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.Restaurant;

import java.util.ArrayList;

/**
 * Restaurants and delivery areas for a location, with the address the server matched and
 * the server time. Everything stays null until set.
 */
public class RestaurantListRequestResult extends RequestResult {

    /**
     * Null, not empty, when setRestaurantList never ran, so readers must test for null before
     * iterating.
     */
    private ArrayList<Restaurant> restaurantList;
    private ArrayList<DeliveryArea> deliveryAreaList;
    /**
     * Street, city and postcode are independent strings; one can be present while another is still
     * null.
     */
    private String street;
    private String city;
    private String postcode;
    private String vietnamCityId;
    private String vietnamCityName;
    private String vietnamDistrictId;
    private String vietnamDistrictName;
    /**
     * Server time and weekday stay as the text the response gave; no parsing or format check
     * happens here.
     */
    private String serverTime;
    private String weekday;

    public ArrayList<Restaurant> getRestaurantList() {
        return restaurantList;
    }

    public void setRestaurantList(ArrayList<Restaurant> restaurantList) {
        this.restaurantList = restaurantList;
    }

    public ArrayList<DeliveryArea> getDeliveryAreaList() {
        return deliveryAreaList;
    }

    public void setDeliveryAreaList(ArrayList<DeliveryArea> deliveryAreaList) {
        this.deliveryAreaList = deliveryAreaList;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }


    public void setVietnamCityId(String vietnamCityId) {
        this.vietnamCityId = vietnamCityId;
    }


    public void setVietnamCityName(String vietnamCityName) {
        this.vietnamCityName = vietnamCityName;
    }


    public void setVietnamDistrictId(String vietnamDistrictId) {
        this.vietnamDistrictId = vietnamDistrictId;
    }


    public void setVietnamDistrictName(String vietnamDistrictName) {
        this.vietnamDistrictName = vietnamDistrictName;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }
}
