package com.garnevel.smartwatch.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.host.HostProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Does the host's and the user's part in tests: the host's provider and broadcasts, service starts, clicks. */
final class HostSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs another app with a label. */
    static void install(String pkg, String label) {
        // ApplicationInfo.loadLabel returns nonLocalizedLabel when it is set, which gives "Mail"
        // in "From: Mail" and "Open : Mail".
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void startHost() {
        // Binds the host provider to the library's authority, so resolver calls from the app and
        // from NotificationUtil reach it.
        Robolectric.setupContentProvider(HostProvider.class, Notification.AUTHORITY);
    }

    /** Starts the host and registers the extension through the receiver. */
    static void startHostAndRegister() {
        startHost();
        broadcast(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));
    }

    /** Sends a broadcast and runs each service start it leads to, as Android would. */
    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        runStartedServices();
    }

    static void runStartedServices() {
        // Idling first lets the broadcast's receivers run and queue their service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Loops until the queue is empty, so starts queued by a started service also run. Every
        // started intent is run as a fresh SmartExtensionService with startId 1, whatever
        // component it names.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(SmartExtensionService.class, started).create().startCommand(0, 1);
        }
    }

    static Cursor events() {
        // Sorted by _ID, so moveToLast gives the newest event.
        return app().getContentResolver().query(Notification.Event.URI, null, null, null, Notification.EventColumns._ID);
    }

    /** Clicks a preference as the list does, and returns the dialog it opened, if any. */
    static AlertDialog click(PreferenceActivity activity, Preference preference) {
        // getLatestDialog is the last dialog shown in the test, so a click that opens none returns
        // an earlier one, or null.
        preference.performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of one type in a dialog's own content, in layout order. */
    static <T extends View> List<T> views(AlertDialog dialog, Class<T> type) {
        return views(shadowOf(dialog).getView(), type, new ArrayList<T>());
    }

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // Depth-first in child order. A match's children are not searched, but a NumberPicker is a
        // ViewGroup, so an EditText search also finds the picker's own field after any that come
        // earlier.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
