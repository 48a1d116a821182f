/*
 * Mutable holder for the country and user account of a user address list request, set and read
 * through plain accessors.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.UserInfo;

/**
 * This class represents the user addresses request parameter
 */
public class UserAddressListRequestParameter implements RequestParameter {

    /**
     * Both fields start as null and hold whatever references the setters receive.
     */
    private Country country;
    private UserInfo userAccount;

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
}
