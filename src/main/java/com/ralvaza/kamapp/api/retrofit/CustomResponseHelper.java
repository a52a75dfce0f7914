package com.ralvaza.kamapp.api.retrofit;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Failure handling shared by the Retrofit callbacks: the error code of a reply, the re-login on an
 * invalid token, and the error dialog (with "try again" when the caller can repeat the call).
 */
public class CustomResponseHelper {

    public static final int INVALID_TOKEN = 4000007;

    public interface CustomListenerHelper {
        void onTryAgain();

        void reLogin();
    }

    /**
     * No reply at all: the offline banner on a BaseActivity, and the error dialog when asked for.
     * A call cancelled on purpose shows nothing.
     */
    public static <T> void onFailure(Throwable t, Context context, boolean shouldShowErrorDialog, Call<T> call) {
        Timber.e("REQUEST_FAILED: %s", t.toString());
        if (call != null && call.isCanceled())
            return;
        if (context instanceof BaseActivity) {
            UserSingleton.getInstance().isActiveInternetConnection = false;
            ((BaseActivity) context).showNoInternetConnectionWithAnimation();
        }
        if (shouldShowErrorDialog && isAlive(context))
            BasicDialog.startOneButtonDialog(context, context.getString(R.string.error),
                    context.getString(R.string.no_internet_connection));
    }

    /**
     * A reply that is not a success. The invalid-token code goes to reLogin unless the caller
     * never refreshes the token (noNewToken); any other code is shown as ErrorUtils text.
     */
    public static <T> void onCustomFailed(Context context, boolean shouldTryAgain, boolean shouldShowErrorDialog,
                                          Response<T> response, Call<T> call,
                                          final CustomListenerHelper listener, boolean noNewToken) {
        int code = getErrorCode(response);
        Timber.w("REQUEST_ERROR: %d", code);
        if (code == INVALID_TOKEN && !noNewToken) {
            listener.reLogin();
            return;
        }
        if (!shouldShowErrorDialog || !isAlive(context))
            return;
        String message = ErrorUtils.parseError(context.getResources(), code);
        if (shouldTryAgain) {
            BasicDialog dialog = BasicDialog.startTwoButtonDialog(context, context.getString(R.string.error), message);
            dialog.setButtonsText(context.getString(R.string.cancel), context.getString(R.string.try_again));
            dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
                @Override
                public void onOkClicked(BasicDialog basicDialog) {
                    basicDialog.dismiss();
                    listener.onTryAgain();
                }

                @Override
                public void onCancelClicked(BasicDialog basicDialog) {
                    basicDialog.dismiss();
                }
            });
        } else {
            BasicDialog.startOneButtonDialog(context, context.getString(R.string.error), message);
        }
    }

    /**
     * The envelope's code: from the body, else from a JSON error body, else the HTTP status.
     */
    static int getErrorCode(Response<?> response) {
        if (response.body() instanceof BaseModel)
            return ((BaseModel) response.body()).code;
        try {
            if (response.errorBody() != null) {
                BaseModel model = new Gson().fromJson(response.errorBody().string(), BaseModel.class);
                if (model != null && model.code != 0)
                    return model.code;
            }
        } catch (Exception e) {
            Timber.w("ERROR_BODY: %s", e.toString());
        }
        return response.code();
    }

    private static boolean isAlive(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
