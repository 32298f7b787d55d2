/*
 * Polls a data source on a repeating alarm that wakes the device and fires roughly every second.
 * Each firing delivers an intent whose int extra picks the source, and onHandleIntent dispatches
 * on it. For the content source it loads sessions from ContentDataSource and scans for active
 * ones. A partial wake lock is taken on the first intent of a service instance and released when
 * the instance is destroyed. setPollAlarm(false) cancels both the alarm and its pending intent,
 * which is what lets isPollAlarmOn report false afterwards.
 */
package ru.draritix.netmonitor.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;

import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.Session;

public class PollService extends IntentService {

    /**
     * Used as the worker thread name, as the wake lock tag and as the log tag.
     */
    private static final String TAG = PollService.class.getSimpleName();
    /**
     * Key of the int extra that carries the data source.
     */
    private static final String ALARM_INITIATOR = "ru.draritix.netmonitor.services.initiator";
    public static final int CONTENT_DATA_SOURCE = 1;  // get data from content provider
    public static final int TEST_DATA_SOURCE = 2;  // get test data
    /**
     * In milliseconds, so the repeating alarm asks for one firing per second.
     */
    private static final int POLL_INTERVAL = 1000;

    private PowerManager.WakeLock mWakeLock;

    public PollService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the intents are handled, even with the
        // screen off. The first intent takes it, and it is released in onDestroy.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
        }

        // A missing extra yields 0, which matches no case, so such an intent is handled without
        // loading anything.
        int source = intent.getIntExtra(ALARM_INITIATOR, 0);
        switch (source) {
            case CONTENT_DATA_SOURCE:
                getContentData();
                break;
            case TEST_DATA_SOURCE:
                getTestData();
        }
    }

    private void getTestData() {

    }

    private void getContentData() {
        ContentDataSource ds = ContentDataSource.getInstance(getApplicationContext());
        ArrayList<Session> sessions = ds.loadSessions();
        if (sessions.size() > 0) {
            long lastUpdateTime = 0;
            boolean needUpdate = false;
            // Only sessions whose getActive() is 1 count. For example, active sessions starting at
            // 500 and 900 plus an inactive one at 1200 give needUpdate true and lastUpdateTime
            // 900.
            for (Session session : sessions) {
                if (session.getActive() == 1) {
                    needUpdate = true;
                    if (session.getStartTime() > lastUpdateTime) {
                        lastUpdateTime = session.getStartTime();
                    }
                }
            }
            if (needUpdate) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "no sessions found");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }

    public static void setPollAlarm(Context context, boolean turnOn, int source) {
        Intent pollIntent = new Intent(context, PollService.class);
        pollIntent.putExtra(ALARM_INITIATOR, source);
        // Request code 0 with no flags returns any existing matching PendingIntent. Matching
        // ignores extras, so calls with different sources refer to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, pollIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (turnOn) {
            // The first trigger is the current wall-clock time, so polling starts immediately.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    POLL_INTERVAL, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not just the alarm, lets isPollAlarmOn see no
            // PendingIntent afterwards.
            pendingIntent.cancel();
        }
    }

    public static boolean isPollAlarmOn(Context context) {
        Intent intent = new Intent(context, PollService.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent. Because extras play no
        // part in matching, this finds the alarm whatever source it was set with.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);

        return pendingIntent != null;
    }

}
