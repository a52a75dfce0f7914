/*
 * Declares the file endpoints: single and multiple uploads, a download from any URL, and multipart
 * requests that create or update a room or update the user along with a file. Each endpoint takes
 * its headers as a map.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.RoomDataModel;
import com.ralvaza.kamapp.models.UploadFileResult;
import com.ralvaza.kamapp.models.UploadMultipleFilesResult;
import com.ralvaza.kamapp.models.UserDataModel;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileRetrofitInterface {

    @Multipart
    @POST("api/v2/file/upload")
    @Streaming
    Call<UploadFileResult> uploadFile(@Part MultipartBody.Part file,
                                      @HeaderMap Map<String, String> header);

    @Multipart
    @POST("api/v2/file/upload/multi")
    @Streaming
    Call<UploadMultipleFilesResult> uploadMultipleFiles(@Part List<MultipartBody.Part> files,
                                                        @HeaderMap Map<String, String> header);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String link,
                                    @Header("Referer") String referer,
                                    @HeaderMap Map<String, String> header);

    /**
     * Plain String parts go through the scalars converter, so name, useOld and users are sent as
     * text, and users carries a JSON string built by the caller.
     */
    @Multipart
    @POST("api/v2/room/new")
    Call<RoomDataModel> roomImageUpload(@Part MultipartBody.Part file, @Part("name") String roomName, @Part("useOld") String useOldImage, @Part("users") String usersJsonString, @HeaderMap Map<String, String> header);

    @Multipart
    @POST("api/v2/room/update")
    Call<RoomDataModel> updateRoomApi(@Part MultipartBody.Part file, @Part("name") String roomName, @Part("description") String roomDescription, @Part("roomId") String roomId, @HeaderMap Map<String, String> header);

    /**
     * Same endpoint as ProfileRetroApiInterface.updateProfile, with an extra file part.
     */
    @Multipart
    @POST("api/v2/user/update")
    Call<UserDataModel> updateUserApi(@Part MultipartBody.Part file, @Part("name") String userName, @Part("description") String userDescription, @HeaderMap Map<String, String> header);

}
