package com.telvinor.android.requests.result;

/**
 * Order number and client id of a placed order; both null until set.
 */
public class OrderRequestResult extends RequestResult {

    private String orderNumber;
    private String clientId;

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
}
