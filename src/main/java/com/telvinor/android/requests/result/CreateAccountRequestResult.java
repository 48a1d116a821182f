package com.telvinor.android.requests.result;

import com.telvinor.android.data.UserInfo;

/**
 * The account created by the server; null until set.
 */
public class CreateAccountRequestResult extends RequestResult {

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
