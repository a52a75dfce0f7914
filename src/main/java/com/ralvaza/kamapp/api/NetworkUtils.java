/*
 * Builds the header map for the download calls. It holds the access token from the enterprise
 * shared preferences when that token is non-empty, the device UUID when a context is given, and a
 * fixed android_build_number value.
 */
package com.ralvaza.kamapp.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.singletons.UserSingleton;

import java.util.HashMap;
import java.util.Map;

public class NetworkUtils {
    public static Map<String, String> getHeaders(@Nullable Context context) {
        Map<String, String> headers = new HashMap<>();

        if (!TextUtils.isEmpty(KamappApplication.getEnterpriseSharedPreferences().getToken())) {
            headers.put("access-token", KamappApplication.getEnterpriseSharedPreferences().getToken());
        }

        if (context != null)
            headers.put("UUID", UserSingleton.getUUID(context));
        headers.put("android_build_number", String.valueOf(142));

        return headers;
    }
}
