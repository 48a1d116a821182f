/*
 * Mutable holder for the inputs of an online payment status request: a unique payment id, user
 * info, a save reference, an Android Pay token and a payment method held in two separate string
 * fields. Each field has a plain getter and setter that store and return the reference unchanged,
 * with no validation, so unset fields read as null.
 */
package com.telvinor.android.requests.parameters;

import com.telvinor.android.data.UserInfo;

public class OnlinePaymentStatusRequestParameter implements RequestParameter {

    private String uniquePaymentId;
    private UserInfo userInfo;
    private String saveReference;
    private String androidPayToken;
    private String paymentMethod;
    /**
     * Kept apart from paymentMethod; setting either field leaves the other unchanged.
     */
    private String paymentMethodString;

    public String getPaymentMethodString() {
        return paymentMethodString;
    }

    public void setPaymentMethodString(String paymentMethodString) {
        this.paymentMethodString = paymentMethodString;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getUniquePaymentId() {
        return uniquePaymentId;
    }

    public void setUniquePaymentId(String uniquePaymentId) {
        this.uniquePaymentId = uniquePaymentId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getSaveReference() {
        return saveReference;
    }

    public void setSaveReference(String saveReference) {
        this.saveReference = saveReference;
    }

    public String getAndroidPayToken() {
        return androidPayToken;
    }

    public void setAndroidPayToken(String androidPayToken) {
        this.androidPayToken = androidPayToken;
    }

}
