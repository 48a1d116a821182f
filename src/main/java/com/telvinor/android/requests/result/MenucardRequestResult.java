package com.telvinor.android.requests.result;

import com.telvinor.android.data.Restaurant;

/**
 * Restaurant with its menu, plus the server time and weekday. clearEmail is false unless
 * the server asks for the stored email to be cleared.
 */
public class MenucardRequestResult extends RequestResult {

    private Restaurant restaurant;
    private String serverTime;
    private String weekday;
    private boolean clearEmail;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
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

    public boolean isClearEmail() {
        return clearEmail;
    }

    public void setClearEmail(boolean clearEmail) {
        this.clearEmail = clearEmail;
    }
}
