/*
 * Declares endpoints for the test call, password sign-in and QR code verification; the first two
 * send only a UUID header.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.SignInDataModel;
import com.ralvaza.kamapp.models.TestApiModel;
import com.ralvaza.kamapp.models.post_models.PostSignInModel;
import com.ralvaza.kamapp.models.post_models.QRCodePostModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface LoginRetroApiInterface {
    @GET("api/v2/test")
    Call<TestApiModel> testApi(@Header("UUID") String UUID);

    @POST("api/v2/user/signin")
    Call<SignInDataModel> signIn(@Body PostSignInModel postSignInModel, @Header("UUID") String UUID);

    /**
     * The leading slash makes this path absolute, so it resolves from the host root and drops any
     * path part of the base URL.
     */
    @POST("/api/v2/qrcode/use")
    Call<BaseModel> verifyQRCode(@Body QRCodePostModel qrCodePostModel, @HeaderMap Map<String, String> header);
}
