/*
 * Checks chart drawing and selection against a small in-memory DataSource, so the DataController
 * always sees one fixed closed session. Page loads run inline through the overridden AsyncTask
 * executor and then drain the main looper. Each chart is built at a fixed 400 by 200 size with the
 * app's LineRenderer and drawn to a bitmap, so pixel columns at chosen entry x values can be
 * inspected. The paging test reaches GraphFragment's private fields and method by reflection
 * instead of attaching the fragment to an activity.
 */
package ru.draritix.netmonitor.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.draritix.netmonitor.GraphFragment;
import ru.draritix.netmonitor.LineRenderer;
import ru.draritix.netmonitor.model.BtsRecord;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.DataSource;
import ru.draritix.netmonitor.model.GraphData;
import ru.draritix.netmonitor.model.GraphNeighbors;
import ru.draritix.netmonitor.model.GraphRssi;
import ru.draritix.netmonitor.model.Neighbor;
import ru.draritix.netmonitor.model.Report;
import ru.draritix.netmonitor.model.Session;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.services.FreshSingletons;

/**
 * The charts of a recorded session: GraphRssi's line with its hidden stretches, a tap selecting a
 * report that the other chart then highlights too, clearing, and GraphFragment's paging clamp.
 * The session has two pages of reports (page size from Settings) with ids from 1000: ids below
 * 1005 are LTE, the rest GSM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartSelectionTest extends FreshSingletons {
    /**
     * Base report id: report(id) numbers reports as id - FIRST_ID and switches from the LTE-style
     * values to the others at FIRST_ID + 5.
     */
    private static final long FIRST_ID = 1000;

    private Application mApp;
    private int mPageSize;
    private DataController mDc;
    /**
     * Filled by the selection listener in the tap test; mNothingSelected counts how often the
     * listener saw a clear.
     */
    private final ArrayList<Entry> mSelected = new ArrayList<>();
    private int mNothingSelected;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Read before the controller is built, so the source holds exactly two pages of reports.
        mPageSize = Settings.getInstance(mApp).getPageSize();
        // Loads then run on the calling thread, and only their posted results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mDc = DataController.getInstance(new SessionSource(2 * mPageSize), mApp);
    }

    private void load(int pageSize, int startPosition) {
        // Session id 1 is the only session the source returns.
        mDc.loadSessionWithData(1, pageSize, startPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grid lines are turned off so that only the data line and the highlight put opaque pixels
     * into the columns the tests inspect. The fixed measure and layout make getPixelX map entries
     * to the same pixels on every run.
     */
    private LineChart chart(LineData data) {
        LineChart chart = new LineChart(mApp);
        chart.setRenderer(new LineRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
        chart.setData(data);
        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 200);
        return chart;
    }

    private Bitmap draw(LineChart chart) {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns the pixels of the column at entry x inside the content area.
     */
    private int[] column(LineChart chart, Bitmap bitmap, float x) {
        RectF content = chart.getViewPortHandler().getContentRect();
        // Skips two pixel rows at the top and two at the bottom of the content area, so a content
        // height of 150 gives 146 pixels.
        int[] pixels = new int[(int) content.height() - 4];
        // Reads a one-pixel-wide column at the entry's rounded screen x, starting two rows below
        // the content top.
        bitmap.getPixels(pixels, 0, 1, Math.round(chart.getPixelX(x)), (int) content.top + 2, 1, pixels.length);
        return pixels;
    }

    /**
     * Picks the pixel with the highest alpha in the column. If every pixel is fully transparent,
     * it returns Color.TRANSPARENT.
     */
    private int strongestPixel(LineChart chart, Bitmap bitmap, float x) {
        int strongest = Color.TRANSPARENT;
        for (int pixel : column(chart, bitmap, x)) {
            if (Color.alpha(pixel) > Color.alpha(strongest)) {
                strongest = pixel;
            }
        }
        return strongest;
    }

    private void tap(LineChart chart, float x, float y) {
        // Down and up at the same point 10 ms apart, which the chart treats as a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void rssiLineHidesTheJoinBetweenTechnologies() {
        // Loads ten reports, ids 1000 to 1009: indexes 0 to 4 get the LTE-style values and indexes
        // 5 to 9 the others.
        load(10, 0);
        GraphRssi graph = GraphRssi.getInstance(mApp);
        graph.fillGraph(mDc);
        assertEquals(30, graph.getLineData().getEntryCount());

        LineChart chart = chart(graph.getLineData());
        Bitmap bitmap = draw(chart);

        // At x = 1.5 the line between two LTE reports is drawn. At 4.5, between the last LTE
        // report (4) and the first GSM report (5), the column must be fully transparent. At 6.5
        // the GSM line is drawn in colorGsm, allowing up to 15 per channel for antialiasing.
        assertTrue(Color.alpha(strongestPixel(chart, bitmap, 1.5f)) > 0);
        assertEquals(0, Color.alpha(strongestPixel(chart, bitmap, 4.5f)));
        int gsm = strongestPixel(chart, bitmap, 6.5f);
        int expected = mApp.getColor(ru.draritix.netmonitor.R.color.colorGsm);
        assertTrue(Color.alpha(gsm) > 0);
        assertTrue(Math.abs(Color.red(gsm) - Color.red(expected)) < 16
                && Math.abs(Color.green(gsm) - Color.green(expected)) < 16
                && Math.abs(Color.blue(gsm) - Color.blue(expected)) < 16);
    }

    /** Before a page is loaded, the throughput graph is empty. */
    @Test
    public void throughputGraphOfNoReportsIsEmpty() {
        // No page has been loaded, so the controller holds no current reports to plot.
        GraphData graph = GraphData.getInstance(mApp);
        graph.fillGraph(mDc);
        assertEquals(0, graph.getLineData().getEntryCount());
    }

    @Test
    public void tapSelectsReportAndOtherChartFollows() {
        load(10, 0);
        GraphRssi rssi = GraphRssi.getInstance(mApp);
        rssi.fillGraph(mDc);
        GraphNeighbors neighbors = GraphNeighbors.getInstance(mApp);
        neighbors.fillGraph(mDc);
        final LineChart rssiChart = chart(rssi.getLineData());
        final LineChart neighborsChart = chart(neighbors.getLineData());
        draw(rssiChart);
        // As GraphFragment's listener: a selection highlights the same index on every chart.
        OnChartValueSelectedListener listener = new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                mSelected.add(e);
                // Passing false as the last argument highlights without calling the listener back,
                // so the two charts do not re-trigger each other.
                rssiChart.highlightValue(h.getX(), 0, false);
                neighborsChart.highlightValue(h.getX(), 0, false);
            }

            @Override
            public void onNothingSelected() {
                mNothingSelected++;
                // A data set index of -1 clears the highlight.
                rssiChart.highlightValue(0, -1, false);
                neighborsChart.highlightValue(0, -1, false);
            }
        };
        rssiChart.setOnChartValueSelectedListener(listener);
        neighborsChart.setOnChartValueSelectedListener(listener);

        RectF content = rssiChart.getViewPortHandler().getContentRect();
        // The tap at entry 7 selects report index 7, id 1007, whose RSSI is -70 because 1007 is at
        // or above FIRST_ID + 5.
        tap(rssiChart, rssiChart.getPixelX(7f), content.centerY());
        assertEquals(1, mSelected.size());
        assertEquals(7f, mSelected.get(0).getX(), 0f);
        assertEquals(-70f, mSelected.get(0).getY(), 0f);
        assertEquals(FIRST_ID + 7, mDc.getCurrentSafeReports().get((int) mSelected.get(0).getX()).getId());
        assertEquals(7f, neighborsChart.getHighlight().getX(), 0f);
        // The highlight line crosses the whole content area.
        for (int pixel : column(neighborsChart, draw(neighborsChart), 7f)) {
            assertTrue(Color.alpha(pixel) > 0);
        }

        // A tap 5 pixels above the content area selects nothing, clears both charts and counts one
        // clear.
        tap(rssiChart, rssiChart.getPixelX(3f), content.top - 5);
        assertEquals(1, mNothingSelected);
        assertNull(rssiChart.getHighlight());
        assertNull(neighborsChart.getHighlight());

        // With true as the last argument, the listener runs: a second selection is recorded and
        // mirrored onto the RSSI chart, then the clear is counted and mirrored back.
        neighborsChart.highlightValue(2, 0, true);
        assertEquals(2, mSelected.size());
        assertNotNull(rssiChart.getHighlight());
        rssiChart.highlightValue(0, -1, true);
        assertEquals(2, mNothingSelected);
        assertNull(neighborsChart.getHighlight());
    }

    @Test
    public void nextPageFromLastFullPageLoadsTheLastPage() throws Exception {
        // Loads the second, last full page: reports from position mPageSize up to 2 * mPageSize -
        // 1.
        load(mPageSize, mPageSize);
        GraphFragment fragment = new GraphFragment();
        // The fragment is never attached, so the two fields its paging method reads are injected
        // directly.
        for (String name : new String[]{"mDataController", "mSettings"}) {
            Field field = GraphFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(fragment, name.equals("mSettings") ? Settings.getInstance(mApp) : mDc);
        }
        Method shift = GraphFragment.class.getDeclaredMethod("loadDataAtPagesShift", int.class);
        shift.setAccessible(true);
        // Asks for the page after the last one, which lies past the end of the session's reports.
        shift.invoke(fragment, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Past the end, the last page is loaded with a 10-row shift.
        assertEquals(mPageSize + 10, mDc.getStartPosition());
        assertEquals(mPageSize - 10, mDc.getCurrentSafeReports().size());
        assertEquals(FIRST_ID + mPageSize + 10, mDc.getCurrentSafeReports().get(0).getId());
    }

    /**
     * One closed session of the given number of reports; loadReports(first, last) returns the
     * ids in between.
     */
    private static class SessionSource extends DataSource {
        /**
         * Number of reports in the session; loadReports does not check requests against it.
         */
        private final int mReports;

        SessionSource(int reports) {
            mReports = reports;
        }

        /**
         * The lte flag picks tech 3 and RSSI -80, other reports get tech 1 and RSSI -70. All other
         * values are the same for every report.
         */
        private static Report report(long id) {
            Report report = new Report();
            report.setId(id);
            report.setReport((int) (id - FIRST_ID));
            report.setSimState(TelephonyManager.SIM_STATE_READY);
            report.setNregCells(1);
            boolean lte = id < FIRST_ID + 5;
            report.setTech(lte ? 3 : 1);
            report.setRssi(lte ? -80 : -70);
            report.setRsrq(-10);
            report.setRssnr(100);
            report.setNrssi(-95);
            report.setNlte(2);
            report.setNgsm(3);
            return report;
        }

        @Override
        public ArrayList<Session> loadSessions() {
            Session session = new Session();
            session.setId(1);
            session.setActive(0);
            // The session is closed (active 0) and spans ids FIRST_ID to FIRST_ID + mReports - 1
            // inclusive. With mReports = 2 * pageSize and a page size of 50, that is 1000 to 1099.
            session.setLteRepNum(mReports);
            session.setStartRepId(FIRST_ID);
            session.setStopRepId(FIRST_ID + mReports - 1);
            return new ArrayList<>(Collections.singletonList(session));
        }

        @Override
        public ArrayList<Report> loadReports(long first, long last) {
            ArrayList<Report> reports = new ArrayList<>();
            // Inclusive on both ends. If first is greater than last, the list is empty, and ids
            // beyond the session are produced just the same.
            for (long id = first; id <= last; id++) {
                reports.add(report(id));
            }
            return reports;
        }

        /**
         * The remaining methods return null, 0 or do nothing, so the tests only pass while the
         * controller calls loadSessions and loadReports(first, last).
         */
        @Override
        public BtsRecord loadBtsRecord(Report report) {
            return null;
        }

        @Override
        public void performOperation(int operation, long sessionId, long first, Session session) {
        }

        @Override
        public Session loadSession(long sessionId) {
            return null;
        }

        @Override
        public ArrayList<Long> loadLightReports(long sessionId) {
            return null;
        }

        @Override
        public ArrayList<Report> loadReports(long sessionId) {
            return null;
        }

        @Override
        public Report loadLastReport(long sessionId) {
            return null;
        }

        @Override
        public ArrayList<Neighbor> loadLightNeighbors(long sessionId) {
            return null;
        }

        @Override
        public ArrayList<Neighbor> loadNeighbors(long sessionId, long reportId) {
            return null;
        }

        @Override
        public int updateSession(Session session) {
            return 0;
        }

        @Override
        public int updateSessionFields(Session session, ArrayList<String> fields) {
            return 0;
        }

        @Override
        public Session createSession() {
            return null;
        }

        @Override
        public void deleteSessions(HashSet<Long> sessionIds) {
        }
    }
}
