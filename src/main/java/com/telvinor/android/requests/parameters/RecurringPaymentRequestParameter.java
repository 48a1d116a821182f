/*
 * Mutable holder for a recurring payment request: an action string, a numeric payment method, a
 * country, a language, and the user account or client id. Accessors only store and return values.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.UserInfo;

/**
 * This class represents the recurring payment request parameter. The client id is sent only
 * when no user is logged in.
 */
public class RecurringPaymentRequestParameter implements RequestParameter {

    /**
     * The action is free text, null until set, and never compared against any allowed set here.
     */
    private String action;
    /**
     * The payment method is a primitive int that defaults to 0. It has no range check, so any int
     * is stored.
     */
    private int paymentMethod;
    private Country country;
    private String language;
    /**
     * The user account and the client id are independent, so setting one leaves the other as it
     * was.
     */
    private UserInfo userAccount;
    private String clientId;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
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
}
