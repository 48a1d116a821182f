/*
 * Holds the three inputs of a password reset (email, country and language), each stored and
 * returned unchanged.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;

/**
 * This class represents the reset password request parameter. All fields start null.
 */
public class ResetPasswordRequestParameter implements RequestParameter {

    /**
     * The email is not trimmed or checked, so an empty or malformed address is kept exactly as
     * passed.
     */
    private String email;
    private Country country;
    private String language;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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
}
