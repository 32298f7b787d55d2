/*
 * Turns a page of reports into two MPAndroidChart lines of receive and transmit throughput.
 * getInstance always builds a fresh object whose constructor binds both LineDataSets to the entry
 * lists; fillGraph then clears and refills those same lists from a DataController page and tells
 * the sets and the LineData to recompute. Each point compares a report with the next one, and
 * mLabels keeps one report number per x index.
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

public class GraphData {
    private static final String TAG = "GraphData";

    /**
     * Holds only the most recently built instance, since getInstance replaces it on each call.
     */
    private static GraphData mGraphData;

    private Context mAppContext;
    /**
     * Backing lists of the two data sets: fillGraph and clearGraph edit them in place, and the
     * notify calls afterwards let the sets recompute their bounds.
     */
    private ArrayList<Entry> mEntriesThpRx = new ArrayList<>();
    private ArrayList<Entry> mEntriesThpTx = new ArrayList<>();
    private ArrayList<String> mLabels = new ArrayList<>();
    private String mName = "State of services";
    private LineDataSet mDataSetThpRx;
    private LineDataSet mDataSetThpTx;
    private LineData mLineData;
    /**
     * Starts as the same object as mLineData; setLineData swaps only this one, which getLineData
     * returns and fillGraph notifies.
     */
    private LineData mData;
    private ArrayList<ILineDataSet> mDataSets;

    private GraphData(Context context) {
        mAppContext = context;
        mData = initChart();
    }

    public static GraphData getInstance(Context context) {
        mGraphData = new GraphData(context);
        return mGraphData;
    }

    private LineData initChart() {
        mDataSets = new ArrayList<>();

        mDataSetThpRx = new LineDataSet(mEntriesThpRx, "Rx");
        mDataSetThpRx.setAxisDependency(YAxis.AxisDependency.LEFT);
        mDataSetThpRx.setDrawValues(false);
        mDataSetThpRx.setDrawCircleHole(false);
        mDataSetThpRx.setDrawCircles(false);
        mDataSetThpRx.setColor(ContextCompat.getColor(mAppContext, R.color.colorWcdma));
        mDataSetThpRx.setCircleColor(Color.YELLOW);
        mDataSets.add(mDataSetThpRx);

        mDataSetThpTx = new LineDataSet(mEntriesThpTx, "Tx");
        mDataSetThpTx.setAxisDependency(YAxis.AxisDependency.LEFT);
        mDataSetThpTx.setDrawValues(false);
        mDataSetThpTx.setDrawCircleHole(false);
        mDataSetThpTx.setDrawCircles(false);
        mDataSetThpTx.setColor(ContextCompat.getColor(mAppContext, R.color.colorLteRsrq));
        mDataSetThpTx.setCircleColor(Color.MAGENTA);
        mDataSets.add(mDataSetThpTx);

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
        this.mData = lineData;
    }

    public void fillGraph(DataController datasource) {
        List<Report> reports = datasource.getCurrentSafeReports();
        int size = datasource.getPageSize();
        // At most getPageSize() reports are plotted. An empty page leaves the graph empty.
        if (size > reports.size()) size = reports.size();
        mEntriesThpRx.clear();
        mEntriesThpTx.clear();
        mLabels.clear();
        setLineParameters();

        // Point i uses reports i and i+1; with size 3, points 0 and 1 come from the pairs (r0, r1)
        // and (r1, r2).
        for (int i = 0; i < size - 1; i++) {
            Report current = reports.get(i);
            Report next = reports.get(i + 1);
            addPoint(current, next, i);
        }
        // The last report is paired with itself, so its time difference is 0 and both throughputs
        // plot as 0, keeping exactly size entries and labels.
        if (size > 0) addPoint(reports.get(size - 1), reports.get(size - 1), size - 1);

        mDataSetThpRx.notifyDataSetChanged();
        mDataSetThpTx.notifyDataSetChanged();
        mData.notifyDataChanged();
    }

    public void addPoint(Report current, Report next, int i) {
        float rxThp = 0f;
        float txThp = 0f;
        mLabels.add(Integer.toString(current.getReport()));
        // Zero when both reports carry the same sysTime, which also covers the last report paired
        // with itself; it guards the divisions below.
        long deltaTime = current.getSysTime() == next.getSysTime() ? 0 : next.getSysTime() - current.getSysTime();
        // Throughput counts only when both reports share an in/out activity bit and both SIMs are
        // ready; current DATA_ACTIVITY_IN (1) and next DATA_ACTIVITY_OUT (2) give 1 & 2 & 3 = 0,
        // so the point stays 0.
        if (deltaTime != 0 && (next.getDataAct() & current.getDataAct() & TelephonyManager.DATA_ACTIVITY_INOUT) != 0 && current.getSimState() == TelephonyManager.SIM_STATE_READY && next.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Eight times the counter growth over the sysTime gap: Rx going from 1000 to 126000
            // across a gap of 1000 gives 8 * 125000 / 1000 = 1000.
            rxThp = 8f * (float) (next.getDataRx() - current.getDataRx()) / (next.getSysTime() - current.getSysTime());
            txThp = 8f * (float) (next.getDataTx() - current.getDataTx()) / (next.getSysTime() - current.getSysTime());
        }
        // The x value is the index i rather than the time, so points are evenly spaced whatever
        // the gaps between reports.
        Entry entryThpRx = new Entry(i, rxThp);
        mEntriesThpRx.add(entryThpRx);
        Entry entryThpTx = new Entry(i, txThp);
        mEntriesThpTx.add(entryThpTx);
    }

    /**
     * Only the Rx line accepts highlighting, drawn in the accent color; this runs again on every
     * refill and clear.
     */
    private void setLineParameters() {
        mDataSetThpRx.setCircleRadius(1f);
        mDataSetThpRx.setLineWidth(1f);
        mDataSetThpRx.setHighlightEnabled(true);
        mDataSetThpRx.setHighLightColor(ContextCompat.getColor(mAppContext, R.color.colorAccent));
        mDataSetThpRx.setHighlightLineWidth(1f);
        mDataSetThpTx.setCircleRadius(1f);
        mDataSetThpTx.setLineWidth(1f);
        mDataSetThpTx.setHighlightEnabled(false);
    }

    public void clearGraph() {
        mEntriesThpRx.clear();
        mEntriesThpTx.clear();
        mLabels.clear();
        setLineParameters();

        mDataSetThpRx.notifyDataSetChanged();
        mDataSetThpTx.notifyDataSetChanged();
        mData.notifyDataChanged();
    }

    public ArrayList<String> getLabels() {
        return mLabels;
    }

}
