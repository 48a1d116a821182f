package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;

/**
 * This class represents the create account request parameter, also used for the loyalty
 * points request. All fields start null and are not validated here.
 */
public class CreateAccountRequestParameter implements RequestParameter {

    private Country country;
    private String emailAddress;
    private String password;
    private String name;
    private String languageCode;

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
