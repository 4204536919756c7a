/*
 * Checks that notifications seen by SmartAccessibilityService end up as events in the host's
 * provider, and which ones are held back. Each test posts through post(), which wraps a
 * Notification in a notification-state accessibility event and runs the service starts it causes.
 * post() then returns how many event rows were added, so 1 means forwarded and 0 means blocked.
 * The filters are driven by writing the shared preference files that SmartExtensionService reads
 * (per-package switch, global and per-app keywords, sleep window, display-off flag) and, for the
 * screen, by the shadow PowerManager.
 */
package com.garnevel.smartwatch.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.extras.liveware.aef.notification.Notification.EventColumns;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ForwardNotificationTest {

    private static final String MAIL = "com.example.mail";

    private final Context app = HostSupport.app();
    private SmartAccessibilityService accessibility;

    @Before
    public void setUp() {
        // Registration must happen first so that forwarded events have a source id to point at,
        // which the first test compares.
        HostSupport.startHostAndRegister();
        HostSupport.install(MAIL, "Mail");
        // create() runs only onCreate; onServiceConnected, which the system calls when it binds
        // the service, is invoked by hand.
        accessibility = Robolectric.buildService(SmartAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
    }

    /** Posts a notification through the accessibility service; returns the events added on the watch. */
    private int post(String pkg, String ticker, String title) {
        Notification.Builder builder = new Notification.Builder(app).setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(title).setTicker(ticker);
        Notification notification = builder.build();
        // The title reaches the event only through the content view, as the test that sets it to
        // null shows, so the view is set explicitly.
        notification.contentView = builder.createContentView();
        return post(pkg, notification);
    }

    private int post(String pkg, Notification notification) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setParcelableData(notification);
        int before = count();
        accessibility.onAccessibilityEvent(event);
        // Events are written by SmartExtensionService, which only runs once the service starts
        // queued by the accessibility service are carried out here.
        HostSupport.runStartedServices();
        // The count is a difference, so events from earlier posts in the same test don't count.
        return count() - before;
    }

    private static int count() {
        try (Cursor c = HostSupport.events()) {
            return c.getCount();
        }
    }

    private void put(String file, String key, String value) {
        app.getSharedPreferences(file, 0).edit().putString(key, value).commit();
    }

    /**
     * Only the hours are written. Adding 24 before the modulo keeps out-of-range hours valid: hour
     * 0 minus 1 gives 23, and 23 plus 2 gives 1.
     */
    private void sleep(int startHour, int endHour) {
        app.getSharedPreferences(SmartExtensionService.SLEEP_TIME, 0).edit()
                .putInt(SmartExtensionService.SLEEP_START_HOUR_KEY, (startHour + 24) % 24)
                .putInt(SmartExtensionService.SLEEP_END_HOUR_KEY, (endHour + 24) % 24).commit();
    }

    @Test
    public void tickerNotificationBecomesEventOnWatchAndPackageIsRemembered() {
        assertEquals(1, post(MAIL, "Lunch at noon", "Lunch"));
        try (Cursor c = HostSupport.events()) {
            assertTrue(c.moveToLast());
            assertEquals("Lunch", c.getString(c.getColumnIndex(EventColumns.DISPLAY_NAME)));
            // The message is the ticker, a blank line, then "From:" and the installed app's label.
            assertEquals("Lunch at noon\r\n\r\nFrom: Mail", c.getString(c.getColumnIndex(EventColumns.MESSAGE)));
            assertEquals(MAIL, c.getString(c.getColumnIndex(EventColumns.PERSONAL)));
            // PERSONAL holds the source package, and the image is a resource URI inside that
            // package.
            assertTrue(c.getString(c.getColumnIndex(EventColumns.PROFILE_IMAGE_URI)).startsWith("android.resource://" + MAIL + "/"));
            assertEquals(NotificationUtil.getSourceId(app, SmartExtensionService.EXTENSION_SPECIFIC_ID),
                    c.getLong(c.getColumnIndex(EventColumns.SOURCE_ID)));
        }
        // The first notification from a package records that package as switched on.
        assertEquals("true", app.getSharedPreferences(SmartExtensionService.PACKAGE_PREFERENCE, 0).getString(MAIL, null));
    }

    @Test
    public void tickerNotificationWithoutContentViewIsForwardedWithEmptyTitle() {
        Notification notification = new Notification.Builder(app).setSmallIcon(android.R.drawable.star_on)
                .setTicker("Lunch at noon").build();
        notification.contentView = null;
        assertEquals(1, post(MAIL, notification));
        try (Cursor c = HostSupport.events()) {
            assertTrue(c.moveToLast());
            assertEquals("", c.getString(c.getColumnIndex(EventColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void notificationWithoutTickerIsShownAsNewMessage() {
        assertEquals(1, post(MAIL, null, "Lunch"));
        try (Cursor c = HostSupport.events()) {
            assertTrue(c.moveToLast());
            assertEquals("New message", c.getString(c.getColumnIndex(EventColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void switchedOffPackagesAndPhoneAreNotForwarded() {
        put(SmartExtensionService.PACKAGE_PREFERENCE, MAIL, "false");
        assertEquals(0, post(MAIL, "Lunch at noon", "Lunch"));
        assertEquals(0, post(MAIL, null, "Lunch"));
        // The phone package is held back even though it has no entry in the package file.
        assertEquals(0, post("com.android.phone", "Missed call", "Bob"));
    }

    @Test
    public void globalAndPerAppKeywordsBlock() {
        put(SmartExtensionService.BLOCK_KEYWORD, SmartExtensionService.BLOCK_KEYWORD_KEY, "spam,offer");
        assertEquals(0, post(MAIL, "Big offer today", "Shop"));
        // Keywords are comma-separated and match the title as well as the ticker.
        assertEquals(0, post(MAIL, "Hello", "spam and eggs"));
        assertEquals(1, post(MAIL, "Hello", "Bob"));

        put(SmartExtensionService.BLOCK_APP_KEYWORD, MAIL, "message");
        // Mail's notification without a ticker is shown as "New message", which the per-app
        // keyword "message" matches; the next post shows that another package ignores Mail's
        // keywords.
        assertEquals(0, post(MAIL, null, "Bob"));
        assertEquals(1, post("com.example.chat", null, "Bob"));
    }

    @Test
    public void nothingIsForwardedInsideTheSleepWindow() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        sleep(hour - 1, hour + 1);
        assertEquals(0, post(MAIL, "Lunch at noon", "Lunch"));
        // Windows that run past midnight, with now before and after their end.
        sleep(hour + 2, hour + 1);
        assertEquals(0, post(MAIL, "Lunch at noon", "Lunch"));
        sleep(hour - 1, hour - 2);
        assertEquals(0, post(MAIL, "Lunch at noon", "Lunch"));
        // At hour 10 this window is 11 to 12, which excludes the current hour, so the notification
        // is forwarded.
        sleep(hour + 1, hour + 2);
        assertEquals(1, post(MAIL, "Lunch at noon", "Lunch"));
    }

    @Test
    public void onlyWhenDisplayOffHoldsEventsWhileScreenIsOn() {
        assertEquals(1, post(MAIL, "First", "Lunch"));
        app.getSharedPreferences(SmartExtensionService.NOTIFICATION_ONLY_DISPLAY_OFF, 0).edit()
                .putBoolean(SmartExtensionService.NOTIFICATION_ONLY_DISPLAY_OFF_KEY, true).commit();
        // The shadow PowerManager starts with the screen on, so with the flag set nothing is added
        // until the screen is turned off.
        assertEquals(0, post(MAIL, "Second", "Lunch"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        assertEquals(1, post(MAIL, "Third", "Lunch"));
    }
}
