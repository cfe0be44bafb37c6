package com.nortalor.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The common answer of the app's server: whether the call succeeded, and its error when not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RespModel {
    private boolean success;
    private String errorCode;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
