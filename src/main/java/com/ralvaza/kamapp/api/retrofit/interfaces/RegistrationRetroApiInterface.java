/*
 * Declares sign-up and contact endpoints: a demo account, SMS sending and code verification with a
 * secret header, finishing registration with or without a file, and syncing, fetching, updating
 * and deleting contacts.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.SignInDataModel;
import com.ralvaza.kamapp.models.SyncModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.post_models.SendCodePostModel;
import com.ralvaza.kamapp.models.post_models.SendSmsPostModel;
import com.ralvaza.kamapp.models.post_models.SyncPostModel;
import com.ralvaza.kamapp.models.post_models.UpdateContactPostModel;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface RegistrationRetroApiInterface {
    /**
     * Sends no headers, and because of the leading slash it resolves from the host root rather
     * than under the base URL's path.
     */
    @GET("/api/v2/user/signup/getDemoUser")
    Call<SignInDataModel> demoSignUp();

    @POST("api/v2/user/signup/sendSms")
    Call<BaseModel> sendSms(@Body SendSmsPostModel postSendSmsModel, @Header("secret") String regSecret);

    @POST("api/v2/user/signup/verify")
    Call<SignInDataModel> verifyCode(@Body SendCodePostModel postSendCodeModel, @Header("secret") String regSecret);

    /**
     * Overloaded with the next method on the same endpoint. Java picks this one when no
     * MultipartBody.Part is passed, so the form carries only the four text parts.
     */
    @Multipart
    @POST("api/v2/user/signup/finish")
    Call<UserDataModel> finishRegistration(@Part("name") String userName, @Part("description") String userDescription, @Part("password") String Password, @Part("secret") String userSecret, @HeaderMap Map<String, String> headers);

    @Multipart
    @POST("api/v2/user/signup/finish")
    Call<UserDataModel> finishRegistration(@Part MultipartBody.Part file, @Part("name") String userName, @Part("description") String userDescription, @Part("password") String Password, @Part("secret") String userSecret, @HeaderMap Map<String, String> headers);

    /**
     * Unlike sendSms and verifyCode, the sync and contact calls take a full header map rather than
     * a single secret header.
     */
    @POST("api/v2/user/sync")
    Call<SyncModel> syncContact(@Body SyncPostModel postSyncModel, @HeaderMap Map<String, String> headers);

    @GET("api/v2/user/getContacts")
    Call<SyncModel> getFavoriteFromServer(@HeaderMap Map<String, String> headers);

    @POST("api/v2/user/updateContacts")
    Call<BaseModel> updateContacts(@Body UpdateContactPostModel postUpdateContactModel, @HeaderMap Map<String, String> headers);

    /**
     * Deletion uses GET, with the contact id as an encoded path segment.
     */
    @GET("api/v2/user/deleteContact/{contactId}")
    Call<BaseModel> deleteContact(@Path("contactId") String contactId, @HeaderMap Map<String, String> headers);
}
