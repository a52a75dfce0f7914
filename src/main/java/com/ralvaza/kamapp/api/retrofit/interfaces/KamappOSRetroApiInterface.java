/*
 * Declares app-level read endpoints for the version check, the sticker list and a list of messages
 * in a room.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.AppVersion;
import com.ralvaza.kamapp.models.GetMessagesModel;
import com.ralvaza.kamapp.models.GetStickersData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

public interface KamappOSRetroApiInterface {
    @GET("api/v2/checkversion")
    Call<AppVersion> checkAppVersion(@HeaderMap Map<String, String> headers);

    @GET("api/v2/stickers")
    Call<GetStickersData> getStickers(@HeaderMap Map<String, String> headers);

    /**
     * Each path value is URL-encoded into its own segment, and the list is positioned by the last
     * message id and a direction string.
     */
    @GET("api/v2/message/list/{roomId}/{lastMessageId}/{direction}")
    Call<GetMessagesModel> getMessages(@Path("roomId") String roomId,
                                       @Path("lastMessageId") String lastMessageId,
                                       @Path("direction") String direction,
                                       @HeaderMap Map<String, String> headers);
}
