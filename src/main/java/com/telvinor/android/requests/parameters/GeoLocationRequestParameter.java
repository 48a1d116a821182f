package com.telvinor.android.requests.parameters;

/**
 * This class represents the geo location request parameter. The coordinates are kept as
 * strings, as they are sent; the restaurant id is handed to the result, not sent.
 */
public class GeoLocationRequestParameter implements RequestParameter {

    private String latitude;
    private String longitude;
    private String countryCode;
    private String restaurantId;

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

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(String restaurantId) {
        this.restaurantId = restaurantId;
    }
}
