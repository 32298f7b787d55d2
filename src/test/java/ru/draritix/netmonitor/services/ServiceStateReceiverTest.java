/*
 * Drives the service-state receiver directly with intents carrying a voice registration state,
 * then inspects the shadow notification manager and vibrator. The base class resets the singletons
 * around each test, so Settings starts from fresh preferences. Going by the assertions, state 1
 * posts the loss notification and state 0 clears it.
 */
package ru.draritix.netmonitor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.receivers.ServiceStateReceiver;

/**
 * The signal-loss notification: posted once when service is lost, cleared when it is back, and
 * only when the setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStateReceiverTest extends FreshSingletons {
    private Application mApp;
    private NotificationManager mNm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A new receiver handles each intent, so whatever decides not to notify twice lives outside
     * the receiver instance. Idling the main looper runs work the receiver posted before the
     * assertions look.
     */
    private void receive(int voiceRegState) {
        Intent intent = new Intent("android.intent.action.SERVICE_STATE");
        intent.putExtra("voiceRegState", voiceRegState);
        new ServiceStateReceiver().onReceive(mApp, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lossNotification() {
        Settings settings = Settings.getInstance(mApp);
        settings.setNetworkLossNotification(true);
        // The loss sound that the receiver plays on Android O and later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp,
                Uri.parse(settings.getStringLossSoundUri())), new ShadowMediaPlayer.MediaInfo());
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
        receive(1);
        // "Vibrate on network loss" is off by default.
        assertFalse(shadowOf(vibrator).isVibrating());
        Notification loss = shadowOf(mNm).getNotification(ServiceStateReceiver.NOTIFICATION_ID);
        assertEquals("ru.draritix.netmonitor.LOSS", loss.getChannelId());
        assertEquals(mApp.getString(R.string.notif_lost_title),
                loss.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After cancelling by hand, a second loss state must post nothing, so the notification is
        // shown once per loss and not once per intent.
        mNm.cancelAll();
        receive(1);
        assertNull(shadowOf(mNm).getNotification(ServiceStateReceiver.NOTIFICATION_ID));
        // Service coming back ends the loss, so the next loss, now with vibration on, notifies
        // again and vibrates.
        receive(0);
        settings.setVibroLossNotification(true);
        receive(1);
        assertEquals(1, shadowOf(mNm).size());
        assertTrue(shadowOf(vibrator).isVibrating());
        receive(0);
        // A size of 0 means the restored state removed the notification and nothing else was left
        // posted.
        assertEquals(0, shadowOf(mNm).size());
    }

    /**
     * The loss notification setting is off in fresh preferences, so a loss with untouched settings
     * posts nothing.
     */
    @Test
    public void noNotificationWhenDisabled() {
        receive(1);
        assertNull(shadowOf(mNm).getNotification(ServiceStateReceiver.NOTIFICATION_ID));
    }
}
