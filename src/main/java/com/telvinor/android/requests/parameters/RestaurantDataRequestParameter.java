/*
 * Mutable holder for a restaurant data request. It has the same eight fields, in the same order,
 * as MenucardRequestParameter: a restaurant, a postcode, a DeliveryArea, a VietnamDeliveryArea, a
 * coordinate pair, a UserInfo and a client id. The two classes are unrelated types, so a value set
 * on one is not shared with the other.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.data.VietnamDeliveryArea;

/**
 * This class represents the restaurant data (checkout) request parameter. The client id is
 * sent only when no user is logged in. All fields start null.
 */
public class RestaurantDataRequestParameter implements RequestParameter {

    /**
     * Shared by reference with the caller. Changes to the Restaurant after setRestaurant show
     * through here.
     */
    private Restaurant restaurant;
    private String postcode;
    /**
     * Each area selector is stored independently, and setting one does not reset the others.
     */
    private DeliveryArea deliveryArea;
    private VietnamDeliveryArea vietnamDeliveryArea;
    /**
     * Coordinates stay strings with no parsing or bounds check.
     */
    private String latitude;
    private String longitude;
    /**
     * Setting the user account does not clear the client id, so both may be non-null together.
     */
    private UserInfo userAccount;
    private String clientId;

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

    public UserInfo getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(UserInfo userAccount) {
        this.userAccount = userAccount;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
