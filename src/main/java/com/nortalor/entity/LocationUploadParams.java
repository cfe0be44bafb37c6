/*
 * A mutable, Serializable carrier for what one position upload needs: the server address, the
 * account, the coordinates and how many more attempts a failed post may make.
 * CommonAPI.uploadLocation reads it. Its retry step decrements retryCount on this same object, so
 * an instance's retries are used up by one upload.
 */
package com.nortalor.entity;

import java.io.Serializable;

/**
 * 位置上传参数：服务地址、定位间隔（秒）、账号、坐标和失败后的重试次数。
 */
public class LocationUploadParams implements Serializable {

    /** Seconds between fixes when the page gives none or less than 1. */
    public static final int DEFAULT_LOCATION_INTERVAL = 60;

    private String baseUrl;
    /**
     * Starts at DEFAULT_LOCATION_INTERVAL, so a caller that never sets it gets 60; the setter
     * itself accepts any value.
     */
    private int locationInterval = DEFAULT_LOCATION_INTERVAL;
    private String accountNo;
    private String accountType;
    /**
     * Coordinates are kept as strings and sent as given, with no parsing or range check here.
     */
    private String xCoordinates;
    private String yCoordinates;
    /**
     * Counts the attempts left after the first post; 0 means a failure is not sent again, and 2
     * allows up to three posts in all.
     */
    private int retryCount;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getLocationInterval() {
        return locationInterval;
    }

    public void setLocationInterval(int locationInterval) {
        this.locationInterval = locationInterval;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getxCoordinates() {
        return xCoordinates;
    }

    public void setxCoordinates(String xCoordinates) {
        this.xCoordinates = xCoordinates;
    }

    public String getyCoordinates() {
        return yCoordinates;
    }

    public void setyCoordinates(String yCoordinates) {
        this.yCoordinates = yCoordinates;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
