/*
 * Drives MainActivity under Robolectric through one long scenario in which each step relies on the
 * state earlier steps left in the Settings and DataController singletons. Every user action is
 * followed by idle so that posted work and broadcasts land before the asserts. Helpers find pager
 * fragments by tag, drain the application's queue of started service intents to read the last
 * initiator, and build the FragmentsActivity that a menu action or click launched.
 */
package ru.draritix.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.services.DataService;

/**
 * The main screen: each tab opens, the record control starts and stops a session that the
 * Sessions tab shows, and the settings and manual screens open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same application instance backs Settings.getInstance and the shadow that records started
     * services and granted permissions.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MainActivity mActivity;

    @Test
    public void mainScreen() {
        // The controller's loads run at once, so the looper sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage state and permissions are set before the activity is built, so its setup already
        // sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // lastInitiator drains every service intent queued so far, so later checks see only starts
        // made after this point.
        assertEquals(DataService.SERVICE_MANUAL_START, lastInitiator());

        Class<?>[] tabs = {MainFragment.class, GraphFragment.class, SessionsFragment.class,
                StatsFragment.class, InfoFragment.class};
        TabLayout tabLayout = mActivity.findViewById(R.id.activity_main_tabs);
        // Every selection is followed by idle so the pager has created and resumed the fragment
        // before tab(i) looks it up by tag.
        for (int i = tabs.length - 1; i >= 0; i--) {
            tabLayout.getTabAt(i).select();
            idle();
            Fragment fragment = tab(i);
            assertTrue(tabs[i].isInstance(fragment) && fragment.isResumed() && fragment.getView().isShown());
        }

        Settings settings = Settings.getInstance(mApp);
        Menu menu = ((Toolbar) mActivity.findViewById(R.id.activity_main_toolbar)).getMenu();
        // The Sessions tab is shown before recording starts so that sessionList() finds its list
        // view.
        tabLayout.getTabAt(2).select();
        menu.performIdentifierAction(R.id.menu_main_record, 0);
        idle();
        assertTrue(settings.isDataRecordingRunning());
        assertEquals(DataService.SERVICE_MANUAL_START, lastInitiator());
        assertEquals("Stop", menu.findItem(R.id.menu_main_record).getTitle().toString());
        Session session = DataController.getInstance().getActiveSession();
        assertEquals(1, session.getActive());
        assertEquals(1, sessionList().getAdapter().getItemCount());

        // With auto-save off, stopping opens the name dialog instead of saving straight away.
        settings.setAutoSave(false);
        menu.performIdentifierAction(R.id.menu_main_record, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_sessions_editText_name)).setText(" Drive ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(settings.isDataRecordingRunning());
        // The service keeps monitoring for the open app.
        assertEquals(DataService.SERVICE_MANUAL_START, lastInitiator());
        assertEquals("Record", menu.findItem(R.id.menu_main_record).getTitle().toString());
        session = DataController.getInstance().getSafeSessions().get(0);
        assertEquals(0, session.getActive());
        assertEquals("Drive", ((TextView) sessionList().getChildAt(0)
                .findViewById(R.id.fragment_sessions_item_textView_name)).getText().toString());

        // The notification's Stop ends recording in the service, which then broadcasts.
        settings.setDataRecordingRunning(true);
        // Only the stored flag changed, so the menu is rebuilt to pick up the new title from
        // Settings.
        mActivity.invalidateOptionsMenu();
        idle();
        assertEquals("Stop", menu.findItem(R.id.menu_main_record).getTitle().toString());
        settings.setDataRecordingRunning(false);
        // The broadcast alone must restore the Record title, since the activity itself did not
        // stop anything here.
        mApp.sendBroadcast(new Intent(DataService.BROADCAST_STOP));
        idle();
        assertEquals("Record", menu.findItem(R.id.menu_main_record).getTitle().toString());
        assertEquals(DataService.SERVICE_MANUAL_START, lastInitiator());

        tabLayout.getTabAt(0).select();
        // While locked, the record action returns false, and neither a tap on tab 2 nor a swipe on
        // the pager may change the selected tab.
        mActivity.lockAccess(true, true);
        idle();
        assertFalse(menu.performIdentifierAction(R.id.menu_main_record, 0));
        touch(tabLayout.getTabAt(2).view, 1, 1);
        // A swipe along y = 10 through x = 300, 250, 150, 50, 0 and 0: down at 300, moves in
        // between, up at the last 0.
        touch(mActivity.findViewById(R.id.activity_main_pager), 300, 250, 150, 50, 0, 0);
        idle();
        assertEquals(0, tabLayout.getSelectedTabPosition());
        // Unlocked before the remaining menu and button actions, which would otherwise be refused.
        mActivity.lockAccess(false, false);
        idle();

        menu.performIdentifierAction(R.id.menu_main_settings, 0);
        assertTrue(screen() instanceof SettingsFragment);

        tabLayout.getTabAt(4).select();
        idle();
        tab(4).getView().findViewById(R.id.fragment_info_button_help).performClick();
        Fragment manual = screen();
        assertTrue(manual instanceof ManualFragment);
        assertTrue(manual.getView().isShown());

        // Exit must start the service once more with the forced-stop initiator and finish the
        // activity.
        menu.performIdentifierAction(R.id.menu_main_exit, 0);
        assertEquals(DataService.SERVICE_MANUAL_STOP_FORCED, lastInitiator());
        assertTrue(mActivity.isFinishing());
    }

    private void idle() {
        // Advances the main looper's clock by 100 ms, so messages posted with delays up to that
        // long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger down at the first x, moved through the others and lifted at the last. */
    private static void touch(View view, int... xs) {
        // Event times grow by 20 ms per point: with six points, down is at t and up at t + 100.
        // The y coordinate is always 10.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, xs[i], 10, 0));
        }
    }

    private Fragment tab(int position) {
        // The tag FragmentPagerAdapter gives its fragments, built from the pager's view id and the
        // page position.
        return mActivity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.activity_main_pager + ":" + position);
    }

    private RecyclerView sessionList() {
        return tab(2).getView().findViewById(R.id.fragment_sessions_recycle_view);
    }

    /** The last service start's initiator; earlier starts are dropped. */
    private int lastInitiator() {
        Intent intent = null;
        // Keeps only the last queued intent. If nothing was started since the previous drain,
        // intent stays null and the getIntExtra call throws.
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent.getIntExtra(DataService.SERVICE_INITIATOR, 0);
    }

    /** Opens the FragmentsActivity that the last click started and returns its fragment. */
    private Fragment screen() {
        // getNextStartedActivity consumes one started intent, so each call to screen() must follow
        // exactly one activity start.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        FragmentsActivity activity = Robolectric.buildActivity(FragmentsActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_settings_container);
    }
}
