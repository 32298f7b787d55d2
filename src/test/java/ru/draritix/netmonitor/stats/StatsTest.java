/*
 * Opens the main screen at the stats tab (3) or the info tab (4) over sessions written by
 * TestData, then reads the shown texts and chart data sets. Sessions are added before the screen
 * opens. A session is then loaded through the DataController singleton while the stats view stays
 * open, and the view must update in place.
 */
package ru.draritix.netmonitor.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.draritix.netmonitor.sessions.TestData.addSession;
import static ru.draritix.netmonitor.sessions.TestData.idle;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.draritix.netmonitor.R;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.sessions.TestData;

/**
 * The stats tab (report counts of the database and of the opened session, signal distribution)
 * and the info tab (device and database details).
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static BarDataSet bars(View chart) {
        return (BarDataSet) ((BarChart) chart).getData().getDataSetByIndex(0);
    }

    @Test
    public void statsShowCounts() {
        // Seven reports in all: GSM 2, WCDMA 2, LTE 2, unknown 1.
        addSession("Walk", 1, 2, 2, -1);
        long drive = addSession("Drive", 1, 3, 3);
        View stats = TestData.open(3).getView();
        assertEquals("2", text(stats, R.id.fragment_stats_reports_db_textView_total_sessions_value));
        assertEquals("7", text(stats, R.id.fragment_stats_reports_db_textView_total_reports_value));
        // 2 of 7 is 28.57%, shown to one decimal place. 1 of 7 is likewise shown as 14.3%.
        assertEquals("28.6%", text(stats, R.id.fragment_stats_reports_db_textView_wcdma_reports_value));
        assertEquals("14.3%", text(stats, R.id.fragment_stats_reports_db_textView_unkn_reports_value));
        // Entry 1 of the database chart holds a count of 2.
        assertEquals(2f, bars(stats.findViewById(R.id.fragment_stats_reports_db_chart)).getEntryForIndex(1).getY(), 0);

        // Opening a session fills the session part and the signal charts.
        DataController.getInstance().loadSessionWithData(drive, 100, 0);
        // Idling lets the loaded session reach the stats view that is already open.
        idle();
        assertEquals("Drive", text(stats, R.id.fragment_stats_reports_session_textView_name));
        assertEquals("3", text(stats, R.id.fragment_stats_reports_session_textView_total_reports_value));
        // 2 of Drive's 3 reports are LTE, shown as 66.7%.
        assertEquals("66.7%", text(stats, R.id.fragment_stats_reports_session_textView_lte_reports_value));
        // Cumulative shares: every report is at -97 dBm, so the LTE bars reach 100% at "<=-95".
        BarDataSet lte = bars(stats.findViewById(R.id.fragment_stats_signal_strength_lte)
                .findViewById(R.id.fragment_stats_signal_chart));
        // No report lands before entry 5, so the share jumps from 0 to 100 in a single step.
        assertEquals(0f, lte.getEntryForIndex(4).getY(), 0);
        assertEquals(100f, lte.getEntryForIndex(5).getY(), 0);
    }

    @Test
    public void infoShowsDeviceAndDatabase() {
        addSession("Walk", 1);
        View info = TestData.open(4).getView();
        // The device part shows the release of the Android version running the test.
        assertEquals(Build.VERSION.RELEASE, text(info, R.id.fragment_info_device_android_value));
        String path = text(info, R.id.fragment_info_db_path_value);
        // Only the two ends of the path are fixed, leaving the folders between them free. The size
        // is checked only for its KB unit.
        assertTrue(path, path.startsWith("Storage") && path.endsWith("/measurements.sqlite"));
        assertTrue(text(info, R.id.fragment_info_db_size_value).endsWith(" KB"));
    }
}
