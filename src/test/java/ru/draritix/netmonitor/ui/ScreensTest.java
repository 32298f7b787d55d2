/*
 * Drives the app's recording path end to end under Robolectric, then checks the screens that read
 * the stored data. setUpDevice fakes a ready SIM, granted permissions, two GSM cells, an enabled
 * GPS provider and one BTS row. sample delivers a fix and stores one report, and record wraps
 * sample in a DataController session, waiting on listener flags after each step. The tests then
 * host MainFragment, FragmentsActivity and MapsActivity and read their text views, chart data,
 * adapters, dialogs and started intents, and read the shapes on the map by reflection. mNotified
 * is the only state shared between the DataController listener and await, and AsyncTasks run
 * inline unless a test swaps the executor.
 */
package ru.draritix.netmonitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.draritix.netmonitor.FragmentsActivity;
import ru.draritix.netmonitor.GraphFragment;
import ru.draritix.netmonitor.MainFragment;
import ru.draritix.netmonitor.MapsActivity;
import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.RecyclerViewAdapter;
import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.provider.ReportsFields;
import ru.draritix.netmonitor.services.FreshSingletons;

/**
 * The screens that show recorded data: the main tab's live cell, the session's charts, table and
 * map, and the session map. Data is recorded through ContentDataSource as DataService does: a GSM
 * cell (250 01, LAC 100, CID 200, -97 dBm) with one neighbour, and a site at SITE in the BTS table.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends FreshSingletons {
    private static final LatLng SITE = new LatLng(55.71, 37.51);
    /**
     * A and B differ only by 0.02° of latitude, about 2.2 km; SITE lies 0.01° north and 0.01° east
     * of A, about 1.28 km away.
     */
    private static final LatLng A = new LatLng(55.70, 37.50);
    private static final LatLng B = new LatLng(55.72, 37.50);

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set only in setUpDevice, so sample must not run before it.
     */
    private LocationManager mLm;
    /**
     * Bitwise OR of the flags the DataController listener has reported since the last await, which
     * clears it.
     */
    private int mNotified;

    private void setUpDevice() {
        // The background part of each AsyncTask runs at once on the thread that starts it, leaving
        // only its main-looper callbacks for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front, before setLocationListeners and any cell read in sample run.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // The registered cell, CID 200 at -97 dBm, is the serving cell the tests expect on screen;
        // the unregistered CID 300 at -105 dBm is the one neighbour listed.
        shadowOf(tm).setAllCellInfo(Arrays.asList(gsm(true, 200, -97), gsm(false, 300, -105)));
        mLm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Runs after the permissions are granted and GPS is enabled, so its listeners exist before
        // sample simulates a fix; simulateLocation reaches only listeners already registered.
        CellDataProcessor.getInstance(mApp).setLocationListeners();
        // As the BTS import stores it: empty fields are "".
        ContentValues bts = new ContentValues();
        // The row copies the serving cell's identity, so the lookup finds it and the main tab
        // shows Tower-2; mnc is stored as "1" while the cell reports "01", and the Tower-2
        // assertions rely on the lookup matching the two.
        for (String[] column : new String[][]{{"tech", "1"}, {"mcc", "250"}, {"mnc", "1"}, {"lactac", "100"},
                {"cid", "200"}, {"band", ""}, {"cellname", "Tower-2"}}) {
            bts.put(column[0], column[1]);
        }
        // Stored as doubles; the distance assertion in mainTabShowsBroadcastCell recomputes from
        // these same coordinates.
        bts.put("sitelat", SITE.latitude);
        bts.put("sitelong", SITE.longitude);
        mApp.getContentResolver().insert(ReportsFields.BTS_CONTENT_URI, bts);
    }

    private static CellInfo gsm(boolean registered, int cid, int rssi) {
        // Every cell shares MCC 250, MNC 01, LAC 100 and ARFCN 50, so only the registration flag,
        // CID and RSSI tell one from another.
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("250").setMnc("01")
                        .setLac(100).setCid(cid).setArfcn(50).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())
                .build();
    }

    /** Takes one sample at the point, as DataService does each interval. */
    private void sample(LatLng point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setAccuracy(5);
        shadowOf(mLm).simulateLocation(location);
        // Runs the location callback queued on the main looper, so the fix is known before the
        // report is built in the next step.
        idle();
        ContentDataSource.getInstance(mApp).getAndStoreData(true);
    }

    /**
     * Records a session with one report at each point and returns its reports. The listener
     * stays, so a test can await more samples.
     */
    private List<Report> record(LatLng... points) throws InterruptedException {
        // Calls setUpDevice itself, which inserts the BTS row, so callers of record do not call it
        // too.
        setUpDevice();
        DataController dc = DataController.getInstance(ContentDataSource.getInstance(mApp), mApp);
        // The lambda ORs every notification's flags into mNotified, which await polls.
        dc.setDataChangeListener("test", flags -> mNotified |= flags);
        // The request names MANUAL_DATA_LOADED as its flag, and the next step waits for that flag
        // before any sample, so the reports land in the loaded session.
        dc.loadActiveSessionWithDataOrCreate(100, DataController.MANUAL_DATA_LOADED, true);
        await(DataController.MANUAL_DATA_LOADED);
        for (LatLng point : points) {
            sample(point);
            // Waiting after each sample keeps one report per point: record(A, A, B) yields reports
            // 0 and 1 at A and report 2 at B.
            await(DataController.PERIODICAL_DATA_LOADED);
        }
        assertEquals(points.length, dc.getCurrentSafeReports().size());
        // A copy, so reports stored by later samples do not change what the caller holds.
        return new ArrayList<>(dc.getCurrentSafeReports());
    }

    private void await(int flag) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; the sleep lets work on other threads finish, and
        // idle then runs what it posted to the main looper.
        for (int i = 0; i < 500 && (mNotified & flag) == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("listener class " + flag, (mNotified & flag) != 0);
        // Clears every flag, not only the awaited one: if MANUAL_DATA_LOADED and
        // PERIODICAL_DATA_LOADED both arrived while waiting for the second, the next await sees
        // neither.
        mNotified = 0;
    }

    private static void idle() {
        // Runs everything already due on the main looper, including what those tasks post for now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, Point point) {
        // A down and an up at the same point 10 ms apart, sharing one down time, make a tap rather
        // than a long press; idle then runs the click handling posted to the main looper.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shapes that the app has put on the map stand-in. */
    private static int shapes(GoogleMap map) throws Exception {
        // Reads the map's private mShapes list by reflection and counts it.
        return ((List<?>) field(map, "mShapes")).size();
    }

    /** The options whose draw is the index-th shape on the map stand-in. */
    private static Object shapeOptions(GoogleMap map, int index) throws Exception {
        Object shape = ((List<?>) field(map, "mShapes")).get(index);
        return field(shape, shape.getClass().getDeclaredFields()[0].getName());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared on a
        // superclass is not found and this throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static GoogleMap map(Fragment mapFragment) {
        // The callback assigns through a one-element array because a lambda cannot assign a local;
        // idle runs it if it was posted, and null is returned if it never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void mainTabShowsBroadcastCell() throws Exception {
        setUpDevice();
        // A plain FragmentActivity hosts MainFragment alone; commitNow builds its view at once, so
        // the next lookup finds the fragment's root.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, MainFragment.newInstance(0)).commitNow();
        View root = activity.findViewById(R.id.fragment_main);
        sample(A);
        // Polls while the CID text still starts with "-", at most 500 rounds of 10 ms; the
        // assertions below then read the first cell shown.
        for (int i = 0; i < 500 && text(root, R.id.fragment_main_txtView_cid_value).startsWith("-"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("-97 dBm", text(root, R.id.fragment_main_txtView_rssi_value));
        assertEquals("250 01", text(root, R.id.fragment_main_txtView_mcc_mnc_value));
        assertEquals("100", text(root, R.id.fragment_main_txtView_lac_tac_value));
        assertEquals("200", text(root, R.id.fragment_main_txtView_cid_value));
        // The name can only come from the BTS row inserted in setUpDevice.
        assertEquals("Tower-2", text(root, R.id.fragment_main_txtView_cell_name_value));
        float[] distance = new float[1];
        // Computed the same way the screen is checked: 0.01° of latitude (about 1112 m) and 0.01°
        // of longitude at 55.7° (about 626 m) give roughly 1.28 km, formatted to whole metres and
        // followed by the meters string.
        Location.distanceBetween(A.latitude, A.longitude, SITE.latitude, SITE.longitude, distance);
        assertEquals(String.format("%.0f", distance[0]) + mApp.getString(R.string.report_details_meters),
                text(root, R.id.fragment_main_txtView_distance_value));
        ListView neighbors = root.findViewById(R.id.fragment_main_listView_neighbors);
        // Only the unregistered cell counts as a neighbour, so the list has one row.
        assertEquals(1, neighbors.getAdapter().getCount());
        View row = neighbors.getAdapter().getView(0, null, neighbors);
        assertEquals("-105 dBm", text(row, R.id.fragment_main_listView_item_rssi));
        assertEquals("300", text(row, R.id.fragment_main_listView_item_id));
        // Another app, without the signature permission, is not heard.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(mApp.getPackageManager()).installPackage(other);
        // A context of the other package sends the intent, so that package, not the app, is the
        // broadcast's sender.
        mApp.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(ContentDataSource.BROADCAST_CELL_DATA));
        idle();
        // The RSSI is still the sampled -97 dBm after idle, so the broadcast did not reach the
        // fragment.
        assertEquals("-97 dBm", text(root, R.id.fragment_main_txtView_rssi_value));
    }

    @Test
    public void detailsShowSessionAndMapTapSelectsReport() throws Exception {
        // The intent below opens the details page at report 1, so the page holds reports 1 (at A)
        // and 2 (at B).
        List<Report> reports = record(A, A, B);
        Intent intent = new Intent(mApp, FragmentsActivity.class)
                .putExtra(FragmentsActivity.FRAGMENT_TYPE, FragmentsActivity.DETAILS)
                .putExtra(FragmentsActivity.CALLER, FragmentsActivity.CALLER_MAPS)
                .putExtra(FragmentsActivity.ID, 1);
        FragmentsActivity activity = Robolectric.buildActivity(FragmentsActivity.class, intent).setup().get();
        idle();
        GraphFragment graph = (GraphFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_settings_container);
        View root = graph.getView();
        // The page starts at report 1: RSSI, RSRQ and RSSNR lines of two reports each.
        assertEquals(6, graph.getRssiChart().getData().getEntryCount());

        // Switches from the charts to the table, which lists the page's two reports.
        root.findViewById(R.id.fragment_graph_button_toggle_view).performClick();
        ListView table = root.findViewById(R.id.fragment_graph_listView_table);
        assertEquals(2, table.getAdapter().getCount());
        // A long-tap on a row shows that row's report (report 1, at A), not the page's last.
        View row = table.getAdapter().getView(0, null, table);
        row.performLongClick();
        ListView details = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_report_details_listView);
        // Scans the details rows for the one named latitude; rows without a name view are skipped
        // by the null check.
        String latitude = null;
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            View item = details.getAdapter().getView(i, null, details);
            if (item.findViewById(R.id.dialog_report_details_listView_item_name) != null && text(item,
                    R.id.dialog_report_details_listView_item_name).equals(mApp.getString(R.string.report_details_latitude))) {
                latitude = text(item, R.id.dialog_report_details_listView_item_value);
            }
        }
        // Double.toString of A's latitude, so the value is expected unformatted, "55.7".
        assertEquals(Double.toString(A.latitude), latitude);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // A tap on the highlighted row clears the selection.
        row.performClick();
        // The second toggle returns to the charts and map view, where the map is read next.
        root.findViewById(R.id.fragment_graph_button_toggle_view).performClick();
        idle();

        GoogleMap map = graph.getMap();
        assertNotNull(map);
        // The report dots, accuracy circle and site line are drawn into one overlay.
        assertEquals(1, shapes(map));
        View mapView = graph.getChildFragmentManager().findFragmentById(R.id.fragment_graph_map_mapview).getView();
        // Tapping B's screen point selects report 2, the page's second report, so the chart
        // highlight moves to x 1, with report 1 at x 0.
        tap(mapView, map.getProjection().toScreenLocation(B));
        assertEquals(reports.get(2).getId(), graph.getReportHighlighted().getId());
        assertEquals(1f, graph.getRssiChart().getHighlight().getX(), 0f);
        // The cell info line ends with the site's name from the BTS row.
        assertTrue(text(root, R.id.fragment_graph_textView_cellinfo3).endsWith("Tower-2"));

        // A row shows change marks only against an earlier row, also in a recycled holder.
        Report moved = (Report) table.getAdapter().getItem(1);
        // Row 1 now has a different LAC from row 0, so its binding must show the "+" change mark.
        moved.setLacTac(101);
        // Built apart from the screen from two reports and a String; the String takes its own view
        // type and is shown in android.R.id.text1.
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(
                new ArrayList<>(Arrays.asList(table.getAdapter().getItem(0), moved, "Page")), graph);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(table, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        assertEquals("+", text(holder.itemView, R.id.fragment_graph_table_item_textView_cellchange));
        // Binding row 0 into the holder that just showed "+" must clear the mark, since row 0 has
        // no earlier row to compare with.
        adapter.bindViewHolder(holder, 0);
        assertEquals("", text(holder.itemView, R.id.fragment_graph_table_item_textView_cellchange));
        holder = adapter.createViewHolder(table, adapter.getItemViewType(2));
        adapter.bindViewHolder(holder, 2);
        assertEquals("Page", text(holder.itemView, android.R.id.text1));

        // A selection whose lookup the view's teardown cut short does not block the next one.
        row.performClick();
        // Detaching and attaching tears down and rebuilds the fragment's view while the selection
        // started by the click above may still be resolving.
        activity.getSupportFragmentManager().beginTransaction().detach(graph).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(graph).commitNow();
        idle();
        // Highlights x 1 of data set 0 and calls the listener, which must still select report 2.
        graph.getRssiChart().highlightValue(1, 0, true);
        idle();
        assertEquals(reports.get(2).getId(), graph.getReportHighlighted().getId());

        // Details asked for just before the screen is left do not outlive it.
        table = graph.getView().findViewById(R.id.fragment_graph_listView_table);
        table.getAdapter().getView(0, null, table).performLongClick();
        ShadowDialog.getLatestDialog().dismiss();
        activity.getSupportFragmentManager().beginTransaction().remove(graph).commitNow();
        // No assertion follows; the test passes if the work queued by the long click runs after
        // removal without throwing.
        idle();
    }

    @Test
    public void mapShowsSessionAndTapOpensArea() throws Exception {
        record(A);
        // Then two reports at B, fair (-80 dBm) where A was bad (-97 dBm).
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setAllCellInfo(Arrays.asList(gsm(true, 200, -80)));
        for (int i = 0; i < 2; i++) {
            // The listener from record is still set, so each sample can be awaited; the session
            // ends with report 0 at A and reports 1 and 2 at B.
            sample(B);
            await(DataController.PERIODICAL_DATA_LOADED);
        }
        // Leaving the screen while the session loads, then coming back, loads it again.
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued rather than run, so the session load is still pending when the activity
        // is paused and resumed.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        idle();
        controller.pause().resume();
        // Runs the queued tasks in order, idling after each so their results, and any task they
        // queue, are handled before the loop checks again.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
            idle();
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapsActivity activity = controller.get();
        Fragment mapFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        GoogleMap map = map(mapFragment);
        int drawn = shapes(map);
        assertTrue(drawn > 0);
        // At the fitted zoom A and B are one run, drawn at its worst point: A's arrow, bad.
        Object run = shapeOptions(map, 0);
        assertEquals(ContextCompat.getColor(mApp, R.color.colorBad), field(run, "mFillColor"));
        assertEquals(A.latitude, ((LatLng) ((List<?>) field(run, "mPoints")).get(0)).latitude, 1e-9);
        // The session is GSM only, so the 2G filter hides every area.
        activity.findViewById(R.id.activity_maps_checkBox1).performClick();
        assertEquals(0, shapes(map));
        activity.findViewById(R.id.activity_maps_checkBox1).performClick();
        // A second click turns the filter off and redraws the same number of shapes as before.
        assertEquals(drawn, shapes(map));

        // The two reports at B are one area, from report 1 on.
        tap(mapFragment.getView(), map.getProjection().toScreenLocation(B));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle).contains(" 2. "));
        // The positive button opens the area's details; idle lets the start be recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentsActivity.DETAILS, details.getIntExtra(FragmentsActivity.FRAGMENT_TYPE, 0));
        assertEquals(FragmentsActivity.CALLER_MAPS, details.getIntExtra(FragmentsActivity.CALLER, 0));
        // ID 1 is the first report at B, since report 0 is the one at A.
        assertEquals(1, details.getIntExtra(FragmentsActivity.ID, -1));
    }
}
