/*
 * Stand-in for versionchecklib (not served): what a version check needs, built with Builder and
 * handed to the service inside its start intent.
 */
package com.allenliu.versionchecklib.core;

import com.allenliu.versionchecklib.core.http.HttpParams;

import java.io.Serializable;

public class VersionParams implements Serializable {

    private String requestUrl;
    private HttpParams requestParams;
    private Class<?> customDownloadActivityClass = VersionDialogActivity.class;
    private Class<? extends AVersionService> service;
    /**
     * Nothing in these stubs reads the four flags below; they are only stored and returned. Silent
     * download, the download notification, the downloading dialog and forced redownload, which the
     * library acts on, so change nothing here.
     */
    private boolean silentDownload;
    private boolean showNotification;
    private boolean showDownloadingDialog;
    private boolean forceRedownload;

    public String getRequestUrl() {
        return requestUrl;
    }

    public HttpParams getRequestParams() {
        return requestParams;
    }

    public Class<?> getCustomDownloadActivityClass() {
        return customDownloadActivityClass;
    }

    public Class<? extends AVersionService> getService() {
        return service;
    }

    public boolean isSilentDownload() {
        return silentDownload;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isShowDownloadingDialog() {
        return showDownloadingDialog;
    }

    public boolean isForceRedownload() {
        return forceRedownload;
    }

    public static class Builder {
        private final VersionParams params = new VersionParams();

        public Builder setRequestUrl(String url) {
            params.requestUrl = url;
            return this;
        }

        public Builder setRequestParams(HttpParams requestParams) {
            params.requestParams = requestParams;
            return this;
        }

        public Builder setCustomDownloadActivityClass(Class<?> activityClass) {
            params.customDownloadActivityClass = activityClass;
            return this;
        }

        public Builder setService(Class<? extends AVersionService> service) {
            params.service = service;
            return this;
        }

        public Builder setSilentDownload(boolean silentDownload) {
            params.silentDownload = silentDownload;
            return this;
        }

        public Builder setShowNotification(boolean showNotification) {
            params.showNotification = showNotification;
            return this;
        }

        public Builder setShowDownloadingDialog(boolean showDownloadingDialog) {
            params.showDownloadingDialog = showDownloadingDialog;
            return this;
        }

        public Builder setForceRedownload(boolean forceRedownload) {
            params.forceRedownload = forceRedownload;
            return this;
        }

        public VersionParams build() {
            return params;
        }
    }
}
