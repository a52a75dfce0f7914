/*
 * Reports API failures to Crashlytics. Each reportApiError overload stores the request URL and
 * body as custom keys, along with the current user id. The Response overload also stores the
 * response body, code and message. Each then logs an exception so the keys are attached to it. Any
 * exception raised while collecting this data is logged instead of being thrown, so the caller's
 * flow continues.
 */
package com.ralvaza.kamapp.utils;

import com.crashlytics.android.Crashlytics;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.io.IOException;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Response;

public class ErrorReporting {
    public static void reportApiError(Call<?> call, Response<?> response) {
        try {
            if (call != null) {
                Crashlytics.setString("API URL", call.request().url().toString());
                if (call.request().body() != null)
                    Crashlytics.setString("CALL BODY", bodyToString(call.request().body()));
            }
            if (response != null) {
                // This stores the parsed body object's toString output, not the raw response text.
                if (response.body() != null)
                    Crashlytics.setString("RESPONSE BODY", response.body().toString());
                Crashlytics.setInt("RESPONSE CODE", response.code());
                Crashlytics.setString("RESPONSE MESSAGE", response.message());
            }
            Crashlytics.setString("USER ID", UserSingleton.getInstance().getUser()._id);
            Crashlytics.logException(new Exception("API ERROR"));
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public static void reportApiError(Call<?> call, Throwable t) {
        try {
            if (call != null) {
                Crashlytics.setString("API URL", call.request().url().toString());
                if (call.request().body() != null)
                    Crashlytics.setString("CALL BODY", bodyToString(call.request().body()));
            }
            Crashlytics.setString("USER ID", UserSingleton.getInstance().getUser()._id);
            // Logs the caller's throwable itself rather than a generic API ERROR exception.
            Crashlytics.logException(t);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Writes the request body into an okio Buffer and decodes it as UTF-8. A null body or an
     * IOException yields an empty string.
     */
    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "";
        }
    }
}
