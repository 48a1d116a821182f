package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.Country;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.UserInfo;

/**
 * This class represents the order details request parameter. A logged in user account is
 * sent with its credentials, otherwise the email and client id identify the customer.
 */
public class HistoryDetailsRequestParameter implements RequestParameter {

    private Country country;
    private UserInfo userAccount;
    private String clientId;
    private String email;
    private Order order;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
