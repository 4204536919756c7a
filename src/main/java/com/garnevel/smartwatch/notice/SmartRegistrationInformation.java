/*
 * Describes the extension to the SmartWatch host when the host asks it to register. It gives one
 * set of extension values (name, settings activity, configuration text and icon) and a single
 * notification source. Both methods read strings and drawables through the context given at
 * construction. The source carries SmartExtensionService.EXTENSION_SPECIFIC_ID, so
 * NotificationUtil.getSourceId can later find the source row that forwarded events point at.
 */
package com.garnevel.smartwatch.notice;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * What the extension registers with the host: the extension itself and its one notification
 * source.
 */
public class SmartRegistrationInformation extends RegistrationInformation {

    private final Context mContext;

    public SmartRegistrationInformation(Context context) {
        mContext = context;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        ContentValues values = new ContentValues();
        values.put(Notification.ExtensionColumns.NAME, mContext.getString(R.string.extension_name));
        // The host opens this activity by class name when the user asks for the extension's
        // settings.
        values.put(Notification.ExtensionColumns.CONFIGURATION_ACTIVITY, SmartPreferenceActivity.class.getName());
        values.put(Notification.ExtensionColumns.CONFIGURATION_TEXT, mContext.getString(R.string.configuration_text));
        values.put(Notification.ExtensionColumns.ICON_URI, ExtensionUtils.getUriString(mContext, R.drawable.icon_extension));
        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations() {
        ContentValues values = new ContentValues();
        // This is the key that NotificationUtil.getSourceId looks up; each event carries the
        // source id that call returns.
        values.put(Notification.SourceColumns.EXTENSION_SPECIFIC_ID, SmartExtensionService.EXTENSION_SPECIFIC_ID);
        values.put(Notification.SourceColumns.NAME, mContext.getString(R.string.source_name));
        values.put(Notification.SourceColumns.ICON_URI, ExtensionUtils.getUriString(mContext, R.drawable.icn_30x30_message_notification));
        values.put(Notification.SourceColumns.TEXT_TO_SPEECH, mContext.getString(R.string.text_to_speech));
        // These are the labels for the watch's two buttons; the service treats action_1 as
        // launching the source app and action_2 as deleting the event.
        values.put(Notification.SourceColumns.ACTION_1, mContext.getString(R.string.action_event_1));
        values.put(Notification.SourceColumns.ACTION_2, mContext.getString(R.string.action_event_2));
        // The array has one element, so the extension registers exactly one source.
        return new ContentValues[] { values };
    }
}
