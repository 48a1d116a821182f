/*
 * Holds the same seven values as OrderRequestParameter plus two primitives used for online
 * payment. It does not extend that class, so code that takes an OrderRequestParameter cannot be
 * given this type, and the reverse also holds. All accessors store or return their value with no
 * checks.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.UserInfo;

/**
 * This class represents the order with online payment request parameter. When payment
 * security is required the user's password is sent instead of the stored credentials.
 */
public class OrderWithOnlinePaymentRequestParameter implements RequestParameter {

    private Order order;
    private Country country;
    private String language;
    /**
     * Stored by reference. The payment-security flag below does not read or change this object.
     */
    private UserInfo userAccount;
    private String clientId;
    /**
     * Latitude and longitude are strings, so no number format is enforced.
     */
    private String latitude;
    private String longitude;
    /**
     * This is a primitive boolean, so it reads false until setPaymentSecurityRequired(true) is
     * called. It has no null or "unknown" state.
     */
    private boolean paymentSecurityRequired;
    /**
     * This is a primitive int, so it reads 0 until set. Any int is accepted, including negative
     * values.
     */
    private int recurringPaymentValue;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public boolean isPaymentSecurityRequired() {
        return paymentSecurityRequired;
    }

    public void setPaymentSecurityRequired(boolean paymentSecurityRequired) {
        this.paymentSecurityRequired = paymentSecurityRequired;
    }

    public int getRecurringPaymentValue() {
        return recurringPaymentValue;
    }

    public void setRecurringPaymentValue(int recurringPaymentValue) {
        this.recurringPaymentValue = recurringPaymentValue;
    }
}
