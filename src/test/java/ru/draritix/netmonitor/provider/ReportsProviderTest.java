/*
 * Runs the recording path against the content provider: a base-station row is inserted, a session
 * is opened through DataController, three samples are taken from shadowed cell and location data
 * and stored through ContentDataSource, and then the stored reports, session statistics, export
 * query and deletion are checked. The work finishes asynchronously, so each step waits for
 * DataController's change listener to report the matching listener class. The BTS row uses the
 * same tech, MCC, MNC, LAC and CID as the simulated cell, and every report and export row is
 * expected to carry its site coordinates.
 */
package ru.draritix.netmonitor.provider;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recording job end to end: session creation, samples stored through ContentDataSource,
 * reading back through DataController, the export URI and session deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsProviderTest {

    /**
     * Bit mask of listener classes reported since the last await; the listener ORs new classes in.
     */
    private int mNotified;

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main looper
     * each round so posted work runs. It clears the mask on success, so the next await needs a
     * fresh notification.
     */
    private void await(int listenerClass) throws InterruptedException {
        for (int i = 0; i < 500 && (mNotified & listenerClass) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("listener class " + listenerClass, (mNotified & listenerClass) != 0);
        mNotified = 0;
    }

    /**
     * Replaces the cell list with one registered GSM cell whose identity matches the inserted BTS
     * row; only the signal strength varies between samples.
     */
    private void setCell(TelephonyManager tm, int rssi) {
        CellInfo cell = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("250").setMnc("01")
                        .setLac(100).setCid(200).setArfcn(50).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())
                .build();
        shadowOf(tm).setAllCellInfo(Collections.singletonList(cell));
    }

    private void setLocation(LocationManager lm, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        shadowOf(lm).simulateLocation(location);
        // Idling runs the delivery of the simulated fix before the next sample is taken.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the cursor after reading its count, so callers can pass a query result directly.
     */
    private int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void recordsExportsAndDeletesSession() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Called after the permissions and the enabled GPS provider are in place, and before the
        // first simulated fix.
        CellDataProcessor.getInstance(app).setLocationListeners();

        ContentValues bts = new ContentValues();
        bts.put("tech", 1);
        bts.put("mcc", 250);
        bts.put("mnc", 1);
        bts.put("lactac", 100);
        bts.put("cid", 200);
        bts.put("sitelat", 55.71);
        bts.put("sitelong", 37.51);
        // insert returns null on failure; sitelat 55.71 is the value every report's Clat and the
        // export's site latitude are expected to show.
        assertNotNull(app.getContentResolver().insert(ReportsFields.BTS_CONTENT_URI, bts));

        ContentDataSource dataSource = ContentDataSource.getInstance(app);
        DataController controller = DataController.getInstance(dataSource, app);
        controller.setDataChangeListener("test", new DataController.DataChangeListener() {
            @Override
            public void onDataChange(int listenerClass) {
                mNotified |= listenerClass;
            }
        });
        // Completion is reported as MANUAL_DATA_LOADED, which the next line waits for before
        // reading the session.
        controller.loadActiveSessionWithDataOrCreate(100, DataController.MANUAL_DATA_LOADED, true);
        await(DataController.MANUAL_DATA_LOADED);
        Session session = controller.getCurrentSession();
        assertNotNull(session);
        assertEquals(1, session.getActive());

        // The last two fixes are the same place, so the bounds come from the first two only:
        // latitude 55.70 to 55.80, longitude 37.50 to 37.70.
        double[][] locations = {{55.70, 37.50}, {55.80, 37.70}, {55.80, 37.70}};
        int[] rssi = {-97, -97, -112};
        for (int i = 0; i < rssi.length; i++) {
            setCell(tm, rssi[i]);
            setLocation(lm, locations[i][0], locations[i][1]);
            dataSource.getAndStoreData(true);
            // Waiting for PERIODICAL_DATA_LOADED before the next sample keeps the stores in order,
            // giving report ordinals 0, 1 and 2.
            await(DataController.PERIODICAL_DATA_LOADED);
        }

        session = controller.getCurrentSession();
        List<Report> reports = controller.getCurrentSafeReports();
        assertEquals(3, reports.size());
        assertEquals(3, session.getGsmRepNum());
        assertEquals(0, session.getUnknRepNum());
        assertEquals(55.70, session.getLatMin(), 1e-9);
        assertEquals(55.80, session.getLatMax(), 1e-9);
        assertEquals(37.50, session.getLongMin(), 1e-9);
        assertEquals(37.70, session.getLongMax(), 1e-9);
        // The two -97 samples count in GsmRssi95 and the -112 sample only in GsmRssi110; if the
        // -112 sample also counted in GsmRssi95, that count would be 3.
        assertEquals(2, session.getGsmRssi95());
        assertEquals(1, session.getGsmRssi110());
        // Reports come back in store order, so the first and last are the session's start and stop
        // reports.
        assertEquals(reports.get(0).getId(), session.getStartRepId());
        assertEquals(reports.get(2).getId(), session.getStopRepId());
        for (int i = 0; i < reports.size(); i++) {
            Report report = reports.get(i);
            assertEquals(session.getId(), report.getSessionId());
            assertEquals(i, report.getReport());
            assertEquals(1, report.getTech());
            assertEquals(200, report.getCid());
            assertEquals(rssi[i], report.getRssi());
            assertEquals(locations[i][0], report.getLat(), 1e-9);
            assertEquals(55.71, report.getClat(), 1e-9);
        }

        // The selection qualifies sessionid with R, the name the export query gives the report
        // table.
        Cursor export = app.getContentResolver().query(ReportsFields.EXPORT_CONTENT_URI, null,
                "R.sessionid = " + session.getId(), null, null);
        assertEquals(3, export.getCount());
        export.moveToFirst();
        // The site latitude comes from the BTS row matched to the report's cell.
        assertEquals(55.71, export.getDouble(export.getColumnIndex(ReportsFields.EXPORT_BTS_SITE_LAT)), 1e-9);
        export.close();

        HashSet<Long> ids = new HashSet<>();
        ids.add(session.getId());
        // Deletion takes a set of ids and reports DATA_DELETED when it is done.
        controller.deleteSessions(ids);
        await(DataController.DATA_DELETED);
        for (Session s : controller.getSafeSessions()) {
            assertNotEquals(session.getId(), s.getId());
        }
        // The deleted session's reports must be gone too, not only its session row.
        assertEquals(0, count(app.getContentResolver().query(ReportsFields.REPORT_CONTENT_URI,
                null, "sessionid = ?", new String[]{Long.toString(session.getId())}, null)));
    }
}
