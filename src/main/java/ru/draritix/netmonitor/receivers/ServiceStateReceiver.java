/*
 * Reacts to service-state broadcasts by reading "voiceRegState" from the extras and, when loss
 * notifications are enabled, posts one "network lost" notification per outage. A boolean under
 * NETWORK_AVAILABLE in the default shared preferences remembers whether the last known state was
 * in service. That flag suppresses repeat notifications while the outage lasts, and it is reset to
 * true (with the notification cancelled) once service returns or the feature is off. When
 * App.isAndroidO is true, the sound and vibration are also played directly on the main looper.
 * Each field is reassigned at the start of onReceive, which setNetworkAvailable relies on.
 */
package ru.draritix.netmonitor.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.draritix.netmonitor.App;
import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.model.Settings;

// BroadcastReceiverServiceState
// отработка состояния сервиса, уведомлений в строке состояния, др.
public class ServiceStateReceiver extends BroadcastReceiver {

    private static final String TAG = "ServiceStateReceiver";

    /**
     * The same ID is used for notify and cancel, so regaining service removes exactly the loss
     * notification.
     */
    public static final int NOTIFICATION_ID = 12345;
    /**
     * The default is true, so the very first loss after install or a data wipe is reported.
     */
    public static final String NETWORK_AVAILABLE = "NetworkAvailable";
    public static final boolean NETWORK_AVAILABLE_DEF_VALUE = true;

    private SharedPreferences mSharedPref;
    private Settings mSettings;
    private NotificationManagerCompat mNotificationManager;
    private Handler mHandlerMain;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        mSettings = Settings.getInstance(context.getApplicationContext());
        mHandlerMain = new Handler(Looper.getMainLooper());
        mNotificationManager = NotificationManagerCompat.from(context.getApplicationContext());

        if (mSharedPref.getBoolean(Settings.NETWORK_LOSS_NOTIFICATION, Settings.NETWORK_LOSS_NOTIFICATION_DEF_VALUE)) {
            // A missing key gives Integer.MAX_VALUE, which never equals STATE_IN_SERVICE, so a
            // broadcast without the value is treated as a loss.
            int voiceRegState = extras.getInt("voiceRegState", Integer.MAX_VALUE);
            if (voiceRegState != ServiceState.STATE_IN_SERVICE) {
                // сигнала нет
                if (mSharedPref.getBoolean(NETWORK_AVAILABLE, NETWORK_AVAILABLE_DEF_VALUE)) { //без этой проверки сработает каждый раз при изменении спутников и пр.
                    try {
                        // создаем уведомление
                        String soundUri = mSharedPref.getString(Settings.LOSS_NOTIFICATION_SOUND, Settings.LOSS_NOTIFICATION_SOUND_DEF_VALUE);
                        // A null sound preference skips building the notification entirely, yet
                        // the flag below is still cleared.
                        if (soundUri != null) {
                            Uri uri = Uri.parse(soundUri);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ru.draritix.netmonitor.LOSS");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                            // The pattern means no initial delay, then vibrate for 1000 ms.
                            long[] vPattern = new long[]{0, 1000};
                            String sTitle = context.getApplicationContext().getText(R.string.notif_lost_title).toString();
                            String sText = context.getApplicationContext().getText(R.string.notif_lost_at).toString() + " " + formatter.format(new Date(System.currentTimeMillis())); // дата в текст
                            builder.setTicker(sTitle)
                                    .setSmallIcon(R.drawable.ic_signal_cellular_off_black_24dp)
                                    .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                                    .setContentTitle(sTitle)
                                    .setContentText(sText) // текст уведомления
                                    .setAutoCancel(true) // автоматически закрыть уведомление после нажатия
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setWhen(0)
                                    .setSound(uri);
                            if (mSettings.isVibroLossNotification()) builder.setVibrate(vPattern); // Вибросигнал

                            Notification notification = builder.build();

                            mNotificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    } catch (Exception e) {
                        // A failure while building or posting is only logged, so the availability
                        // flag below is still updated.
                        e.printStackTrace();
                    }

                    // The flag is cleared after the attempt whether or not a notification was
                    // shown. Later out-of-service broadcasts in the same outage then fall through
                    // the check above.
                    setNetworkAvailable(false);

                    // здесь воспроизведение звука для 26+
                    String stringLossSoundUri = mSettings.getStringLossSoundUri();
                    // From Android O sound and vibration come from the notification channel, so
                    // the builder's setSound and setVibrate do not apply; the sound is played
                    // here directly, and the vibration when the setting asks for it.
                    if (App.isAndroidO && stringLossSoundUri != null) {
                        try {
                            // Both the ringtone and the vibrator are obtained before posting, so
                            // the Runnable captures them as effectively final locals.
                            Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(stringLossSoundUri));
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            // Playback and vibration run on the main looper rather than inside the
                            // broadcast callback itself.
                            mHandlerMain.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A one-shot 1000 ms at maximum amplitude matches the
                                    // vibration pattern the builder uses below Android O.
                                    if (mSettings.isVibroLossNotification()) v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.MAX_AMPLITUDE));
                                    r.play();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Back in service, the flag is re-armed so the next loss notifies again, and any
                // shown loss notification is cancelled.
                setNetworkAvailable(true);
            }
        } else {
            // формальности
            setNetworkAvailable(true);
        }
    } // Recive

    /**
     * This method depends on onReceive having set mSharedPref and mNotificationManager first.
     * commit writes synchronously, so the next broadcast reads the updated flag. Only true cancels
     * the notification, while false leaves any shown one in place.
     */
    public void setNetworkAvailable(boolean value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(NETWORK_AVAILABLE, value);
        editor.commit();
        if (value) mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
