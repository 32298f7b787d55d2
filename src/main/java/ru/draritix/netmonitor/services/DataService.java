/*
 * Runs as a long-lived Android service that samples cell data on a repeating timer and drives the
 * home-screen widgets and a signal-strength notification. onStartCommand reads a start code from
 * the intent and either keeps collecting through startCollectData or stops the service.
 * startCollectData picks recording mode (wake lock, location listeners, ongoing notification with
 * a Stop action) or monitoring mode (timer only while the screen is on). Each timer tick calls
 * getData, which asks ContentDataSource to fetch and store data. Broadcasts of
 * ContentDataSource.BROADCAST_CELL_DATA reach mCellBroadcastReceiver, which caches the report and
 * refreshes widgets and the notification. A non-null mHandler marks a running timer, and
 * isStopping and isForceClose decide whether a stopping instance gets restarted.
 */
package ru.draritix.netmonitor.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ru.draritix.netmonitor.App;
import ru.draritix.netmonitor.MainActivity;
import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.SignalStrengthIcon;
import ru.draritix.netmonitor.WidgetFourOne;
import ru.draritix.netmonitor.WidgetTwoOne;
import ru.draritix.netmonitor.model.BtsRecord;
import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.utils.CrashHandler;

/**
 * Unbound service (onBind returns null), driven only by start intents; it also listens to default
 * shared preferences so changes to the sampling interval and the notification switch apply without
 * a restart.
 */
public class DataService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Intent extra that carries one of the SERVICE_* start codes; an intent without it reads as 0,
     * which onStartCommand handles on its default path.
     */
    public static final String SERVICE_INITIATOR = "ru.draritix.netmonitor.services.dataservice.initiator";
    public static final String GROUP_SS = "GROUP_SS";
    public static final String BROADCAST_STOP = "ru.draritix.netmonitor.action.STOP_DATA_SERVICE";

    /**
     * Only MANUAL_START requests location listeners; WIDGET_START, NULL_INTENT_START, TASK_KILLED
     * and BOOT_START have no case of their own in onStartCommand and all take the default path,
     * startCollectData(false).
     */
    public static final int SERVICE_MANUAL_START = 1;
    public static final int SERVICE_WIDGET_START = 2;
    public static final int SERVICE_STOP_FROM_NOTIFICATION = 3;
    public static final int SERVICE_NULL_INTENT_START = 4;
    public static final int SERVICE_MANUAL_STOP_FROM_APP = 5;
    public static final int SERVICE_MANUAL_STOP_FROM_WIDGET = 6;
    public static final int SERVICE_TASK_KILLED = 7;
    public static final int SERVICE_MANUAL_STOP_FORCED = 8;
    public static final int SERVICE_BOOT_START = 9;

    /**
     * The signal notification uses its own request code so its activity PendingIntent, created
     * with FLAG_CANCEL_CURRENT, does not replace the one shared by the recording and foreground
     * notifications.
     */
    public static final int REQUEST_CODE_MAIN_NOTIFICATION = 1;
    public static final int REQUEST_CODE_SS_NOTIFICATION = 2;

    /**
     * Separate ids let the recording, signal and foreground notifications be posted and cancelled
     * independently.
     */
    private static final int NOTIFICATION = 520;
    private static final int NOTIFICATION_SS = 435;
    private static final int NOTIFICATION_FOREGROUND = 511;
    /**
     * Milliseconds added after each whole second when scheduling samples; onStartCommand also uses
     * OFFSET >> 3, that is 100 ms, as its restart delay.
     */
    private static final long OFFSET = 800L;

    private final String TAG = DataService.class.getSimpleName();

    /**
     * Reused by generateNotification and emptied with setLength(0) at each call, so no text
     * carries over between broadcasts.
     */
    private StringBuilder mStringBuilderTitle = new StringBuilder();
    private StringBuilder mStringBuilderNotification = new StringBuilder();

    private Context mContext;

    /**
     * mHandler is non-null exactly while the sampling timer is scheduled; the screen receiver and
     * onDestroy set it back to null, and the cell receiver ignores broadcasts while it is null.
     * mHandlerMain always posts to the main looper.
     */
    private Handler mHandler;
    private Handler mHandlerMain;
    private Runnable mRunnable;

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Set just before stopSelf; while it is true, onStartCommand does no work and only schedules a
     * restart. A new instance starts with it false.
     */
    private volatile boolean isStopping = false;
    /**
     * Set only by SERVICE_MANUAL_STOP_FORCED; it suppresses both the delayed restart in
     * onStartCommand and the alarm restart in onTaskRemoved.
     */
    private boolean isForceClose;

    /**
     * Tracks whether location listeners are set, so they are set once and released once across
     * mode switches and onDestroy.
     */
    private boolean isLocReceiverRegistred;

    /**
     * Seconds between samples; the timer runnable reads it at every reschedule, so a new value
     * from onSharedPreferenceChanged takes effect from the next tick.
     */
    private int mSamplingInterval;

    private Settings mSettings;

    private BroadcastReceiver mCellBroadcastReceiver;
    private BroadcastReceiver mScreenBroadcastReceiver;

    private CellDataProcessor mCellDataProcessor;
    private ContentDataSource mContentDataSource;

    private NotificationManagerCompat mNotificationManager;

    @Override
    public void onCreate() {
        // Creates the processor, settings, receivers and timer runnable; the screen receiver is
        // registered here, while the cell receiver is only built and is registered later from
        // onStartCommand or the preference listener.
        super.onCreate();
        isForceClose = false;

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this service.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        mCellDataProcessor = CellDataProcessor.getInstance(getApplicationContext());
        mCellDataProcessor.setSignalListener();

        mSettings = Settings.getInstance(getApplicationContext());
        mSamplingInterval = mSettings.getSamplingInterval();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Paired with the unregister call at the start of onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);

        mContext = this;
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());

        mHandlerMain = new Handler(Looper.getMainLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // getData runs before the next tick is scheduled. Example of the delay: interval 5
                // s and a current time ending in .300 give 5000 - 300 + 800 = 5500 ms, so the next
                // tick lands 0.800 s past a whole second.
                getData();

                // next sample is aligned to the start of a second, shifted by OFFSET
                mHandler.postDelayed(mRunnable, (mSamplingInterval * 1000)
                        - System.currentTimeMillis() % 1000L + OFFSET);
            }
        };

        // Reacts only when recording is off, because recording holds a wake lock and samples
        // regardless of the screen. Screen on starts the timer; screen off stops it, clears
        // mHandler and removes the signal notification.
        mScreenBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!mSettings.isDataRecordingRunning()) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        startPeriodicalTimer();
                    } else {
                        if (mHandler != null && mRunnable != null) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler = null;
                        }
                        if (mNotificationManager != null) {
                            mNotificationManager.cancel(NOTIFICATION_SS);
                        }
                    }
                }
            }
        };
        // Registered for the whole life of the instance and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenBroadcastReceiver, filter);

        // Caches the extras of each cell-data broadcast, refreshes both widget sizes on the main
        // thread and rebuilds the signal notification when that setting is on.
        mCellBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null mHandler means sampling is paused (for example screen off in monitoring
                // mode), so broadcasts are dropped rather than shown.
                if (mHandler == null
                        || mSettings == null
                        || mNotificationManager == null) {
                    return;
                }
                if (intent != null) {
                    // Stored in fields, not locals, because generateNotification and the posted
                    // widget runnable both read them; the runnable reads the fields when it runs.
                    mBroadcastReport = intent.getParcelableExtra(ContentDataSource.REPORT);
                    mBroadcastOperatorName = intent.getStringExtra(ContentDataSource.OPERATOR_NAME);
                    mBroadcastBtsRecord = intent.getParcelableExtra(ContentDataSource.BTS_RECORD);
                } else {
                    return;
                }
                mHandlerMain.post(new Runnable() {
                    @Override
                    public void run() {
                        WidgetTwoOne.updateWidget(mContext, mBroadcastReport, mBroadcastOperatorName);
                        WidgetFourOne.updateWidget(mContext, mBroadcastReport, mBroadcastOperatorName, mBroadcastBtsRecord);
                    }
                });

                if (mSettings.isNotification()) {
                    generateNotification();
                }
            }
        };
    }

    /**
     * Creates a handler only when none exists, so repeated screen-on events or start commands
     * never stack two runnables; the first sample runs at once. The handler binds to the calling
     * thread's looper, and the callers here run on the main thread.
     */
    private void startPeriodicalTimer() {
        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 0);
        }
    }

    private BtsRecord mBroadcastBtsRecord;
    private Report mBroadcastReport;
    private String mBroadcastOperatorName;

    /**
     * Builds the signal notification from the cached report. Example: active SIM 0, LTE, band "7",
     * arfcn 3000, node id 12345, cid 10 gives the title "SIM1: L7 arfcn:3000 eNb:12345 cid:10" and
     * text "operator / network operator".
     */
    private void generateNotification() {
        mStringBuilderTitle.setLength(0);
        mStringBuilderNotification.setLength(0);

        Settings settings = mSettings;
        // The settings value is shifted by one for display, so an active SIM of 0 shows as SIM1.
        int simNumber = 2;
        if (settings != null) {
            simNumber = settings.getActiveSim() + 1;
        }
        mStringBuilderTitle.append("SIM").append(simNumber).append(": ");
        int iconId = R.drawable.ic_clear_black_24dp;
        // When the SIM is not ready, the notification keeps the clear icon, a title of only "SIMn:
        // " and empty text.
        if (mBroadcastReport.getSimState() == TelephonyManager.SIM_STATE_READY) {
            iconId = SignalStrengthIcon.getIcon(mBroadcastReport.getRssi());
            switch (mBroadcastReport.getTech()) {
                case CellDataProcessor.GSM: {
                    // A band equal to the string form of ContentDataSource.UNDEFINED shows the
                    // full technology name; any other band shows a one-letter prefix plus the
                    // trimmed band. Technologies other than these three add nothing.
                    if (mBroadcastReport.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        mStringBuilderTitle.append("GSM");
                    } else {
                        mStringBuilderTitle.append("G").append(mBroadcastReport.getBand().trim());
                    }
                }
                break;
                case CellDataProcessor.WCDMA: {
                    if (mBroadcastReport.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        mStringBuilderTitle.append("WCDMA");
                    } else {
                        mStringBuilderTitle.append("U").append(mBroadcastReport.getBand().trim());
                    }
                }
                break;
                case CellDataProcessor.LTE: {
                    if (mBroadcastReport.getBand().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                        mStringBuilderTitle.append("LTE");
                    } else {
                        mStringBuilderTitle.append("L").append(mBroadcastReport.getBand().trim());
                    }
                }
                break;
            }
            // Negative values and Integer.MAX_VALUE are left out of the title; eNb is added only
            // for LTE.
            if (mBroadcastReport.getArfcn() >= 0 && mBroadcastReport.getArfcn() != Integer.MAX_VALUE) {
                mStringBuilderTitle.append(" arfcn:").append(mBroadcastReport.getArfcn());
            }
            if (mBroadcastReport.getTech() == CellDataProcessor.LTE && mBroadcastReport.getNodeId() != Integer.MAX_VALUE) {
                mStringBuilderTitle.append(" eNb:").append(mBroadcastReport.getNodeId());
            }
            if (mBroadcastReport.getCid() >= 0 && mBroadcastReport.getCid() != Integer.MAX_VALUE) {
                mStringBuilderTitle.append(" cid:").append(mBroadcastReport.getCid());
            }

            // Either name equal to the UNDEFINED string is shown as "----", so the text always
            // keeps the "a / b" shape.
            if (!mBroadcastOperatorName.equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                mStringBuilderNotification.append(mBroadcastOperatorName).append(" / ");
            } else {
                mStringBuilderNotification.append("---- / ");
            }
            if (!mBroadcastReport.getNetOpName().equals(Integer.toString(ContentDataSource.UNDEFINED))) {
                mStringBuilderNotification.append(mBroadcastReport.getNetOpName());
            } else {
                mStringBuilderNotification.append("----");
            }
        }
        showSignalNotification(mStringBuilderTitle.toString(), mStringBuilderNotification.toString(), iconId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every path that keeps collecting returns START_STICKY; stop paths fall through to the
        // super call at the end.
        int startInitiator;

        // A sticky service restarted by the system receives a null intent, which maps to
        // SERVICE_NULL_INTENT_START and takes the default path.
        if (intent != null) {
            startInitiator = intent.getIntExtra(SERVICE_INITIATOR, 0);
        } else {
            startInitiator = SERVICE_NULL_INTENT_START;
        }

        // With OFFSET at 800 ms, the restart is posted 100 ms later; a forced close drops the
        // start request instead.
        if (isStopping) {
            if (!isForceClose) {
                // service is going down: restart it shortly with the same initiator
                final Intent localIntent = new Intent(mContext.getApplicationContext(), DataService.class);
                localIntent.putExtra(SERVICE_INITIATOR, startInitiator);
                mHandlerMain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startService(localIntent);
                    }
                }, OFFSET >> 3);
            }
            return START_STICKY;
        }

        // On Android O and later, every start command puts the service into the foreground with
        // the separate foreground notification before any other work.
        if (App.isAndroidO) {
            goForeground();
        }

        boolean noWidgets;

        // noWidgets is true only when neither WidgetTwoOne nor WidgetFourOne has any instance, so
        // !noWidgets means at least one widget still needs data.
        noWidgets = isWidgetsNotPresent();

        // The receiver is needed only if the signal notification or a widget consumes broadcasts;
        // the permission argument limits delivery to senders holding PERMISSION_CELL_DATA.
        if (mSettings.isNotification() || !noWidgets) {
            registerReceiver(mCellBroadcastReceiver, new IntentFilter(ContentDataSource.BROADCAST_CELL_DATA),
                    ContentDataSource.PERMISSION_CELL_DATA, null);
        }

        switch (startInitiator) {
            // Manual start is the only case that asks for location listeners in monitoring mode.
            case SERVICE_MANUAL_START: {
                startCollectData(true);
                return START_STICKY;
            }
            // Stop from the notification's action: ends active sessions, clears the recording flag
            // and sends BROADCAST_STOP for other components, then drops to monitoring if widgets
            // or the notification still need data, or stops the service.
            case SERVICE_STOP_FROM_NOTIFICATION: {

                clearSessionsActiveState();
                mSettings.setDataRecordingRunning(false);
                Intent intentStop = new Intent();
                intentStop.setAction(BROADCAST_STOP);
                sendBroadcast(intentStop);

                if (!noWidgets || mSettings.isNotification()) {
                    startCollectData(false);
                    return START_STICKY;
                } else {
                    isStopping = true;
                    stopSelf();
                }
            }
            break;
            // Acts only once the recording flag is already off; while it is still on, nothing
            // changes and control reaches the super call.
            case SERVICE_MANUAL_STOP_FROM_APP: {
                if (!mSettings.isDataRecordingRunning()) {
                    clearSessionsActiveState();
                    if (!noWidgets || mSettings.isNotification()) {
                        startCollectData(false);
                        return START_STICKY;
                    } else {
                        isStopping = true;
                        stopSelf();
                    }
                }
            }
            break;
            // Stops the service only when nothing needs data: no recording, no signal notification
            // and no widgets; otherwise it keeps monitoring.
            case SERVICE_MANUAL_STOP_FROM_WIDGET: {
                if (mSettings.isDataRecordingRunning() || mSettings.isNotification() || !noWidgets) {
                    startCollectData(false);
                    return START_STICKY;
                } else {
                    clearSessionsActiveState();
                    isStopping = true;
                    stopSelf();
                }
            }
            break;
            // Forced stop skips the session and flag handling of the other stop cases and blocks
            // every restart path.
            case SERVICE_MANUAL_STOP_FORCED: {
                isForceClose = true;
                isStopping = true;
                stopSelf();
            }
            break;
            // All other start codes, including 0 for a missing extra, resume monitoring or
            // recording without requesting location.
            default: {
                startCollectData(false);
                return START_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Counts placed instances of both widget providers; true only if both counts are zero.
     */
    private boolean isWidgetsNotPresent() {
        int[] allWidgetIds = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, WidgetTwoOne.class));
        int[] allWidgetIds4x1 = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, WidgetFourOne.class));
        return allWidgetIds.length == 0 && allWidgetIds4x1.length == 0;
    }

    /**
     * Re-registers the signal listener and drops any held wake lock before choosing a mode, so
     * switching from recording to monitoring never leaves the old wake lock held.
     */
    private void startCollectData(boolean isRequestForLocation) {
        if (mCellDataProcessor != null) {
            mCellDataProcessor.releaseSignalListener();
            mCellDataProcessor.setSignalListener();
        }

        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        if (mSettings.isDataRecordingRunning()) {
            initForRecording();
        } else {
            clearSessionsActiveState();
            initForMonitoring(isRequestForLocation);
        }
    }

    /**
     * Fetches the ContentDataSource singleton into mContentDataSource and ends its sessions;
     * called from both stop paths and monitoring setup.
     */
    private void clearSessionsActiveState() {
        mContentDataSource = ContentDataSource.getInstance(mContext.getApplicationContext());
        mContentDataSource.stopSessions();
    }

    /**
     * Monitoring mode: location listeners follow the request flag (on for a manual start, off
     * otherwise), and sampling starts only if the screen is on; otherwise the screen receiver
     * starts it later.
     */
    private void initForMonitoring(boolean isRequestForLocation) {
        if (mCellDataProcessor != null) {
            if (isLocReceiverRegistred) {
                if (!isRequestForLocation) {
                    isLocReceiverRegistred = false;
                    mCellDataProcessor.releaseLocationListeners();
                }
            } else {
                if (isRequestForLocation) {
                    mCellDataProcessor.setLocationListeners();
                    isLocReceiverRegistred = true;
                }
            }
        }


        boolean isScreenOn;

        // isInteractive needs API 20; older devices fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = mPowerManager.isInteractive();
        } else {
            isScreenOn = mPowerManager.isScreenOn();
        }

        if (isScreenOn) {
            startPeriodicalTimer();
        }

        // On O and later only the recording notification is cancelled, so the foreground
        // notification stays; before O, stopForeground removes the recording notification that
        // served as the foreground one.
        if (App.isAndroidO) {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION);
            }
        } else {
            stopForeground(true);
        }
    }

    /**
     * Recording mode: location listeners always on, the ongoing recording notification shown, a
     * wake lock taken and the timer started whatever the screen state.
     */
    private void initForRecording() {

        if (mCellDataProcessor != null) {
            if (!isLocReceiverRegistred) {
                mCellDataProcessor.setLocationListeners();
                isLocReceiverRegistred = true;
            }
        }

        // The dim setting selects SCREEN_DIM_WAKE_LOCK, which keeps the screen dimly lit, instead
        // of PARTIAL_WAKE_LOCK, which keeps only the CPU running. The lock has no timeout and is
        // released in startCollectData or onDestroy.
        if (mSettings.isDimmed()) {
            showNotification(getText(R.string.notif_text_dimmed));
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        } else {
            showNotification(getText(R.string.notif_text));
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        mWakeLock.acquire();
        startPeriodicalTimer();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // When the user swipes the task away, an alarm restarts the service 3000 ms later with
        // SERVICE_TASK_KILLED, which takes the default path; ELAPSED_REALTIME does not wake a
        // sleeping device to fire it.
        if (!isForceClose) {
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent localIntent = new Intent(getApplicationContext(), DataService.class);
            localIntent.putExtra(SERVICE_INITIATOR, SERVICE_TASK_KILLED);
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_MAIN_NOTIFICATION,
                    localIntent, 0);
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 3000, restartServicePendingIntent);
        }

    }

    @Override
    public void onDestroy() {
        // Each unregister sits in a try because the cell receiver is registered only under some
        // conditions, and unregistering a receiver that is not registered throws.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (mCellBroadcastReceiver != null) {
            try {
                unregisterReceiver(mCellBroadcastReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (mScreenBroadcastReceiver != null) {
            try {
                unregisterReceiver(mScreenBroadcastReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (mCellDataProcessor != null) {
            mCellDataProcessor.releaseSignalListener();
            if (isLocReceiverRegistred) {
                mCellDataProcessor.releaseLocationListeners();
                isLocReceiverRegistred = false;
            }
        }

        // Stops the timer before the notifications are removed so no tick runs after teardown.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        stopForeground(true);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION);
            mNotificationManager.cancel(NOTIFICATION_SS);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Recording notification, whose tap opens the main activity and whose Stop action sends
     * SERVICE_STOP_FROM_NOTIFICATION back to onStartCommand. On O and later it is a plain
     * notification because goForeground already holds the foreground slot; before O it becomes the
     * foreground notification.
     */
    private void showNotification(CharSequence message) {
        Intent in = new Intent(this, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setAction(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent notPendingIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE_MAIN_NOTIFICATION, in,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentStop = new Intent(this, DataService.class);
        intentStop.putExtra(DataService.SERVICE_INITIATOR, SERVICE_STOP_FROM_NOTIFICATION);
        PendingIntent actionPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intentStop,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ru.draritix.netmonitor.REC");
        builder.setTicker(getText(R.string.notif_title))
                .setSmallIcon(R.drawable.ic_network_check_white_24dp)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(getText(R.string.notif_title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(notPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0)
                .addAction(R.drawable.ic_stop_white_24dp, getString(R.string.notification_stop), actionPendingIntent);

        Notification notification = builder.build();
        if (App.isAndroidO) {
            mNotificationManager.notify(NOTIFICATION, notification);
        } else {
            startForeground(NOTIFICATION, notification);
        }
    }

    /**
     * Minimal notification used only to satisfy the foreground requirement on Android O and later;
     * it carries no Stop action.
     */
    private void goForeground() {
        CharSequence message = getString(R.string.notif_fofeground_text);

        Intent in = new Intent(this, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setAction(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent notPendingIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE_MAIN_NOTIFICATION, in,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ru.draritix.netmonitor.FOREGROUND");
        builder.setTicker(getText(R.string.notif_title))
                .setSmallIcon(R.drawable.ic_network_check_white_24dp)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(getText(R.string.notif_title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(notPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setShowWhen(false)
                .setWhen(0);

        Notification notification = builder.build();

        startForeground(NOTIFICATION_FOREGROUND, notification);
    }

    /**
     * status is the small-icon resource, so the signal level shows in the status bar; the
     * notification is ongoing and only cancelled by the screen receiver, the preference listener
     * or onDestroy.
     */
    private void showSignalNotification(CharSequence title, CharSequence message, int status) {
        Intent in = new Intent(this, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setAction(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent notPendingIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE_SS_NOTIFICATION, in,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ru.draritix.netmonitor.SS");
        builder.setTicker(getText(R.string.notif_title))
                .setSmallIcon(status)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(notPendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0);

        Notification notification = builder.build();
        mNotificationManager.notify(NOTIFICATION_SS, notification);
    }

    /**
     * Skips a tick while a previous store is still running, so slow writes never overlap; the
     * current screen state is passed through to the data source.
     */
    private void getData() {
        mContentDataSource = ContentDataSource.getInstance(mContext.getApplicationContext());
        if (!mContentDataSource.isStoreOngoing()) {
            boolean isScreenOn = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = mPowerManager.isInteractive();
            } else {
                isScreenOn = mPowerManager.isScreenOn();
            }
            mContentDataSource.getAndStoreData(isScreenOn);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The new interval only changes the delay of the next reschedule; the tick already pending
        // keeps its time.
        if (Settings.SAMPLING_INTERVAL.equals(key)) {
            if (mSettings != null) {
                mSamplingInterval = mSettings.getSamplingInterval();
            }
        }
        // Turning the signal notification off removes the notification that is showing, and stops
        // cell broadcasts unless a widget still needs them.
        if (Settings.NOTIFICATION.equals(key)) {
            if (mSettings != null) {
                if (mSettings.isNotification()) {
                    registerReceiver(mCellBroadcastReceiver, new IntentFilter(ContentDataSource.BROADCAST_CELL_DATA),
                            ContentDataSource.PERMISSION_CELL_DATA, null);
                } else {
                    if (mCellBroadcastReceiver != null && isWidgetsNotPresent()) {
                        try {
                            unregisterReceiver(mCellBroadcastReceiver);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFICATION_SS);
                    }
                }
            }
        }
    }
}
