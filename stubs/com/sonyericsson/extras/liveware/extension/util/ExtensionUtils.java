/*
 * Stand-in for the SmartWatch extension library (not served by any registry): the helpers the
 * app calls.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ExtensionUtils {

    /** Boolean extra the host sets on the configuration intent when it keeps event history. */
    public static final String EXTRA_SUPPORTS_HISTORY = "supports_history";

    private ExtensionUtils() {
    }

    /** The android.resource:// URI of one of this package's resources. */
    public static String getUriString(Context context, int resourceId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName()).appendPath(Integer.toString(resourceId))
                .build().toString();
    }

    public static boolean supportsHistory(Intent intent) {
        return intent.getBooleanExtra(EXTRA_SUPPORTS_HISTORY, false);
    }
}
