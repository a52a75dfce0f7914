/*
 * Declares the callback contract for Retrofit calls: besides Retrofit's own onResponse and
 * onFailure, implementers get hooks for a renewed token, a failed result, a retry request and a
 * successful result.
 */
package com.ralvaza.kamapp.api.retrofit;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface CustomResponseListener<T> extends Callback<T> {
    @Override
    void onResponse(@NonNull Call<T> call, @NonNull Response<T> response);

    @Override
    void onFailure(@NonNull Call<T> call, @NonNull Throwable t);

    void onNewToken();

    void onCustomFailed(Call<T> call, @NonNull Response<T> response);

    void onTryAgain(Call<T> call, Response<T> response);

    void onCustomSuccess(Call<T> call, @NonNull Response<T> response);
}
