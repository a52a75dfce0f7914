/*
 * Checks how CustomResponse and CustomResponseHelper react to a reply's code, under a plain
 * Application so the app's own start-up never runs. Replies are built directly with
 * Response.success around a BaseModel, so only its code field steers each path. Callbacks record
 * into a list, and dialogs are found through ShadowDialog.
 */
package com.ralvaza.kamapp.api.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.utils.ErrorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomResponseTest {

    /**
     * A successful HTTP reply whose body carries only the given code. The tests pass null as the
     * call alongside it.
     */
    private static Response<BaseModel> reply(int code) {
        BaseModel model = new BaseModel();
        model.code = code;
        return Response.success(model);
    }

    @Test
    public void codeOneSucceedsAndAnErrorCodeOffersTryAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        CustomResponse<BaseModel> callback = new CustomResponse<BaseModel>(activity, true, true) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                events.add("success");
            }

            @Override
            public void onTryAgain(Call<BaseModel> call, Response<BaseModel> response) {
                events.add("again");
            }
        };

        // Code 1 reaches onCustomSuccess and shows no dialog.
        callback.onResponse(null, reply(1));
        assertNull(ShadowDialog.getLatestDialog());

        // Code 4000010 shows the error dialog with ErrorUtils' text for that code; pressing its
        // positive button calls onTryAgain, which gives the events list "success" then "again".
        callback.onResponse(null, reply(4000010));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ErrorUtils.parseError(activity.getResources(), 4000010),
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnPositive).performClick();
        assertEquals("[success, again]", events.toString());
    }

    @Test
    public void invalidTokenLeadsToReLoginUnlessTheCallbackNeverRenewsTokens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        CustomResponseHelper.CustomListenerHelper listener = new CustomResponseHelper.CustomListenerHelper() {
            @Override
            public void onTryAgain() {
                events.add("again");
            }

            @Override
            public void reLogin() {
                events.add("reLogin");
            }
        };

        // Code 4000007 with false as the last argument calls reLogin and shows no dialog.
        CustomResponseHelper.onCustomFailed(activity, true, true, reply(4000007), null, listener, false);
        assertEquals("[reLogin]", events.toString());
        assertNull(ShadowDialog.getLatestDialog());

        // With the last argument true and the second argument false, the same code does not call
        // reLogin again and shows a dialog instead.
        CustomResponseHelper.onCustomFailed(activity, false, true, reply(4000007), null, listener, true);
        assertEquals("[reLogin]", events.toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
