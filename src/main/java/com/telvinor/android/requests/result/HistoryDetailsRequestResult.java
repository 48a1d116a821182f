package com.telvinor.android.requests.result;

import com.telvinor.android.data.Order;

/**
 * The order whose details are filled in by the parser.
 */
public class HistoryDetailsRequestResult extends RequestResult {

    private Order order;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
