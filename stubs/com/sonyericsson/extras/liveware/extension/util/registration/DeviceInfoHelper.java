/*
 * Stand-in for the SmartWatch extension library (not served by any registry). The watch itself
 * cannot be had here, so no SmartWatch 2 screen is ever detected.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

public final class DeviceInfoHelper {

    private DeviceInfoHelper() {
    }

    public static boolean isSmartWatch2ApiAndScreenDetected(Context context, String hostAppPackageName) {
        return false;
    }
}
