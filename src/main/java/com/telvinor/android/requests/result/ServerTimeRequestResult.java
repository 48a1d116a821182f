/*
 * Three independent strings, each written by its setter and returned unchanged by its getter; no
 * parsing or validation happens here, so the time, weekday and open status keep whatever format
 * the response gave.
 */
package com.telvinor.android.requests.result;

/**
 * Server time, weekday and the restaurant's open status; all null until set.
 */
public class ServerTimeRequestResult extends RequestResult {

    private String serverTime;
    private String weekday;
    /**
     * Open status is kept as text, not as a boolean.
     */
    private String restaurantOpenStatus;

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

    public String getRestaurantOpenStatus() {
        return restaurantOpenStatus;
    }

    public void setRestaurantOpenStatus(String restaurantOpenStatus) {
        this.restaurantOpenStatus = restaurantOpenStatus;
    }
}
