/*
 * Covers what happens to an event on the watch, and the timer card. Events are created through the
 * "com.sunflower.NOTIFICATION" broadcast, and presses on the watch arrive as ACTION_VIEW_EVENT
 * broadcasts naming the action and the event id. HostSupport.broadcast runs the service starts
 * that each broadcast leads to. The timer test fills in the dialog and lets the service schedule
 * an alarm. It then delivers the alarm's intent by hand and finally sends the stop action.
 */
package com.garnevel.smartwatch.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.notification.Notification.EventColumns;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchButtonsAndTimerTest {

    private static final String MAIL = "com.example.mail";

    private final Context app = HostSupport.app();

    @Before
    public void setUp() {
        HostSupport.startHostAndRegister();
    }

    /** Forwards a notification of pkg to the service; returns the new event's id. */
    private static int eventFrom(String pkg) {
        // The broadcast is limited to this app's package; its extras give the source package,
        // title and content.
        HostSupport.broadcast(new Intent("com.sunflower.NOTIFICATION").setPackage(HostSupport.app().getPackageName())
                .putExtra("package", pkg).putExtra("title", "Lunch").putExtra("content", "At noon"));
        try (Cursor c = HostSupport.events()) {
            // Rows are ordered by _ID, so the last row is the new event.
            assertTrue(c.moveToLast());
            return c.getInt(c.getColumnIndex(EventColumns._ID));
        }
    }

    private static void pressOnWatch(String action, int eventId) {
        // action_1 and action_2 match the two actions the source registered.
        HostSupport.broadcast(new Intent(ExtensionService.ACTION_VIEW_EVENT).putExtra("action", action)
                .putExtra("event_id", eventId).putExtra("aha_package_name", "com.example.host"));
    }

    @Test
    public void actionOneLaunchesTheSourceAppAndActionTwoDeletesTheEvent() {
        HostSupport.install(MAIL, "Mail");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = MAIL;
        launcher.activityInfo.name = MAIL + ".Main";
        // Registers a launcher activity for Mail, so the package manager can resolve one when
        // action_1 asks to open the app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MAIL), launcher);
        int event = eventFrom(MAIL);

        pressOnWatch("action_1", event);
        assertEquals(MAIL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // The toast names the app by its label.
        assertEquals("Open : Mail", ShadowToast.getTextOfLatestToast());
        HostSupport.install("com.example.chat", "Chat");
        pressOnWatch("action_1", eventFrom("com.example.chat"));
        // Chat is installed but has no launcher entry, so it can't be started.
        assertEquals("Can not start Chat", ShadowToast.getTextOfLatestToast());

        pressOnWatch("action_2", event);
        try (Cursor c = app.getContentResolver().query(Notification.Event.URI, null,
                EventColumns._ID + " = ?", new String[] { String.valueOf(event) }, null)) {
            // action_2 removes the event row from the provider.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void timerDialogSchedulesCardAndStopCancelsIt() {
        SmartPreferenceActivity activity = Robolectric.buildActivity(SmartPreferenceActivity.class).setup().get();
        AlertDialog dialog = HostSupport.click(activity, activity.findPreference(activity.getString(R.string.preference_key_timer_notice)));
        HostSupport.views(dialog, EditText.class).get(0).setText("Tea is ready");
        List<NumberPicker> pickers = HostSupport.views(dialog, NumberPicker.class);
        pickers.get(0).setValue(2);
        pickers.get(1).setValue(2); // minutes
        long now = System.currentTimeMillis();
        HostSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The dialog's start of the service is only queued; running it here is what schedules the
        // alarm.
        HostSupport.runStartedServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm fires two minutes (120,000 ms) after the click, with 5 s allowed for the
        // test's own run time.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 120_000) < 5_000);
        // Once the alarm is scheduled, the stored delay is "0".
        assertEquals("0", app.getSharedPreferences(SmartExtensionService.ALARM_TIME, 0)
                .getString(SmartExtensionService.ALARM_TIME_KEY, null));
        // Opened again later, the dialog reads the reset delay as none set, not as a count of 0.
        SmartPreferenceActivity later = Robolectric.buildActivity(SmartPreferenceActivity.class).setup().get();
        pickers = HostSupport.views(HostSupport.click(later, later.findPreference(later.getString(R.string.preference_key_timer_notice))), NumberPicker.class);
        // The first picker falls back to 10, while the minutes keep the 2 that was set.
        assertEquals(10, pickers.get(0).getValue());
        assertEquals(2, pickers.get(1).getValue());

        // Delivers the alarm as the system would, by starting the service with the PendingIntent's
        // saved intent.
        Robolectric.buildService(SmartExtensionService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
        try (Cursor c = HostSupport.events()) {
            assertTrue(c.moveToLast());
            assertEquals(app.getString(R.string.preference_user_alarm_title), c.getString(c.getColumnIndex(EventColumns.DISPLAY_NAME)));
            // The card's title is the alarm title, and its message begins with the entered text.
            assertTrue(c.getString(c.getColumnIndex(EventColumns.MESSAGE)).startsWith("Tea is ready"));
        }

        Robolectric.buildService(SmartExtensionService.class,
                new Intent(app, SmartExtensionService.class).setAction(SmartExtensionService.INTENT_ACTION_ALARM_STOP))
                .create().startCommand(0, 1);
        // The stop action cancels the scheduled alarm.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
