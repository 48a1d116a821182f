package com.telvinor.android.requests.result;

import java.util.ArrayList;

/**
 * Payment methods with a stored recurring payment, and the special payment list. Both
 * stay null until set.
 */
public class RecurringPaymentRequestResult extends RequestResult {

    private ArrayList<String> paymentMethodList;
    private ArrayList<String> specialPaymentList;

    public ArrayList<String> getPaymentMethodList() {
        return paymentMethodList;
    }

    public void setPaymentMethodList(ArrayList<String> paymentMethodList) {
        this.paymentMethodList = paymentMethodList;
    }

    public ArrayList<String> getSpecialPaymentList() {
        return specialPaymentList;
    }

    public void setSpecialPaymentList(ArrayList<String> specialPaymentList) {
        this.specialPaymentList = specialPaymentList;
    }
}
