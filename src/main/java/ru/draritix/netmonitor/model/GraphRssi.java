/*
 * Builds and refreshes MPAndroidChart data for a signal graph with three lines: RSSI on the left
 * axis, and RSRQ and RSSNR on the right axis. The constructor creates the three LineDataSets once,
 * over entry and color lists that are only ever cleared and refilled in place. fillGraph empties
 * those lists and rebuilds them through addPoint, one x position per report. It then notifies the
 * data sets and the LineData. Unusable readings become invisible stretches that hold the previous
 * level, and mLabels keeps one report number per x position.
 */
package ru.draritix.netmonitor.model;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import ru.draritix.netmonitor.R;

public class GraphRssi {
    private static final String TAG = "GraphRssi";
    /**
     * Holds whichever instance the last getInstance call created.
     */
    private static GraphRssi mRssiGraph;

    private LineData mData;

    /**
     * These lists are never reassigned. Each color list holds one color per entry, index for
     * index, and addPoint depends on that pairing when it rewrites the last color.
     */
    private ArrayList<Entry> mEntriesRssi = new ArrayList<>();
    private ArrayList<Entry> mEntriesRsrq = new ArrayList<>();
    private ArrayList<Entry> mEntriesRssnr = new ArrayList<>();
    private ArrayList<String> mLabels = new ArrayList<>();
    private ArrayList<ILineDataSet> mDataSets;
    private LineDataSet mDataSetRssi, mDataSetRsrq, mDataSetRssnr;
    private ArrayList<Integer> mColorsRssi = new ArrayList<>();
    private ArrayList<Integer> mColorsRsrq = new ArrayList<>();
    private ArrayList<Integer> mColorsRssnr = new ArrayList<>();
    private String mName = "Serving Cell";

    /**
     * This is the same object as mData right after construction; only mData changes if setLineData
     * is called.
     */
    private LineData mLineData;
    private Context mAppContext;

    private GraphRssi(Context context) {
        mAppContext = context;
        mData = initChart();
    }

    /**
     * Each call builds a new GraphRssi with empty lists and stores it in mRssiGraph, replacing any
     * earlier instance.
     */
    public static GraphRssi getInstance(Context context) {
        mRssiGraph = new GraphRssi(context);
        return mRssiGraph;
    }

    /**
     * RSSI, which defaults to -90 on a first gap, gets the left axis. RSRQ and RSSNR, which
     * default to 0, share the right axis.
     */
    private LineData initChart() {
        mDataSets = new ArrayList<>();

        mDataSetRssi = new LineDataSet(mEntriesRssi, "RSSI");
        mDataSetRssi.setAxisDependency(YAxis.AxisDependency.LEFT);
        mDataSetRssi.setDrawValues(false);
        mDataSetRssi.setDrawCircleHole(false);
        mDataSetRssi.setDrawCircles(false);
        mDataSetRssi.setColors(mColorsRssi);
        mDataSetRssi.setCircleColor(Color.YELLOW);
        mDataSets.add(mDataSetRssi);

        mDataSetRsrq = new LineDataSet(mEntriesRsrq, "RSRQ");
        mDataSetRsrq.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetRsrq.setDrawValues(false);
        mDataSetRsrq.setDrawCircleHole(false);
        mDataSetRsrq.setDrawCircles(false);
        mDataSetRsrq.setColors(mColorsRsrq);
        mDataSetRsrq.setCircleColor(Color.MAGENTA);
        mDataSets.add(mDataSetRsrq);

        mDataSetRssnr = new LineDataSet(mEntriesRssnr, "RSSNR");
        mDataSetRssnr.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetRssnr.setDrawValues(false);
        mDataSetRssnr.setDrawCircleHole(false);
        mDataSetRssnr.setDrawCircles(false);
        mDataSetRssnr.setColors(mColorsRssnr);
        mDataSetRssnr.setCircleColor(Color.CYAN);
        mDataSets.add(mDataSetRssnr);

        setLineParameters();

        mLineData = new LineData(mDataSets);
        return mLineData;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public LineData getLineData() {
        return mData;
    }

    public void setLineData(LineData lineData) {
        mData = lineData;
    }

    /**
     * Rebuilds all three lines from the current reports, using at most dc.getPageSize() points and
     * fewer if fewer reports exist. For example, a page size of 50 with 30 reports gives x
     * positions 0 to 29.
     */
    public void fillGraph(DataController dc) {
        List<Report> reports = dc.getCurrentSafeReports();
        int dataSize = dc.getPageSize();
        if (dataSize > reports.size()) {
            dataSize = reports.size();
        }

        // Entries, colors and labels are cleared together so they stay index-aligned. addPoint
        // reads the last entry and color, so anything left over would leak into the first new
        // point.
        mEntriesRssi.clear();
        mEntriesRsrq.clear();
        mEntriesRssnr.clear();
        mColorsRssi.clear();
        mColorsRsrq.clear();
        mColorsRssnr.clear();
        mLabels.clear();

        // Setup line parameters
        setLineParameters();

        // Reports go in list order because addPoint carries levels and colors over from the point
        // added just before.
        for (int i = 0; i < dataSize; i++) {
            addPoint(reports.get(i), i);
        }

        // Each data set is notified before the combined LineData so that its own bounds are
        // current when the overall bounds are recomputed.
        mDataSetRssi.notifyDataSetChanged();
        mDataSetRsrq.notifyDataSetChanged();
        mDataSetRssnr.notifyDataSetChanged();

        mData.notifyDataChanged();
    }

    /**
     * Appends one x position to all three lines and to the labels. Integer.MAX_VALUE marks a
     * reading as unusable. Such a point is given the previous level, or a default on the first
     * point, and a transparent color, and the previous point's color is also made transparent, so
     * the line shows a gap there.
     */
    public void addPoint(Report report, int counter) {
        int rssi, rsrq, rssnr;
        int rssiColor, rsrqColor, rssnrColor;

        // Colors start transparent, so any line the chosen technology does not set stays hidden at
        // this point.
        rssiColor = ContextCompat.getColor(mAppContext, android.R.color.transparent);
        rsrqColor = ContextCompat.getColor(mAppContext, android.R.color.transparent);
        rssnrColor = ContextCompat.getColor(mAppContext, android.R.color.transparent);

        // Readings are used only when the SIM is ready and exactly one registered cell is
        // reported; otherwise all three are marked unusable in the else branch.
        if ((report.getSimState() == TelephonyManager.SIM_STATE_READY) & (report.getNregCells() == 1)) {
            rssi = report.getRssi();

            // Report tech codes: 1 - GSM, 2 - WCDMA, 3 - LTE
            switch (report.getTech()) {
                case CellDataProcessor.WCDMA:
                    // At or below -113 the reading counts as unusable: -115 becomes
                    // Integer.MAX_VALUE, while -112 is kept.
                    if (rssi <= -113){
                        rssi = Integer.MAX_VALUE;
                    }
                    rssiColor = ContextCompat.getColor(mAppContext, R.color.colorWcdma);
                    // GSM and WCDMA points carry no RSRQ or RSSNR, so those two lines are hidden
                    // here.
                    rsrq = Integer.MAX_VALUE;
                    rssnr = Integer.MAX_VALUE;
                    break;
                case CellDataProcessor.GSM:
                    if (rssi <= -113){
                        rssi = Integer.MAX_VALUE;
                    }
                    rssiColor = ContextCompat.getColor(mAppContext, R.color.colorGsm);
                    rsrq = Integer.MAX_VALUE;
                    rssnr = Integer.MAX_VALUE;
                    break;
                case CellDataProcessor.LTE:
                    // LTE accepts RSSI down to -139; -140 or lower is unusable.
                    if (rssi <= -140){
                        rssi = Integer.MAX_VALUE;
                    }
                    rssiColor = ContextCompat.getColor(mAppContext, R.color.colorLteRssi);

                    rsrq = report.getRsrq();
                    if (rsrq <= -30){
                        rsrq = Integer.MAX_VALUE;
                    }
                    rsrqColor = ContextCompat.getColor(mAppContext, R.color.colorLteRsrq);

                    rssnr = report.getRssnr();
                    // RSSNR is accepted only strictly between -500 and 500 in raw units, before
                    // the division by 10 when the entry is created.
                    if (rssnr <= -500 || rssnr >= 500){
                        rssnr = Integer.MAX_VALUE;
                    }
                    rssnrColor = ContextCompat.getColor(mAppContext, R.color.colorLteRssnr);
                    break;
                // For any other technology, RSSI keeps the last plotted value (or the raw report
                // value on a first point) and its color stays transparent, so the line holds its
                // level without being drawn.
                default:
                    rsrq = Integer.MAX_VALUE;
                    rssnr = Integer.MAX_VALUE;
                    if (mEntriesRssi.size() > 0) {
                        rssi = (int) mEntriesRssi.get(mEntriesRssi.size() - 1).getY();
                    }
                    break;
            }
            // When the color differs from the previous point, for example on a switch from GSM to
            // LTE, the previous point's color is made transparent so the two technologies are not
            // joined.
            if (mColorsRssi.size() > 0) {
                if (mColorsRssi.get(mColorsRssi.size() - 1) != rssiColor) {
                    mColorsRssi.set(mColorsRssi.size() - 1,
                            ContextCompat.getColor(mAppContext, android.R.color.transparent));
                }
            }
        } else {
            rssi = Integer.MAX_VALUE;
            rsrq = Integer.MAX_VALUE;
            rssnr = Integer.MAX_VALUE;
        }

        // A gap keeps the last entry's level, so a gap after a -80 point is placed at -80 rather
        // than jumping. -90 is used when no point exists yet.
        if (rssi == Integer.MAX_VALUE) {
            rssiColor = ContextCompat.getColor(mAppContext, android.R.color.transparent);
            if (mColorsRssi.size() > 0) {
                mColorsRssi.set(mColorsRssi.size() - 1,
                        ContextCompat.getColor(mAppContext, android.R.color.transparent));
            }
            if (mEntriesRssi.size() > 0) {
                rssi = (int) mEntriesRssi.get(mEntriesRssi.size() - 1).getY();
            } else {
                rssi = -90;
            }
        }

        // RSRQ gaps follow the same rule, with 0 as the first-point default.
        if (rsrq == Integer.MAX_VALUE) {
            rsrqColor = ContextCompat.getColor(mAppContext, android.R.color.transparent);
            if (mColorsRsrq.size() > 0) {
                mColorsRsrq.set(mColorsRsrq.size() - 1,
                        ContextCompat.getColor(mAppContext, android.R.color.transparent));
            }
            if (mEntriesRsrq.size() > 0) {
                rsrq = (int) mEntriesRsrq.get(mEntriesRsrq.size() - 1).getY();
            } else {
                rsrq = 0;
            }
        }

        // RSSNR gaps follow the same rule, but the stored value is multiplied back by 10 so the
        // later division restores it. For example, raw 125 is stored as 12.5, read back as 125,
        // and stored again as 12.5.
        if (rssnr == Integer.MAX_VALUE) {
            rssnrColor = ContextCompat.getColor(mAppContext, android.R.color.transparent);
            if (mColorsRssnr.size() > 0) {
                mColorsRssnr.set(mColorsRssnr.size() - 1,
                        ContextCompat.getColor(mAppContext, android.R.color.transparent));
            }
            if (mEntriesRssnr.size() > 0) {
                // Stored entries are already scaled by 1/10
                rssnr = (int) (mEntriesRssnr.get(mEntriesRssnr.size() - 1).getY() * 10);
            } else {
                rssnr = 0;
            }
        }

        // Labels are appended in step with the entries, so label i names the report plotted at x
        // position i.
        mLabels.add(Integer.toString(report.getReport()));

        Entry entryRssi = new Entry(counter, rssi);
        mEntriesRssi.add(entryRssi);
        mColorsRssi.add(rssiColor);
        Entry entryRsrq = new Entry(counter, rsrq);
        mEntriesRsrq.add(entryRsrq);
        mColorsRsrq.add(rsrqColor);
        Entry entryRssnr = new Entry(counter, (float) rssnr / 10);
        mEntriesRssnr.add(entryRssnr);
        mColorsRssnr.add(rssnrColor);
    }

    /**
     * Only the RSSI line can be highlighted, using the accent color. RSRQ and RSSNR are drawn at
     * half width and cannot be highlighted.
     */
    private void setLineParameters() {
        mDataSetRssi.setCircleRadius(1f);
        mDataSetRssi.setLineWidth(1f);
        mDataSetRssi.setHighlightEnabled(true);
        mDataSetRssi.setHighLightColor(ContextCompat.getColor(mAppContext, R.color.colorAccent));
        mDataSetRssi.setHighlightLineWidth(1f);

        mDataSetRsrq.setCircleRadius(1f);
        mDataSetRsrq.setLineWidth(.5f);
        mDataSetRsrq.setHighlightEnabled(false);

        mDataSetRssnr.setCircleRadius(1f);
        mDataSetRssnr.setLineWidth(.5f);
        mDataSetRssnr.setHighlightEnabled(false);
    }

    /**
     * Empties every line and the labels while keeping the same data sets and settings, then
     * notifies them so the chart shows no points.
     */
    public void clearGraph() {
        mEntriesRssi.clear();
        mEntriesRsrq.clear();
        mEntriesRssnr.clear();
        mColorsRssi.clear();
        mColorsRsrq.clear();
        mColorsRssnr.clear();
        mLabels.clear();
        setLineParameters();

        mDataSetRssi.notifyDataSetChanged();
        mDataSetRsrq.notifyDataSetChanged();
        mDataSetRssnr.notifyDataSetChanged();

        mData.notifyDataChanged();
    }

    /**
     * Returns the internal list itself, so a caller holding it sees it emptied and refilled by
     * later fillGraph and clearGraph calls.
     */
    public ArrayList<String> getLabels() {
        return mLabels;
    }

}
