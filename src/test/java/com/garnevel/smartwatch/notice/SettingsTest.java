/*
 * Drives the settings activity as a user would, clicking preferences and dialog buttons through
 * HostSupport. It checks what lands in the shared preference files that SmartExtensionService
 * reads, and in the host's events. The two per-app lists are built on opening from the package
 * file and the installed packages, so each test writes that file and installs packages before
 * calling open(). Dialog contents are found by view type in layout order, so these tests depend on
 * the order of the dialogs' fields.
 */
package com.garnevel.smartwatch.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String MAIL = "com.example.mail";

    private final Context app = HostSupport.app();
    private SmartPreferenceActivity activity;

    /**
     * Mode 0 is MODE_PRIVATE, giving the same files the app opens by name.
     */
    private SharedPreferences prefs(String file) {
        return app.getSharedPreferences(file, 0);
    }

    /**
     * setup() takes the activity through create, start and resume; the field is kept so that
     * pref() and click() search this instance.
     */
    private SmartPreferenceActivity open(boolean supportsHistory) {
        activity = Robolectric.buildActivity(SmartPreferenceActivity.class,
                new Intent().putExtra(ExtensionUtils.EXTRA_SUPPORTS_HISTORY, supportsHistory)).setup().get();
        return activity;
    }

    private Preference pref(int keyId) {
        return activity.findPreference(activity.getString(keyId));
    }

    private PreferenceScreen screen(int keyId) {
        return (PreferenceScreen) pref(keyId);
    }

    private AlertDialog click(Preference preference) {
        return HostSupport.click(activity, preference);
    }

    @Test
    public void keywordDialogsStoreTextAndRefreshSummaries() {
        HostSupport.install(MAIL, "Mail");
        // A package must be both installed and switched on to appear in the per-app keyword list.
        prefs(SmartExtensionService.PACKAGE_PREFERENCE).edit().putString(MAIL, "true").commit();
        open(false);

        AlertDialog global = click(pref(R.string.preference_key_block_keyword));
        HostSupport.views(global, EditText.class).get(0).setText("spam,offer");
        HostSupport.press(global, DialogInterface.BUTTON_POSITIVE);
        assertEquals("spam,offer", prefs(SmartExtensionService.BLOCK_KEYWORD).getString(SmartExtensionService.BLOCK_KEYWORD_KEY, null));
        // The summary shows the stored text as soon as the dialog closes.
        assertEquals("spam,offer", pref(R.string.preference_key_block_keyword).getSummary());

        // Per-app entries inside the keyword screen are keyed by package name.
        AlertDialog perApp = click(screen(R.string.preference_key_block_app_keyword).findPreference(MAIL));
        HostSupport.views(perApp, EditText.class).get(0).setText("lunch");
        HostSupport.press(perApp, DialogInterface.BUTTON_POSITIVE);
        assertEquals("lunch", prefs(SmartExtensionService.BLOCK_APP_KEYWORD).getString(MAIL, null));
        assertEquals("lunch", screen(R.string.preference_key_block_app_keyword).findPreference(MAIL).getSummary());
    }

    @Test
    public void appListShowsKnownInstalledPackagesAndTogglingRebuildsKeywordList() {
        HostSupport.install(MAIL, "Mail");
        HostSupport.install("com.example.chat", "Chat");
        // This sets up one package that is on, one that is off, and one that is in the file but
        // not installed.
        prefs(SmartExtensionService.PACKAGE_PREFERENCE).edit().putString(MAIL, "true")
                .putString("com.example.chat", "false").putString("com.example.gone", "true").commit();
        open(false);

        PreferenceScreen apps = screen(R.string.preference_key_notice_package);
        PreferenceScreen keywords = screen(R.string.preference_key_block_app_keyword);
        // There are two entries because the package that isn't installed is dropped from the list
        // and also removed from the file.
        assertEquals(2, apps.getPreferenceCount());
        assertFalse(prefs(SmartExtensionService.PACKAGE_PREFERENCE).contains("com.example.gone"));
        assertTrue(((CheckBoxPreference) apps.findPreference(MAIL)).isChecked());
        assertFalse(((CheckBoxPreference) apps.findPreference("com.example.chat")).isChecked());
        // The keyword list holds only switched-on packages, each titled with its label.
        assertEquals(1, keywords.getPreferenceCount());
        assertEquals("Mail", keywords.getPreference(0).getTitle());

        // Clicking toggles the checkbox, stores "false" and rebuilds the keyword list without
        // Mail; turning Chat on then adds it.
        click(apps.findPreference(MAIL));
        assertEquals("false", prefs(SmartExtensionService.PACKAGE_PREFERENCE).getString(MAIL, null));
        assertEquals(0, keywords.getPreferenceCount());
        click(apps.findPreference("com.example.chat"));
        assertEquals("true", prefs(SmartExtensionService.PACKAGE_PREFERENCE).getString("com.example.chat", null));
        assertEquals("Chat", keywords.getPreference(0).getTitle());
    }

    @Test
    public void withoutKnownPackagesBothListsAreDisabled() {
        // With no package entries, a toast says so and both lists are disabled.
        open(false);
        assertEquals(app.getString(R.string.preference_no_notice_app), ShadowToast.getTextOfLatestToast());
        assertFalse(screen(R.string.preference_key_notice_package).isEnabled());
        assertFalse(screen(R.string.preference_key_block_app_keyword).isEnabled());
    }

    @Test
    public void sleepDialogStoresWindowAndResetZeroesIt() {
        open(false);
        AlertDialog dialog = click(pref(R.string.preference_key_sleep_time));
        // The four pickers come in layout order: start hour, start minute, end hour, end minute,
        // so these values set 22:30 to 06:15.
        List<NumberPicker> pickers = HostSupport.views(dialog, NumberPicker.class);
        int[] values = { 22, 30, 6, 15 };
        for (int i = 0; i < 4; i++) {
            pickers.get(i).setValue(values[i]);
        }
        HostSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        SharedPreferences sleep = prefs(SmartExtensionService.SLEEP_TIME);
        assertEquals(22, sleep.getInt(SmartExtensionService.SLEEP_START_HOUR_KEY, -1));
        assertEquals(30, sleep.getInt(SmartExtensionService.SLEEP_START_MINUTE_KEY, -1));
        assertEquals(6, sleep.getInt(SmartExtensionService.SLEEP_END_HOUR_KEY, -1));
        assertEquals(15, sleep.getInt(SmartExtensionService.SLEEP_END_MINUTE_KEY, -1));

        // The neutral button resets the window to zero; two of the four values are checked.
        HostSupport.press(click(pref(R.string.preference_key_sleep_time)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, sleep.getInt(SmartExtensionService.SLEEP_START_HOUR_KEY, -1));
        assertEquals(0, sleep.getInt(SmartExtensionService.SLEEP_END_MINUTE_KEY, -1));
    }

    @Test
    public void displayOffCheckboxStoresFlagForTheService() {
        open(false);
        // The checkbox starts unchecked, so one click stores true.
        click(pref(R.string.notification_only_display_off_key));
        assertTrue(prefs(SmartExtensionService.NOTIFICATION_ONLY_DISPLAY_OFF)
                .getBoolean(SmartExtensionService.NOTIFICATION_ONLY_DISPLAY_OFF_KEY, false));
    }

    @Test
    public void clearAndMarkAllReadWorkOnTheHostsEvents() {
        HostSupport.startHostAndRegister();
        ContentValues event = new ContentValues();
        // This inserts one unread event from this extension's source.
        event.put(Notification.EventColumns.SOURCE_ID, NotificationUtil.getSourceId(app, SmartExtensionService.EXTENSION_SPECIFIC_ID));
        event.put(Notification.EventColumns.READ_STATUS, false);
        app.getContentResolver().insert(Notification.Event.URI, event);
        // Makes AsyncTasks run on the calling thread, so the read and clear work is finished
        // before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // open(false) runs before the argument is evaluated, so activity already holds the new
        // instance; without history support the clear entry is absent.
        assertNull(open(false).findPreference(activity.getString(R.string.preference_key_clear)));
        open(true);
        click(pref(R.string.preference_key_notice_read));
        assertEquals(app.getString(R.string.readed_success), ShadowToast.getTextOfLatestToast());
        try (Cursor c = HostSupport.events()) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex(Notification.EventColumns.READ_STATUS)));
        }

        // Clearing asks for confirmation first, so the event survives until the positive button is
        // pressed.
        AlertDialog confirm = click(pref(R.string.preference_key_clear));
        try (Cursor c = HostSupport.events()) {
            assertEquals(1, c.getCount());
        }
        HostSupport.press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
        try (Cursor c = HostSupport.events()) {
            assertEquals(0, c.getCount());
        }
    }
}
