/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): there is no service to start here; it
 * only notes which kits the app asked for.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "started locally with " + kits.length + " kit(s)");
        }
        return singleton;
    }
}
