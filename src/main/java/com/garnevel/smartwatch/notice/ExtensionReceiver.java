/*
 * Relays each broadcast it receives to SmartExtensionService as a service start, keeping the
 * Intent's action and extras.
 */
package com.garnevel.smartwatch.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards every received broadcast to SmartExtensionService.
 *
 */
public class ExtensionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("ExtensionReceiver", "onReceive: "+intent.getAction());
    	// setClass makes the Intent explicit, replacing any component it already carried.
    	intent.setClass(context, SmartExtensionService.class);
        context.startService(intent);
    }
}
