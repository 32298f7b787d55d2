/*
 * Logs each received intent with the current time in whole seconds, then stops DataService by
 * sending stopService an explicit intent that names that class.
 */
package ru.draritix.netmonitor.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class StopService extends IntentService {

    private static final String TAG = StopService.class.getSimpleName();

    public StopService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Received intent: " + " " + System.currentTimeMillis() / 1000);

        Intent dataServiceIntent = new Intent(getApplicationContext(), DataService.class);
        stopService(dataServiceIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
