package com.ralvaza.kamapp.api.retrofit;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralvaza.kamapp.base.BaseActivity;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The callback most calls use: routes replies like CustomResponseNoNewToken, and on the
 * invalid-token code signs in again through BaseActivity.reLogin, whose success calls onNewToken
 * so the subclass repeats its request.
 */
public abstract class CustomResponse<T> extends CustomResponseNoNewToken<T> {
    private Context context;
    private boolean shouldTryAgain;
    private boolean shouldShowErrorDialog;

    public CustomResponse(Context context, boolean shouldTryAgain, boolean shouldShowErrorDialog) {
        super(context, shouldTryAgain, shouldShowErrorDialog);
        this.context = context;
        this.shouldTryAgain = shouldTryAgain;
        this.shouldShowErrorDialog = shouldShowErrorDialog;
    }

    @Override
    public void onCustomFailed(final Call<T> call, @NonNull final Response<T> response) {
        CustomResponseHelper.onCustomFailed(context, shouldTryAgain, shouldShowErrorDialog, response, call, new CustomResponseHelper.CustomListenerHelper() {
            @Override
            public void onTryAgain() {
                CustomResponse.this.onTryAgain(call, response);
            }

            @Override
            public void reLogin() {
                // Only a screen can sign in again; elsewhere the call just fails.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).reLogin(CustomResponse.this);
                else
                    Timber.w("INVALID_TOKEN outside a screen");
            }
        }, false);
    }
}
