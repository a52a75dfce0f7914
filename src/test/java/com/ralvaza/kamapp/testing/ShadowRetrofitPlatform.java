package com.ralvaza.kamapp.testing;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Retrofit picks its Android platform only on Dalvik; on the JVM it would call the app's callbacks
 * on OkHttp's threads. As on a device, they run on the main looper. Use with
 * {@code @Config(instrumentedPackages = "retrofit2", shadows = ShadowRetrofitPlatform.class)}.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
