/*
 * The order list is stored and returned by reference, so the caller and this holder see the same
 * list.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.Order;

import java.util.ArrayList;

/**
 * Orders of the user's history; null until set.
 */
public class UserOrderHistoryRequestResult extends RequestResult {

    private ArrayList<Order> orderList;

    public ArrayList<Order> getOrderList() {
        return orderList;
    }

    public void setOrderList(ArrayList<Order> orderList) {
        this.orderList = orderList;
    }
}
