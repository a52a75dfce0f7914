/*
 * Checks that AutoDownloadManager decides image and video downloads from the active network's type
 * and roaming state, and that settings saved for Wi-Fi change that decision. The network helper
 * installs a connected network before each group of checks, so every assertion reads the last
 * network set. The data usage screen supplies the context that turns a configuration into its
 * label.
 */
package com.ralvaza.kamapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvaza.kamapp.settings.DataUsageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The auto-download settings of the network in use decide what downloads by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadManagerTest {

    /**
     * Builds a connected, available network of the given type and makes it the active one; roaming
     * is set by reflection because the shadow's factory takes no roaming flag.
     */
    private void network(int type, boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, roaming));
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void defaultsPerNetworkAndEditedSettingsApply() {
        // On mobile data without roaming, the defaults download both images and videos.
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertTrue(AutoDownloadManager.shouldDownloadImage());
        assertTrue(AutoDownloadManager.shouldDownloadVideo());
        // Roaming alone turns image downloads off under the same defaults.
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertFalse(AutoDownloadManager.shouldDownloadImage());

        // the data usage screen shows and edits the same stored settings
        DataUsageActivity activity = Robolectric.buildActivity(DataUsageActivity.class).setup().get();
        // Saving for Wi-Fi must override its defaults: with these flags, images stay off and
        // videos come on once Wi-Fi is active.
        new AutoDownloadConfiguration(false, true, true, false).save(DataUsageActivity.WIFI);
        network(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(AutoDownloadManager.shouldDownloadImage());
        assertTrue(AutoDownloadManager.shouldDownloadVideo());
        // The same flags read as "Videos, Audio", and all false reads "No media".
        assertEquals("Videos, Audio", new AutoDownloadConfiguration(false, true, true, false).getEnabledMediaString(activity));
        assertEquals("No media", new AutoDownloadConfiguration(false, false, false, false).getEnabledMediaString(activity));
    }
}
