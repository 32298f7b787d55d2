/*
 * Starts DataService and related components with the LTE phone from CellDataTest and checks what
 * sampling produces. That covers reports in the active session, the recording and signal
 * notifications, wake locks, ContentDataSource's store-in-progress flag, stopping from the
 * notification and starting at boot. Storing runs on another thread while notifications and timed
 * work run on the main looper, so checks go through await, which both waits in real time and
 * advances the looper clock. Settings changed after start act on the service that is already
 * running.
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
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.WidgetTwoOne;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.receivers.BootCompleteReceiver;

/**
 * DataService's sampling: recording stores into the active session, monitoring feeds the signal
 * notification, and the settings listener and the notification's Stop act on a running service.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest extends FreshSingletons {
    private Application mApp;
    private Settings mSettings;
    private ContentDataSource mSource;
    private NotificationManager mNm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        CellDataTest.ltePhone(mApp);
        mSettings = Settings.getInstance(mApp);
        mSource = ContentDataSource.getInstance(mApp);
        mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ServiceController<DataService> start(int initiator) {
        Intent intent = new Intent(mApp, DataService.class);
        intent.putExtra(DataService.SERVICE_INITIATOR, initiator);
        // create is followed by a start command with flags 0 and start id 1; the initiator extra
        // tells the service what started it.
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper, and its clock, until the condition holds; samples store on a thread. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds: a 10 ms real sleep lets the storing thread progress, and moving the
        // looper 100 ms forward runs timed work such as periodic samples, about 30 s of looper
        // time in all. The final assert evaluates the condition again, so a timeout fails with it
        // false.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    @Test
    public void recordingStoresIntoActiveSession() throws Exception {
        // Recording is flagged and a session created before start, so the service stores into that
        // session.
        mSettings.setDataRecordingRunning(true);
        final long id = mSource.createSession().getId();
        start(DataService.SERVICE_MANUAL_START);
        await(() -> mSource.loadReports(id).size() > 0);
        Report report = mSource.loadReports(id).get(0);
        assertEquals(3, report.getTech());
        // The values come from ltePhone's serving cell: CI 123457 gives cid 65, and RSRP -95 is
        // the report's rssi.
        assertEquals(65, report.getCid());
        assertEquals(-95, report.getRssi());
        Session session = mSource.loadSessions().get(0);
        assertEquals(id, session.getId());
        assertEquals(report.getId(), session.getStartRepId());
        assertTrue(session.getLteRepNum() > 0);
        // While recording, notification 520 is on the REC channel and the latest wake lock is
        // held.
        Notification recording = shadowOf(mNm).getNotification(520);
        assertEquals("ru.draritix.netmonitor.REC", recording.getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Switched on in the settings, the signal notification follows the samples; off, it goes,
     * while a placed widget still gets the samples.
     */
    @Test
    public void signalNotificationFollowsSetting() throws Exception {
        // A placed widget gives the service a consumer of samples besides the notification.
        shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(WidgetTwoOne.class, R.layout.widget_two_one);
        start(DataService.SERVICE_WIDGET_START);
        // Changed after start, so the settings listener has to act on the running service.
        mSettings.setNotification(true);
        await(() -> shadowOf(mNm).getNotification(435) != null);
        Notification ss = shadowOf(mNm).getNotification(435);
        // The title is built from the LTE cell: band 1800, EARFCN 1300, node 482 and cid 65.
        assertEquals("SIM1: L1800 arfcn:1300 eNb:482 cid:65",
                ss.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // SIM operator name first, then network operator name.
        assertEquals("MTS / Beeline", ss.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the one expected for -95.
        assertEquals(R.drawable.ss095, ss.getSmallIcon().getResId());
        // With recording not set, the recording notification is absent.
        assertNull(shadowOf(mNm).getNotification(520));

        mSettings.setNotification(false);
        // The notification is removed as soon as the setting changes, without idling the looper.
        assertNull(shadowOf(mNm).getNotification(435));
        // The cell data receiver stays registered, so the widget keeps getting samples.
        assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(ContentDataSource.BROADCAST_CELL_DATA)));
    }

    /** Polls queued together share one wake lock, and it goes with the service. */
    @Test
    public void pollWakeLockReleasedWithService() {
        Intent poll = new Intent(mApp, PollService.class);
        IntentServiceController<PollService> controller = Robolectric.buildIntentService(PollService.class, poll)
                .create().handleIntent();
        // Captured after the first intent, before the second one is handled.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.handleIntent().destroy();
        // The wake lock taken for the first poll must be released once the service is destroyed.
        assertFalse(first.isHeld());
    }

    /** DataService skips a sample while the previous one is being stored. */
    @Test
    public void storeInProgressUntilStored() throws Exception {
        // The flag is already set when getAndStoreData returns and is cleared only after the store
        // finishes.
        mSource.getAndStoreData(true);
        assertTrue(mSource.isStoreOngoing());
        await(() -> !mSource.isStoreOngoing());
    }

    /** A sample asked for while a store has begun does not wait for it, so neither blocks. */
    @Test
    public void sampleDuringStoreDoesNotBlock() throws Exception {
        // The private field is reached by reflection because its monitor is the lock the store
        // holds while running.
        Field runnable = ContentDataSource.class.getDeclaredField("runnable");
        runnable.setAccessible(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Holding the store's lock stands for a store thread that has entered run.
        synchronized (runnable.get(mSource)) {
            // If the sample waited for the lock held here, get would time out after 5 s and fail
            // the check instead of hanging.
            executor.submit(() -> mSource.getAndStoreData(true)).get(5, TimeUnit.SECONDS);
        }
        executor.shutdown();
        // The lock has been released by now, so the pending store completes and clears the flag.
        await(() -> !mSource.isStoreOngoing());
    }

    /** The notification's Stop ends recording and tells the app; with nothing to feed, it stops. */
    @Test
    public void stopFromNotification() throws Exception {
        mSettings.setDataRecordingRunning(true);
        mSource.createSession();
        ServiceController<DataService> controller = start(DataService.SERVICE_STOP_FROM_NOTIFICATION);
        // The recording flag is cleared during the start command itself, before any looper idling.
        assertFalse(mSettings.isDataRecordingRunning());
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(intent -> DataService.BROADCAST_STOP.equals(intent.getAction())));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The session is closed later, so this waits for its active flag to drop to 0.
        await(() -> mSource.loadSessions().get(0).getActive() == 0);
    }

    /** At boot DataService starts only when AutoStartSession is set. */
    @Test
    public void bootStartFollowsSetting() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootCompleteReceiver().onReceive(mApp, boot);
        // Ten seconds of looper time cover a delayed start; getNextStartedService also removes the
        // intent it returns, so the later check sees only the second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(mApp).getNextStartedService());

        mSettings.setAutoStart(true);
        new BootCompleteReceiver().onReceive(mApp, boot);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // getIntExtra falls back to 0 when the intent carries no initiator.
        assertEquals(DataService.SERVICE_BOOT_START, shadowOf(mApp).getNextStartedService()
                .getIntExtra(DataService.SERVICE_INITIATOR, 0));
    }
}
