/*
 * Posts a position to the server named in the parameters, through a Retrofit service obtained from
 * HttpManager. The post runs asynchronously, and its callback decides the outcome. A non-2xx
 * answer or a transport failure goes to retry. retry logs the reason and, while retryCount is
 * above zero, decrements it on the same params and calls uploadLocation again.
 */
package com.nortalor.http;

import android.util.Log;

import com.nortalor.entity.LocationUploadParams;
import com.nortalor.entity.LocationUploadResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calls of the app's server through HttpManager.
 */
public class CommonAPI {

    private static final String TAG = "CommonAPI";
    private static final CommonAPI INSTANCE = new CommonAPI();

    public static CommonAPI shared() {
        return INSTANCE;
    }

    /**
     * Posts one position asynchronously; a failed call is sent again while retryCount allows.
     */
    public void uploadLocation(final LocationUploadParams params) {
        Call<LocationUploadResp> call = HttpManager.shared(params.getBaseUrl()).getAPI(UploadService.class)
                .uploadLocation(params.getAccountNo(), params.getAccountType(), params.getxCoordinates(), params.getyCoordinates());
        call.enqueue(new Callback<LocationUploadResp>() {
            @Override
            public void onResponse(Call<LocationUploadResp> call, Response<LocationUploadResp> response) {
                // isSuccessful is true for HTTP codes 200 to 299; the response body is not read.
                if (response.isSuccessful()) {
                    Log.d(TAG, "location uploaded");
                } else {
                    retry(params, "HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<LocationUploadResp> call, Throwable t) {
                retry(params, t.getMessage());
            }
        });
    }

    private void retry(LocationUploadParams params, String reason) {
        Log.e(TAG, "location upload failed: " + reason);
        // With retryCount 2 there are at most three posts; after the last failure the count is 0
        // and nothing more is sent.
        if (params.getRetryCount() > 0) {
            params.setRetryCount(params.getRetryCount() - 1);
            uploadLocation(params);
        }
    }
}
