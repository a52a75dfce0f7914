/*
 * Declares profile endpoints for updating the name and description, the password, the push token
 * and the privacy settings.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.post_models.JustPushTokenModel;
import com.ralvaza.kamapp.models.post_models.PostChangePasswordModel;
import com.ralvaza.kamapp.models.post_models.PrivacySettingsModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ProfileRetroApiInterface {
    /**
     * Multipart with only text parts: the same endpoint as FileRetrofitInterface.updateUserApi,
     * but without a file part.
     */
    @Multipart
    @POST("api/v2/user/update")
    Call<UserDataModel> updateProfile(@Part("name") String userName, @Part("description") String userDescription, @HeaderMap Map<String, String> headers);

    @POST("api/v2/user/updatepassword")
    Call<BaseModel> updatePassword(@Body PostChangePasswordModel postChangePasswordModel, @HeaderMap Map<String, String> headers);

    @POST("api/v2/user/savepushtoken")
    Call<BaseModel> savePushToken(@Body JustPushTokenModel postJustPushTokenModel, @HeaderMap Map<String, String> headers);

    /**
     * The leading slash makes this path absolute from the host root, unlike the relative paths
     * above.
     */
    @POST("/api/v2/user/privacy")
    Call<BaseModel> updatePrivacySettings(@Body PrivacySettingsModel postPrivacySettingsModel, @HeaderMap Map<String, String> headers);
}
