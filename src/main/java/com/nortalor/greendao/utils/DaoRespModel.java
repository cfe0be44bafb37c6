package com.nortalor.greendao.utils;

/**
 * The answer of a CacheDao call: whether it succeeded, its result, and the error's message when it
 * failed.
 */
public class DaoRespModel<T> {
    private boolean success;
    private T result;
    private String message;

    public DaoRespModel(boolean success, T result, String message) {
        this.success = success;
        this.result = result;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
