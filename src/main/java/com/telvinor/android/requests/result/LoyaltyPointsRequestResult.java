/*
 * Holds the string values of a loyalty-points response; each field is null until its setter is
 * called, and setters overwrite without checks.
 */
package com.telvinor.android.requests.result;

public class LoyaltyPointsRequestResult extends RequestResult {

    private String loyaltyPoints;
    private String URL;
    /**
     * Kept as text, not a boolean, so callers must interpret the string themselves.
     */
    private String externalBrowser;
    private String unavailable;

    public String getLoyaltyPoints() {
        return (loyaltyPoints);
    }

    public String getURL() {
        return (URL);
    }

    public String getExternalBrowser() {
        return externalBrowser;
    }

    public void setLoyaltyPoints(String loyaltyPoints) {
        this.loyaltyPoints = loyaltyPoints;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public void setExternalBrowser(String externalBrowser) {
        this.externalBrowser = externalBrowser;
    }

    public String getUnavailable() {
        return unavailable;
    }

    public void setUnavailable(String unavailable) {
        this.unavailable = unavailable;
    }

}
