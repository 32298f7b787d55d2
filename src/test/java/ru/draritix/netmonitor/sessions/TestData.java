/*
 * Helpers shared by the UI tests. reset prepares the Robolectric app, addSession writes a session
 * and its reports through the content provider, and open starts MainActivity at a tab. reset must
 * come first in each test, before addSession or open, because it clears singletons that would
 * otherwise keep an earlier test's database. idle, dialog and count advance the main looper, fetch
 * the newest dialog and count provider rows.
 */
package ru.draritix.netmonitor.sessions;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import ru.draritix.netmonitor.MainActivity;
import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.provider.ReportsFields;
import ru.draritix.netmonitor.services.FreshSingletons;

/**
 * Shared set-up of the sessions, settings and stats tests: a fresh app state with storage mounted,
 * sessions written through the provider, and the main screen opened at a tab.
 */
public final class TestData {
    /** Start time of every session. */
    public static final long T0 = 1500000000000L;

    /** The app's singletons keep the context of the test that made them, so each test starts anew. */
    public static Application reset() throws Exception {
        FreshSingletons.reset();
        // AsyncTasks run at once on the calling thread, so their results exist when the test
        // checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is reported as mounted, so code that checks the storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public Download folder lies under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Application app = RuntimeEnvironment.getApplication();
        // Phone and location permissions are granted up front, so screens that need them act as if
        // the user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /**
     * Stores a stopped session with one report per tech given (1 GSM, 2 WCDMA, 3 LTE, -1 unknown), each
     * at -97 dBm with a GPS fix, and the session's counters and histogram to match.
     */
    public static long addSession(String name, int... techs) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("sessionname", name);
        values.put("active", 0);
        values.put("starttime", T0);
        // One second per report, so n reports last n × 1000 ms.
        values.put("stoptime", T0 + 1000L * techs.length);
        values.put("simopname", "Op");
        long id = ContentUris.parseId(app.getContentResolver().insert(ReportsFields.SESSION_CONTENT_URI, values));
        // Slots 0 to 2 count techs 1 to 3, and slot 3 counts any negative tech. Example: techs 1,
        // 2, 2, -1 give {1, 2, 0, 1}.
        int[] counts = new int[4];
        long first = -1;
        long last = -1;
        for (int i = 0; i < techs.length; i++) {
            ContentValues report = new ContentValues();
            report.put("sessionid", id);
            report.put("report", i);
            report.put("systime", T0 + 1000L * i);
            report.put("simstate", 5);
            report.put("netopname", "Op");
            report.put("band", "-1");
            report.put("tech", techs[i]);
            report.put("mcc", 250);
            report.put("mnc", 1);
            report.put("lactac", 100);
            report.put("cid", 200 + i);
            report.put("rssi", -97);
            report.put("gps", 1);
            report.put("lat", 55.7 + 0.001 * i);
            report.put("long", 37.5);
            last = ContentUris.parseId(app.getContentResolver().insert(ReportsFields.REPORT_CONTENT_URI, report));
            // first keeps report 0's id and last ends as the final report's id, so startrepid and
            // stoprepid span the session. With no techs both stay -1.
            first = i == 0 ? last : first;
            counts[techs[i] < 0 ? 3 : techs[i] - 1]++;
        }
        // The counters need the report ids, so they go in a second write, an update on the
        // session's own URI.
        values.clear();
        values.put("startrepid", first);
        values.put("stoprepid", last);
        values.put("gsmrepnum", counts[0]);
        values.put("umtsrepnum", counts[1]);
        values.put("lterepnum", counts[2]);
        values.put("unknrepnum", counts[3]);
        // Every report is at -97 dBm, so these per-tech columns get the same counts as the totals.
        values.put("gsmrssi95", counts[0]);
        values.put("umtsrssi95", counts[1]);
        values.put("ltersrp95", counts[2]);
        app.getContentResolver().update(ContentUris.withAppendedId(ReportsFields.SESSION_CONTENT_URI, id), values, null, null);
        return id;
    }

    /** Opens the main screen at the given tab and returns the tab's fragment. */
    public static Fragment open(int tab) {
        // setup() takes the activity through create, start and resume, so its tabs and pager
        // exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.activity_main_tabs)).getTabAt(tab).select();
        idle();
        // The tag is the form FragmentPagerAdapter gives its pages, built from the pager id and
        // the position.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.activity_main_pager + ":" + tab);
    }

    public static void idle() {
        // Runs main-looper tasks due within the next 100 ms, so short posted delays are covered
        // too, not just tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static AlertDialog dialog() {
        // Returns the most recently shown dialog. The cast fails if the last dialog was not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static int count(Uri uri, String selection) {
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, null, null);
        // The cursor is closed before returning, so repeated counts don't leave cursors open.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
