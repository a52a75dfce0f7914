package com.ralvaza.kamapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.registration.SignUpActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.testing.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

/** J29 (name), J31 (server URL) and J43 (sign out) from the settings screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Test
    public void renameChangeServerUrlAndSignOut() throws Exception {
        try (ServerStandIn server = ServerStandIn.start()) {
            JsonObject signIn = get(server.baseUrl() + "api/v2/user/signup/getDemoUser", null);
            String token = signIn.getAsJsonObject("data").get("newToken").getAsString();
            UserModel me = new Gson().fromJson(signIn.getAsJsonObject("data").get("user"), UserModel.class);
            KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", server.baseUrl());
            UserSingleton.getInstance().updateUser(me);
            UserSingleton.getInstance().updateToken(token);

            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

            // J29: the name editor's result reaches the server and the profile shows it
            activity.findViewById(R.id.ivEditName).performClick();
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(EnterTextActivity.class.getName(), editor.getComponent().getClassName());
            shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("STRING_INPUT", "Renamed"));
            waitFor(() -> "Renamed".equals(UserSingleton.getInstance().getUser().name));
            assertEquals("Renamed", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
            String detail = "api/v2/user/detail/" + me._id;
            assertEquals("Renamed", get(server.baseUrl() + detail, token).getAsJsonObject("data")
                    .getAsJsonObject("user").get("name").getAsString());

            // J31: the server URL dialog stores what UserSingleton.getBaseUrl reads
            activity.findViewById(R.id.tvChangeBaseUrl).performClick();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etBaseUrl)).setText("http://127.0.0.1:9/");
            dialog.findViewById(R.id.rightButton).performClick();
            assertEquals("http://127.0.0.1:9/", UserSingleton.getInstance().getBaseUrl());
            KamappApplication.getEnterpriseSharedPreferences().setCustomString("BASE_URL", server.baseUrl());

            // J43: sign out ends the session on the server and returns to sign-up
            activity.findViewById(R.id.tvSignOut).performClick();
            assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertFalse(KamappApplication.getEnterpriseSharedPreferences().hasPreferences("token"));
            waitFor(() -> {
                try {
                    return get(server.baseUrl() + detail, token).get("code").getAsInt() == 4000007;
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    private JsonObject get(String url, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (token != null)
            request.header("access-token", token);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Gson().fromJson(response.body(), JsonObject.class);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
