/*
 * Holds the outcome of a login request: the user account, a string of orders to import, an integer
 * social-login result and a flag for social login.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.UserInfo;

public class UserLoginRequestResult extends RequestResult {

    private UserInfo userAccount;

    private String ordersToImport;
    /**
     * An int field defaults to 0, so a result of 0 cannot be told apart from one that was never
     * set.
     */
    private int social_result;
    /**
     * Starts false and changes only through setIsSocialLogin.
     */
    private boolean isSocialLogin = false;

    public UserInfo getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(UserInfo userAccount) {
        this.userAccount = userAccount;
    }

    public String getOrdersToImport() {
        return ordersToImport;
    }

    public void setOrdersToImport(String ordersToImport) {
        this.ordersToImport = ordersToImport;
    }

    public int getSocialResult() {
        return social_result;
    }

    public void setSocialResult(int social_result) {
        this.social_result = social_result;
    }

    public boolean isSocialLogin() {
        return isSocialLogin;
    }

    public void setIsSocialLogin(boolean isSocialLogin) {
        this.isSocialLogin = isSocialLogin;
    }

}
