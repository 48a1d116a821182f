package com.telvinor.android.requests.result;

/**
 * Address found for a location. The texts stay null until set. A latitude and longitude of
 * exactly 0 count as not yet known. The update flag and the restaurant id come from the
 * request, so the handler knows what the lookup was for.
 */
public class GeoLocationRequestResult extends RequestResult {

    private String postcode;
    private String country;
    private String city;
    private String province;
    private double latitude;
    private double longitude;
    private boolean updateRequest;
    private String restaurantIDToProcess;

    public String getPostalcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }


    public void setProvince(String province) {
        this.province = province;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isUpdateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(boolean updateRequest) {
        this.updateRequest = updateRequest;
    }


    public void setRestaurantIDToProcess(String restaurantIDToProcess) {
        this.restaurantIDToProcess = restaurantIDToProcess;
    }
}
