/*
 * Holds the outcome of placing an order with online payment: a URL string, a voucher string and
 * two flags, all set independently by whoever fills the result.
 */
package com.telvinor.android.requests.result;

public class OrderWithOnlinePaymentRequestResult extends RequestResult {
    private String paymenyUrl = null;
    /**
     * Both flags start false, so an unset response reads as a non-external payment and an
     * unsuccessful recurring payment.
     */
    private boolean isExternalPayment = false;
    /**
     * Stays null unless a value is set.
     */
    private String voucherUnFreeze = null;
    private boolean recurringPaymentSuccessful = false;

    public String getPaymenyUrl() {
        return paymenyUrl;
    }

    public void setPaymenyUrl(String paymenyUrl) {
        this.paymenyUrl = paymenyUrl;
    }

    public boolean isExternalPayment() {
        return isExternalPayment;
    }

    public void setExternalPayment(boolean isExternalPayment) {
        this.isExternalPayment = isExternalPayment;
    }

    public String getVoucherUnFreeze() {
        return voucherUnFreeze;
    }

    public void setVoucherUnFreeze(String voucherUnFreeze) {
        this.voucherUnFreeze = voucherUnFreeze;
    }

    public boolean isRecurringPaymentSuccessful() {
        return recurringPaymentSuccessful;
    }

    public void setRecurringPaymentSuccessful(boolean recurringPaymentSuccessful) {
        this.recurringPaymentSuccessful = recurringPaymentSuccessful;
    }

}
