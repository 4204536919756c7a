/*
 * Checks that the host's register request, sent as a broadcast, adds this extension and its source
 * to the host's provider, and that repeating the request leaves the same single rows.
 */
package com.garnevel.smartwatch.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void hostRegistrationRequestRegistersExtensionAndSourceOnce() {
        HostSupport.startHostAndRegister();
        long sourceId = NotificationUtil.getSourceId(HostSupport.app(), SmartExtensionService.EXTENSION_SPECIFIC_ID);
        // A value of -1 means no source row carries this extension's specific id.
        assertNotEquals(-1, sourceId);

        // A second request updates the rows instead of adding new ones.
        HostSupport.broadcast(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));
        // The id is unchanged, so the source row was updated rather than added again.
        assertEquals(sourceId, NotificationUtil.getSourceId(HostSupport.app(), SmartExtensionService.EXTENSION_SPECIFIC_ID));
        try (Cursor c = HostSupport.app().getContentResolver().query(Notification.Extension.URI, null, null, null, null)) {
            // There is still exactly one extension row, stored under the extension's key.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(SmartExtensionService.EXTENSION_KEY,
                    c.getString(c.getColumnIndex(Notification.ExtensionColumns.EXTENSION_KEY)));
        }
    }
}
