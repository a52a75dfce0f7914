/*
 * Declares Retrofit endpoints for a user's chat history and rooms: paging and diffing history,
 * searching rooms, reading room details and members, creating, editing and leaving rooms, adding
 * or removing members and marking chats read. Each method returns a Call that does nothing until
 * the caller executes or enqueues it. Every method takes a header map, whose entries Retrofit
 * sends as request headers. Paged endpoints put the page number into the URL path rather than a
 * query.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsDataModel;
import com.ralvaza.kamapp.models.GroupMembersModel;
import com.ralvaza.kamapp.models.RoomDataModel;
import com.ralvaza.kamapp.models.RoomListDataModel;
import com.ralvaza.kamapp.models.post_models.AddUserToRoomModel;
import com.ralvaza.kamapp.models.post_models.MarkChatReadModel;
import com.ralvaza.kamapp.models.post_models.RoomIdModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RoomRetroApiInterface {

    @GET("api/v2/user/history/{page}")
    Call<ChatsDataModel> getUserHistory(@Path("page") int page, @HeaderMap Map<String, String> map);

    @GET("api/v2/room/search/{page}")
    Call<RoomListDataModel> getUserRooms(@Path("page") int page, @Query("keyword") String keyword, @HeaderMap Map<String, String> map);

    /**
     * Asks only for history after lastUpdate, which Retrofit writes into the path as a decimal
     * number rather than a query parameter.
     */
    @GET("api/v2/user/history/diff/{lastUpdate}")
    Call<ChatsDataModel> updateUserHistory(@Path("lastUpdate") long lastUpdate, @HeaderMap Map<String, String> map);

    /**
     * Page is a String here, unlike the int pages elsewhere, so the caller formats it; Retrofit
     * URL-encodes it into the path.
     */
    @GET("api/v2/room/users/{roomId}/{page}")
    Call<GroupMembersModel> getRoomMembers(@Path("roomId") String roomId, @Path("page") String page, @HeaderMap  Map<String, String> map);

    @GET("api/v2/room/detail/{id}")
    Call<RoomDataModel> getRoomDetails(@Path("id") String id, @HeaderMap Map<String, String> map);

    /**
     * Same path and parameters as getRoomMembers; the two differ only by method name.
     */
    @GET("api/v2/room/users/{roomId}/{page}")
    Call<GroupMembersModel> getAllRoomMembers(@Path("roomId") String roomId, @Path("page") String page, @HeaderMap  Map<String, String> map);

    /**
     * Sent as multipart form data, so name, the useOld flag and the users string each become a
     * separate part instead of one JSON body.
     */
    @Multipart
    @POST("api/v2/room/new")
    Call<RoomDataModel> createNewRoom(@Part("name") String name, @Part("useOld") boolean useOld, @Part("users") String users, @HeaderMap Map<String, String> map);

    @POST("api/v2/room/leave")
    Call<BaseModel> leaveRoom(@Body RoomIdModel roomIdModel, @HeaderMap Map<String, String> map);

    @Multipart
    @POST("api/v2/room/update")
    Call<RoomDataModel> updateRoom(@Part("roomId") String roomId, @Part("name") String name, @Part("description") String description, @HeaderMap Map<String, String> map);

    /**
     * addToRoom and removeFromRoom send the same AddUserToRoomModel body and differ only in path.
     */
    @POST("api/v2/room/users/add")
    Call<RoomDataModel> addToRoom(@Body AddUserToRoomModel addUserToRoomModel, @HeaderMap Map<String, String> map);

    @POST("api/v2/room/users/remove")
    Call<RoomDataModel> removeFromRoom(@Body AddUserToRoomModel addUserToRoomModel, @HeaderMap Map<String, String> map);


    @POST("api/v2/user/history/markchat")
    Call<BaseModel> markChatAsRead(@Body MarkChatReadModel markChatReadModel, @HeaderMap Map<String, String> map);

    /**
     * Carries no body; only the headers identify what is marked.
     */
    @POST("api/v2/user/history/markall")
    Call<BaseModel> markAllAsRead(@HeaderMap Map<String, String> map);
}
