package com.garnevel.smartwatch.notice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.host.HostProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part in tests: its provider, its broadcasts, and starting the services. */
final class HostSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void startHost() {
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
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(SmartExtensionService.class, started).create().startCommand(0, 1);
        }
    }

    static Cursor events() {
        return app().getContentResolver().query(Notification.Event.URI, null, null, null, Notification.EventColumns._ID);
    }
}
