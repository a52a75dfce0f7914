package com.ralvaza.kamapp.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.CustomResponseHelper;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.UploadFileHelper;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.post_models.MuteAndBlockUserPostModel;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Mute/unmute (a user, group or room: type 1, 2, 3) and block/unblock of a user on the server.
 * On success the id joins or leaves the signed-in user's local muted or blocked list, then
 * success() runs; any failure but an invalid token runs error() after the usual error handling.
 * After a silent sign-in the request is sent again.
 */
public class UtilsUserApis {

    public interface ApiEnd {
        void success();

        void error();
    }

    public static void muteUser(String action, String targetId, int type, Activity activity, ApiEnd apiEnd) {
        RetrofitClient.users().muteUser(new MuteAndBlockUserPostModel(action, targetId, type), NetworkUtils.getHeaders(activity))
                .enqueue(callback(activity, UserSingleton.getInstance().mutedUsers, "mute".equals(action), targetId, apiEnd,
                        () -> muteUser(action, targetId, type, activity, apiEnd)));
    }

    public static void blockUser(String action, String targetId, Activity activity, ApiEnd apiEnd) {
        RetrofitClient.users().blockUser(new MuteAndBlockUserPostModel(action, targetId), NetworkUtils.getHeaders(activity))
                .enqueue(callback(activity, UserSingleton.getInstance().blockedUsers, "block".equals(action), targetId, apiEnd,
                        () -> blockUser(action, targetId, activity, apiEnd)));
    }

    /**
     * The signed-in user's new picture, sent with the name and description the user has; the
     * server's copy of the user is kept. After a silent sign-in the upload is sent again.
     */
    public static void updateAvatar(Activity activity, String path) {
        RetrofitClient.file().updateUserApi(UploadFileHelper.getMultipart(path, Utils.getMimeType(path), new UploadFileHelper.UploadProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void fileFinish() {
            }
        }), UserSingleton.getInstance().getUser().name, UserSingleton.getInstance().getUser().description,
                NetworkUtils.getHeaders(activity)).enqueue(new CustomResponse<UserDataModel>(activity, true, true) {
            @Override
            public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                super.onCustomSuccess(call, response);
                UserSingleton.getInstance().updateUser(response.body().data.user);
            }

            @Override
            public void onNewToken() {
                updateAvatar(activity, path);
            }
        });
    }

    private static CustomResponse<BaseModel> callback(Activity activity, List<String> list, boolean add, String targetId, ApiEnd apiEnd, Runnable again) {
        return new CustomResponse<BaseModel>(activity, false, true) {
            @Override
            public void onNewToken() {
                again.run();
            }

            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                list.remove(targetId);
                if (add) list.add(targetId);
                if (apiEnd != null) apiEnd.success();
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, @NonNull Response<BaseModel> response) {
                super.onCustomFailed(call, response);
                boolean repeated = response.body() != null && response.body().code == CustomResponseHelper.INVALID_TOKEN;
                if (apiEnd != null && !repeated) apiEnd.error();
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                super.onFailure(call, t);
                if (apiEnd != null) apiEnd.error();
            }
        };
    }
}
