/*
 * When the system delivers a boot broadcast, this receiver checks the auto-start setting and
 * starts DataService only if it is enabled. The service intent is tagged as boot-initiated. When
 * App.isAndroidO is true it is started with startForegroundService, otherwise with plain
 * startService.
 */
package ru.draritix.netmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ru.draritix.netmonitor.App;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.services.DataService;

// BroadcastReceiver для загрузки при запуске системы
public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompleteReceiver";

    private Handler mHandlerMain;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With auto-start off the receiver returns without starting anything.
        if (!Settings.getInstance(context.getApplicationContext()).isAutoStart()) {
            return;
        }
        Intent serviceIntent = new Intent(context.getApplicationContext(), DataService.class);
        // The initiator extra lets DataService tell a boot start apart from other ways it is
        // started.
        serviceIntent.putExtra(DataService.SERVICE_INITIATOR, DataService.SERVICE_BOOT_START);
        if (App.isAndroidO) {
            context.getApplicationContext().startForegroundService(serviceIntent);
        } else {
            context.getApplicationContext().startService(serviceIntent);
        }
    }
}
