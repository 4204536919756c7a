/*
 * Stand-in for the SmartWatch extension library (not served by any registry): what an extension
 * hands to the host when it registers.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {

    /** The extension's row in the host: name, configuration activity and text, icon. */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /** One row per notification source, each with its extension-specific id. */
    public abstract ContentValues[] getSourceRegistrationConfigurations();
}
