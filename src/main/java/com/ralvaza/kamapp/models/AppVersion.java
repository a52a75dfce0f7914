/*
 * Holds a fetched latest Android version as major, minor and patch, and decides whether it is
 * newer than the version string coded into shouldUpdate. The getters return -1 when the data is
 * absent, so shouldUpdate then returns false.
 */
package com.ralvaza.kamapp.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppVersion extends BaseModel {
    private AppVersionData data;

    private class AppVersionData {
        public AppVersionAndroidData android;

    }

    private class AppVersionAndroidData {
        int major;
        int minor;
        int patch;
    }

    public int getMajor() {
        if (data != null && data.android != null)
            return data.android.major;
        return -1;
    }

    public int getMinor() {
        if (data != null && data.android != null)
            return data.android.minor;
        return -1;
    }

    public int getPatch() {
        if (data != null && data.android != null)
            return data.android.patch;
        return -1;
    }

    /**
     * Compares major, then minor, then patch. Against 1.2.0, a fetched 1.3.0 gives true through
     * the minor, 1.1.9 gives false, and an equal 1.2.0 gives false.
     */
    public boolean shouldUpdate() {
        String version = "1.2.0";
        // The trailing .* lets a suffix after the three numbers still match.
        String pattern = "(\\d+)\\.(\\d+)\\.(\\d+).*";
        int currentMajor = 0;
        int currentMinor = 0;
        int currentPatch = 0;

        Pattern r = Pattern.compile(pattern);

        Matcher m = r.matcher(version);
        if (m.find()) {
            currentMajor = Integer.parseInt(m.group(1));
            currentMinor = Integer.parseInt(m.group(2));
            currentPatch = Integer.parseInt(m.group(3));

            // compare major, then minor, then patch
            if (getMajor() != currentMajor)
                return getMajor() > currentMajor;
            if (getMinor() != currentMinor)
                return getMinor() > currentMinor;
            return getPatch() > currentPatch;
        } else
            return false;
    }
}
