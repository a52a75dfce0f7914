/*
 * Routes each Retrofit reply to a success or failure hook. onResponse marks the connection active
 * for a BaseActivity context, then sends a BaseModel body with code 1 to onCustomSuccess and every
 * other body to onCustomFailed. Transport failures and failed results both go to
 * CustomResponseHelper with the context and the constructor's retry and dialog flags. The default
 * hooks do nothing, and subclasses override the ones they need.
 */
package com.ralvaza.kamapp.api.retrofit;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.singletons.UserSingleton;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public abstract class CustomResponseNoNewToken<T> implements CustomResponseListener<T> {
    private Context context;
    private boolean shouldTryAgain = false;
    private boolean shouldShowErrorDialog = true;

    public CustomResponseNoNewToken(Context context, boolean shouldTryAgain, boolean shouldShowErrorDialog) {
        this.context = context;
        this.shouldTryAgain = shouldTryAgain;
        this.shouldShowErrorDialog = shouldShowErrorDialog;
    }

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        // Any HTTP reply, even an error status, shows the network is reachable, so the shared flag
        // is set and the banner hidden; other contexts skip both steps.
        if (context instanceof BaseActivity) {
            UserSingleton.getInstance().isActiveInternetConnection = true;
            ((BaseActivity) context).hideNoInternetConnectionWithAnimation();
        }
        if (response.body() instanceof BaseModel) {
            BaseModel baseModel = (BaseModel) response.body();
            // instanceof is false for a null body, so a missing body falls to the final else and
            // fails. For a BaseModel, code 1 means success and any other code, such as 0, means
            // failure.
            if (baseModel != null && baseModel.code != 1)
                onCustomFailed(call, response);
            else
                onCustomSuccess(call, response);
        } else if (response.body() instanceof String) {
            Timber.w("RESPONSE: %s", response.body());
            onCustomFailed(call, response);
        } else
            onCustomFailed(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        CustomResponseHelper.onFailure(t, context, shouldShowErrorDialog, call);
    }

    @Override
    public void onCustomFailed(final Call<T> call, @NonNull final Response<T> response) {
        // The anonymous listener forwards the helper's retry request to this object's onTryAgain
        // with the same call and response.
        CustomResponseHelper.onCustomFailed(context, shouldTryAgain, shouldShowErrorDialog, response, call, new CustomResponseHelper.CustomListenerHelper() {
            @Override
            public void onTryAgain() {
                CustomResponseNoNewToken.this.onTryAgain(call, response);
            }

            @Override
            public void reLogin() {

            }
        }, true);
    }

    @Override
    public void onNewToken() {
        //override this when want to handle
    }

    @Override
    public void onTryAgain(Call<T> call, Response<T> response) {
        //override this when want to handle
    }

    @Override
    public void onCustomSuccess(Call<T> call, @NonNull Response<T> response) {
        //override this when want to handle
    }
}
