/*
 * Declares message endpoints for sending, forwarding, delivery and seen-by receipts, favorites and
 * keyword search. The list endpoints take a page number in the path, and every method takes its
 * headers as a map.
 */
package com.ralvaza.kamapp.api.retrofit.interfaces;

import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.FavoriteDataModel;
import com.ralvaza.kamapp.models.GetMessageModel;
import com.ralvaza.kamapp.models.GetMessagesModel;
import com.ralvaza.kamapp.models.SearchMessageDataModel;
import com.ralvaza.kamapp.models.SeenByMessageDataModel;
import com.ralvaza.kamapp.models.post_models.ForwardMessagesPostModel;
import com.ralvaza.kamapp.models.post_models.JustMessageIdModel;
import com.ralvaza.kamapp.models.post_models.SendMessageModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MessageRetroApiInterface {
    /**
     * The body object is serialized by Gson, since the scalars converter accepts only strings and
     * primitives.
     */
    @POST("api/v2/message/send")
    Call<GetMessageModel> sendMessage(@Body SendMessageModel postSendMessageModel, @HeaderMap Map<String, String> headers);

    @POST("api/v2/messages/forward")
    Call<GetMessagesModel> forwardMessages(@Body ForwardMessagesPostModel postForwardMessagesModel, @HeaderMap Map<String, String> headers);

    /**
     * Takes only a message id and returns a plain BaseModel, whose code field callers such as
     * CustomResponseNoNewToken check for 1.
     */
    @POST("api/v2/message/deliver")
    Call<BaseModel> deliverMessage(@Body JustMessageIdModel postJustMessageIdModel, @HeaderMap Map<String, String> headers);

    @GET("api/v2/message/seenby/{messageId}")
    Call<SeenByMessageDataModel> seenBy(@Path("messageId") String messageId, @HeaderMap Map<String, String> headers);

    //favorite-------------------------------------------------------------------------------------
    @POST("api/v2/message/favorite/add")
    Call<BaseModel> addToFavorite(@Body JustMessageIdModel postJustMessageIdModel, @HeaderMap Map<String, String> headers);

    /**
     * Add and remove both post a body holding just the message id and differ only in the path.
     */
    @POST("api/v2/message/favorite/remove")
    Call<BaseModel> removeFromFavorites(@Body JustMessageIdModel postJustMessageIdModel, @HeaderMap Map<String, String> headers);

    /**
     * The int page is written into the URL as decimal text; page 2, for example, gives
     * api/v2/message/favorite/list/2.
     */
    @GET("api/v2/message/favorite/list/{page}")
    Call<FavoriteDataModel> getFavorites(@Path("page") int page, @HeaderMap Map<String, String> headers);

    //search---------------------------------------------------------------------------------------
    @GET("api/v2/message/search/{keyword}/{page}")
    Call<SearchMessageDataModel> searchMessages(@Path("keyword") String keyword,@Path("page")int page,@HeaderMap Map<String, String> headers);
}
