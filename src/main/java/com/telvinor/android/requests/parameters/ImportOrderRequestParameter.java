/*
 * Mutable holder for the inputs of an import order request: a country, a user account and a client
 * id, each read and written through a plain getter and setter with no checks.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.UserInfo;

/**
 * This class represents the import order request parameter
 */
public class ImportOrderRequestParameter implements RequestParameter {

    /**
     * Setters store the given references as they are, so unset fields read as null and getters
     * return the same objects.
     */
    private Country country;
    private UserInfo userAccount;
    private String clientId;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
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
