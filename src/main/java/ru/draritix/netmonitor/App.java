/*
 * Application subclass that keeps a static reference to itself, computes Android version flags
 * once at class load, and sets up notification channels at startup. The base context is passed to
 * Reflection.unseal right after attachment, which happens before onCreate. onCreate then stores
 * the instance, swaps the default English channel names for localized strings, installs a
 * StrictMode VM policy and creates the channels, in that order.
 */
package ru.draritix.netmonitor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import me.weishu.reflection.Reflection;

/**
 * Класс Application
 *
 */

public class App extends Application {
    /**
     * Channel IDs are final because each one identifies its channel to the system, while the
     * matching names are mutable defaults that onCreate reassigns from string resources.
     */
    public static final String CHANNEL_REC_ID = "ru.draritix.netmonitor.REC";
    public static String CHANNEL_REC_NAME = "Recording";
    public static final String CHANNEL_SS_ID = "ru.draritix.netmonitor.SS";
    public static String CHANNEL_SS_NAME = "Cell data";
    public static final String CHANNEL_MON_ID = "ru.draritix.netmonitor.MON";
    public static String CHANNEL_MON_NAME = "Monitoring";
    public static final String CHANNEL_LOSS_ID = "ru.draritix.netmonitor.LOSS";
    public static String CHANNEL_LOSS_NAME = "Signal loss";
    public static final String CHANNEL_FOREGROUND_ID = "ru.draritix.netmonitor.FOREGROUND";
    public static String CHANNEL_FOREGROUND_NAME = "Annoying notification";
    private static final String TAG = "App";
    /**
     * Assigned in onCreate, so it is null for any code that runs before the application is
     * created.
     */
    private static App mInstance;

    /*****************************************************************
     * Переменные с результатом проверки версии Android.
     *****************************************************************/
    public final static boolean isAndroidLMR1 = checkAndroidLMR1();
    public final static boolean isAndroidM = checkAndroidM();
    public final static boolean isAndroidN = checkAndroidN();
    public final static boolean isAndroidNMR1 = checkAndroidNMR1();
    public final static boolean isAndroidO = checkAndroidO();
    public final static boolean isAndroidQ = checkAndroidQ();

    /**
     * Создание приложения
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before createNotificationsChannels, which calls getSystemService through this
        // static field.
        mInstance = this;

        // The names have to be resolved before the channels are built, because the
        // NotificationChannel constructors read these static fields.
        CHANNEL_REC_NAME = getString(R.string.notification_channel_recording);
        CHANNEL_SS_NAME = getString(R.string.notification_channel_cell_data);
        CHANNEL_LOSS_NAME = getString(R.string.notification_channel_signal_loss);
        CHANNEL_FOREGROUND_NAME = getString(R.string.notification_channel_annoying);

        // A builder with nothing enabled produces a policy with no checks, and setVmPolicy
        // replaces whatever VM policy was active before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        createNotificationsChannels();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Reflection.unseal(base);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized App getInstance() {
        return mInstance;
    }

    private static boolean checkAndroidLMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private static boolean checkAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean checkAndroidN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static boolean checkAndroidNMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    private static boolean checkAndroidO() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    private static boolean checkAndroidQ() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * Channels exist only on API 26 and later, so nothing is done below that level. Four channels
     * are created at low importance with badges hidden, and they differ only in whether lights are
     * on.
     */
    private static synchronized void createNotificationsChannels() {
        if (isAndroidO) {
            NotificationManager notificationManager =
                    (NotificationManager) mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channelRec = new NotificationChannel(CHANNEL_REC_ID,
                    CHANNEL_REC_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationChannel channelSs = new NotificationChannel(CHANNEL_SS_ID,
                    CHANNEL_SS_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationChannel channelLoss = new NotificationChannel(CHANNEL_LOSS_ID,
                    CHANNEL_LOSS_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationChannel channelForeground = new NotificationChannel(CHANNEL_FOREGROUND_ID,
                    CHANNEL_FOREGROUND_NAME, NotificationManager.IMPORTANCE_LOW);

            channelRec.enableLights(false);
            channelRec.setShowBadge(false);
            notificationManager.createNotificationChannel(channelRec);

            channelSs.enableLights(false);
            channelSs.setShowBadge(false);
            notificationManager.createNotificationChannel(channelSs);

            // The signal-loss channel is the only one created here with lights enabled.
            channelLoss.enableLights(true);
            channelLoss.setShowBadge(false);
            notificationManager.createNotificationChannel(channelLoss);

            channelForeground.enableLights(false);
            channelForeground.setShowBadge(false);
            notificationManager.createNotificationChannel(channelForeground);
        }
    }

}
