package com.telvinor.android.requests.result;

import com.telvinor.android.data.Restaurant;

/**
 * Status of an online payment: order number, client id, payment reference and the
 * restaurant. Strings stay null and the reference 0 until set.
 */
public class OnlinePaymentStatusRequestResult extends RequestResult {

    private String orderNumber;
    private String clientId;
    private int paymentReference;
    private Restaurant restaurant;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }


    public void setPaymentReference(int paymentReference) {
        this.paymentReference = paymentReference;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }
}
