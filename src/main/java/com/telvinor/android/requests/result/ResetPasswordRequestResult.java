package com.telvinor.android.requests.result;

/**
 * Status text of the reset password response; null until set.
 */
public class ResetPasswordRequestResult extends RequestResult {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
