package com.telvinor.android.requests.result;

/**
 * Error of a request: the server's error id and text, and for errors tied to opening hours
 * the start and end times. Codes "-2" (connection or parse failure) and "-3" (SSL failure) are
 * set by the app itself. All fields stay null until set.
 */
public class RequestError {

    private String errorCode;
    private String errorMessage;
    private String errorStart;
    private String errorEnd;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorStart() {
        return errorStart;
    }

    public void setErrorStart(String errorStart) {
        this.errorStart = errorStart;
    }

    public String getErrorEnd() {
        return errorEnd;
    }

    public void setErrorEnd(String errorEnd) {
        this.errorEnd = errorEnd;
    }
}
