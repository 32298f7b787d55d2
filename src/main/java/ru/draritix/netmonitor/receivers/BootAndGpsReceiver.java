/*
 * Defines a broadcast receiver whose handler returns without acting on any delivered intent.
 */
package ru.draritix.netmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootAndGpsReceiver extends BroadcastReceiver {
    public BootAndGpsReceiver() {
    }

    /**
     * Both the context and the intent go unused, so every broadcast ends the same way.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
