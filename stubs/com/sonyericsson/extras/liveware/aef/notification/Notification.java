/*
 * Stand-in for the SmartWatch extension library (not served by any registry): the host's
 * notification provider, its URIs and the columns that the app and the library use.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Declares only the provider authority, three content URIs and the columns used here; the
 * library's class declares further columns and members beyond these.
 */
public final class Notification {

    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private Notification() {
    }

    public interface ExtensionColumns extends BaseColumns {
        String PACKAGE_NAME = "package_name";
        String EXTENSION_KEY = "extension_key";
        String NAME = "name";
        String CONFIGURATION_ACTIVITY = "configuration_activity";
        String CONFIGURATION_TEXT = "configuration_text";
        String ICON_URI = "icon_uri";
    }

    public static final class Extension {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "extension");
    }

    public interface SourceColumns extends BaseColumns {
        String PACKAGE_NAME = "package_name";
        String EXTENSION_SPECIFIC_ID = "extension_specific_id";
        String NAME = "name";
        String ICON_URI = "icon_uri";
        String TEXT_TO_SPEECH = "text_to_speech";
        String ACTION_1 = "action_1";
        String ACTION_2 = "action_2";
    }

    public static final class Source {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "source");
    }

    public interface EventColumns extends BaseColumns {
        String SOURCE_ID = "source_id";
        String DISPLAY_NAME = "display_name";
        String MESSAGE = "message";
        String PERSONAL = "personal";
        String PROFILE_IMAGE_URI = "profile_image_uri";
        String PUBLISHED_TIME = "published_time";
        String READ_STATUS = "read_status";
    }

    public static final class Event {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "event");
    }
}
