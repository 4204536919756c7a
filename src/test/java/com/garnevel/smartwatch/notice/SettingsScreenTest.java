/*
 * Opens the settings activity with history support and checks that every preference key resolves.
 * It then checks that the read-me and accessibility entries start the expected activities.
 */
package com.garnevel.smartwatch.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Keys are string resources, looked up through the activity's own resources.
     */
    private static void click(SmartPreferenceActivity activity, int keyId) {
        HostSupport.click(activity, activity.findPreference(activity.getString(keyId)));
    }

    @Test
    public void opensWithEveryPreferenceAndStartsReadMeAndAccessibility() {
        // Without history support the clear entry is removed, as SettingsTest shows, so support is
        // switched on here to find every key.
        SmartPreferenceActivity activity = Robolectric.buildActivity(SmartPreferenceActivity.class,
                new Intent().putExtra(ExtensionUtils.EXTRA_SUPPORTS_HISTORY, true)).setup().get();
        int[] keys = { R.string.preference_key_read_me, R.string.preference_key_setting_accessibility,
                R.string.preference_key_clear, R.string.preference_key_block_keyword,
                R.string.preference_key_notice_read, R.string.preference_key_timer_notice,
                R.string.preference_key_sleep_time, R.string.notification_only_display_off_key,
                R.string.preference_key_notice_package, R.string.preference_key_block_app_keyword };
        for (int key : keys) {
            // The key's own string is the failure message, so a failure names the missing
            // preference.
            assertNotNull(activity.getString(key), activity.findPreference(activity.getString(key)));
        }

        click(activity, R.string.preference_key_read_me);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The read-me entry opens a market search with exactly this query.
        assertEquals(Uri.parse("market://search?q=acme%20labs%20smartwatch&c=apps"), market.getData());

        click(activity, R.string.preference_key_setting_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
