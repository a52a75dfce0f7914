/*
 * Declares Retrofit endpoints for user-level actions: sign-out, status add, list, delete and
 * forward, avatar removal, user, blocked and muted lists, paged and keyword search, and muting,
 * pinning, blocking and deleting chats. Each method yields a Call that runs only when the caller
 * executes or enqueues it. All methods but signOut receive their headers as a map; signOut names
 * its two headers itself. Some methods share one path and are told apart only by their query or
 * body.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.MutedListModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.UserGroupRoomListDataModel;
import com.ralvaza.kamapp.models.UserListDataModel;
import com.ralvaza.kamapp.models.post_models.DeleteChatsPostModel;
import com.ralvaza.kamapp.models.post_models.MuteAndBlockUserPostModel;
import com.ralvaza.kamapp.models.post_models.MuteChatsPostModel;
import com.ralvaza.kamapp.models.post_models.PinChatsPostModel;
import com.ralvaza.kamapp.status.models.StatusData;
import com.ralvaza.kamapp.status.models.StatusDeletePost;
import com.ralvaza.kamapp.status.models.StatusForwardPost;
import com.ralvaza.kamapp.status.models.StatusForwardPostResponse;
import com.ralvaza.kamapp.status.models.StatusPost;
import com.ralvaza.kamapp.status.models.StatusPostResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UsersRetroApiInterface {
    /**
     * Takes the token and device id as separate arguments and sets them as the access-token and
     * UUID headers, so only these two headers come from this interface for sign-out.
     */
    @POST("api/v2/user/signout")
    Call<BaseModel> signOut(@Header("access-token") String accesToken, @Header("UUID") String uUID);

    @POST("api/v2/user/status/add")
    Call<StatusPostResponse> addStatus(@Body StatusPost statusPost, @HeaderMap Map<String, String> map);

    @GET("api/v2/user/status")
    Call<StatusData> getStatusList(@HeaderMap Map<String, String> map);

    @POST("api/v2/user/deleteavatar")
    Call<BaseModel> deleteUserAvatar(@HeaderMap Map<String, String> map);

    @POST("api/v2/user/status/delete")
    Call<BaseModel> deleteStatusList(@Body StatusDeletePost statusDeletePost, @HeaderMap Map<String, String> map);

    /**
     * getAllList and searchAllList share this path; the search variant adds a keyword query
     * parameter, which Retrofit leaves out of the URL when the keyword is null.
     */
    @GET("api/v2/search/all/{page}")
    Call<UserGroupRoomListDataModel> getAllList(@Path("page") int pageNo, @HeaderMap Map<String, String> map);

    @GET("api/v2/user/detail/{id}")
    Call<UserDataModel> getUserDetail(@Path("id") String id, @HeaderMap Map<String, String> map);

    /**
     * getUsersList and searchUsersList use different paths, so a keyword search is not just this
     * list plus a query.
     */
    @GET("api/v2/user/list/{page}")
    Call<UserListDataModel> getUsersList(@Path("page") int pageNo, @HeaderMap Map<String, String> map);

    @GET("api/v2/user/blocklist")
    Call<UserListDataModel> getBlockedList(@HeaderMap Map<String, String> map);

    @POST("api/v2/user/history/delete")
    Call<BaseModel> deleteChatsForMe(@Body DeleteChatsPostModel deleteChatsPostModel, @HeaderMap Map<String, String> map);

    @GET("api/v2/user/mutelist")
    Call<MutedListModel> getMutedList(@HeaderMap Map<String, String> map);


    /**
     * Unlike most posts here, forwarding returns its own response type rather than BaseModel.
     */
    @POST("api/v2/user/status/forward")
    Call<StatusForwardPostResponse> forwardStatus(@Body StatusForwardPost statusForwardPost, @HeaderMap Map<String, String> map);

    @GET("api/v2/search/all/{page}")
    Call<UserGroupRoomListDataModel> searchAllList(@Path("page") int pageNo,
                                                   @Query("keyword") String keyword,
                                                   @HeaderMap Map<String, String> map);

    @GET("api/v2/user/search/{page}")
    Call<UserListDataModel> searchUsersList(@Path("page") int pageNo,
                                            @Query("keyword") String keyword,
                                            @HeaderMap Map<String, String> map);

    /**
     * muteChats and muteUser both post to api/v2/user/mute and differ only in the body model they
     * serialize.
     */
    @POST("api/v2/user/mute")
    Call<BaseModel> muteChats(@Body MuteChatsPostModel muteChatsPostModel, @HeaderMap Map<String, String> map);

    @POST("api/v2/user/pin")
    Call<BaseModel> pinChats(@Body PinChatsPostModel pinChatsPostModel, @HeaderMap Map<String, String> map);

    @POST("api/v2/user/mute")
    Call<BaseModel> muteUser(@Body MuteAndBlockUserPostModel muteAndBlockUserPostModel, @HeaderMap Map<String, String> map);

    /**
     * Reuses the same body model as muteUser, only with the block path.
     */
    @POST("api/v2/user/block")
    Call<BaseModel> blockUser(@Body MuteAndBlockUserPostModel muteAndBlockUserPostModel, @HeaderMap Map<String, String> map);

}
