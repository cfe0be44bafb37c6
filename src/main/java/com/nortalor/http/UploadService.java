/*
 * Declares Retrofit endpoints, meant to be turned into calls by something like HttpManager.getAPI.
 * Six multipart photo uploads differ only in path and all return ImageUploadResp. One POST reports
 * a location through query parameters.
 */
package com.nortalor.http;

import com.nortalor.entity.LocationUploadResp;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface UploadService {

    @Multipart
    @POST("safecheck/front/uploadAppPhoto")
    Call<ImageUploadResp> updateImage(@Part List<MultipartBody.Part> files);

    @Multipart
    @POST("meterread/mobile/uploadAppPhoto")
    Call<ImageUploadResp> updateImage2(@Part List<MultipartBody.Part> files);

    @Multipart
    @POST("workorder/mobile/uploadAppPhoto")
    Call<ImageUploadResp> updateImage3(@Part List<MultipartBody.Part> files);

    @Multipart
    @POST("patrolIssue/app/uploadPhoto")
    Call<ImageUploadResp> updateImage4(@Part List<MultipartBody.Part> files);

    @Multipart
    @POST("fileUpload/AppUploadPic")
    Call<ImageUploadResp> updateImage5(@Part List<MultipartBody.Part> files);

    /**
     * The leading "/" makes Retrofit resolve this against the host root, dropping any path in the
     * base URL, unlike the relative paths above.
     */
    @Multipart
    @POST("/flowmeter/mobile/upload")
    Call<ImageUploadResp> updateImage6(@Part List<MultipartBody.Part> files);

    /**
     * Sends no body; all four values go in the query string as text.
     */
    @POST("registration/recordLocation")
    Call<LocationUploadResp> uploadLocation(@Query("accountNo") String accountNo, @Query("accountType") String accountType,
                               @Query("xCoordinates") String xCoordinates, @Query("yCoordinates") String yCoordinates);
}
