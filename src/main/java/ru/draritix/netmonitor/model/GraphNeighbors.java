/*
 * Plots a page of reports as two MPAndroidChart lines: the serving cell's RSSI on the left axis,
 * colored by radio technology, and that technology's neighbor count on the right axis. As in
 * GraphData, getInstance builds a new object whose data sets are bound to the entry lists, and
 * fillGraph clears and refills those lists from a DataController page before notifying the chart
 * data. addPoint appends one item to each of four parallel lists per report, so index i of labels,
 * RSSI entries, colors and counts always refers to the same report.
 */
package ru.draritix.netmonitor.model;

import android.content.Context;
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

public class GraphNeighbors {
    private static final String TAG = "GraphNeighbors";

    private static GraphNeighbors mNeighborsGraph;

    private Context mAppContext;
    private ArrayList<Entry> mEntriesRssi = new ArrayList<>();
    private ArrayList<Entry> mEntriesNumber = new ArrayList<>();
    /**
     * One color per RSSI entry; addPoint may later turn the previous color transparent to hide the
     * line piece next to a gap or a technology change.
     */
    private ArrayList<Integer> mColorsRssi = new ArrayList<>();
    private ArrayList<String> mLabels = new ArrayList<>();
    private String mName = "Serving Cell";
    private LineDataSet mDataSetRssi;
    private LineDataSet mDataSetNumber;
    private LineData mLineData;
    private LineData mData;
    private ArrayList<ILineDataSet> mDataSets;

    private GraphNeighbors(Context context) {
        mAppContext = context;
        mData = initChart();
    }

    public static GraphNeighbors getInstance(Context context) {
        mNeighborsGraph = new GraphNeighbors(context);
        return mNeighborsGraph;
    }

    private LineData initChart() {
        mDataSets = new ArrayList<>();

        mDataSetRssi = new LineDataSet(mEntriesRssi, "RSSI");
        mDataSetRssi.setAxisDependency(YAxis.AxisDependency.LEFT);
        mDataSetRssi.setDrawValues(false);
        mDataSetRssi.setDrawCircleHole(false);
        mDataSetRssi.setDrawCircles(false);
        // Colors come per entry from mColorsRssi, filled by addPoint, instead of a single line
        // color.
        mDataSetRssi.setColors(mColorsRssi);
        mDataSets.add(mDataSetRssi);

        mDataSetNumber = new LineDataSet(mEntriesNumber, "Number");
        // Neighbor counts sit on the right axis so their small integers don't share a scale with
        // the RSSI values.
        mDataSetNumber.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetNumber.setDrawValues(false);
        mDataSetNumber.setDrawCircleHole(false);
        mDataSetNumber.setDrawCircles(false);
        mDataSetNumber.setColor(ContextCompat.getColor(mAppContext, R.color.colorMix));
        mDataSets.add(mDataSetNumber);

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
        if (size > reports.size()) size = reports.size();
        mEntriesRssi.clear();
        mEntriesNumber.clear();
        mColorsRssi.clear();
        mLabels.clear();
        setLineParameters();

        // Unlike GraphData, each report is a point on its own, so size reports give size points.
        for (int i = 0; i < size; i++) {
            addPoint(reports.get(i), i);
        }

        mDataSetRssi.notifyDataSetChanged();
        mDataSetNumber.notifyDataSetChanged();
        mData.notifyDataChanged();
    }

    public void addPoint(Report current, int i) {
        // Integer.MAX_VALUE marks a report with no usable RSSI; the color starts transparent and
        // the count at 0 for reports that don't pass the check below.
        int rssi = Integer.MAX_VALUE;
        int neighbours = 0;
        int color = ContextCompat.getColor(mAppContext, android.R.color.transparent);
        // only reports with a ready SIM and exactly one serving cell are plotted
        if (current.getSimState() == TelephonyManager.SIM_STATE_READY & current.getNregCells() == 1) {
            rssi = current.getNrssi();
            // 1 - GSM, 2 - WCDMA, 3 - LTE; -113 means no RSSI value
            switch (current.getTech()) {
                case CellDataProcessor.GSM:
                    rssi = (rssi == -113) ? Integer.MAX_VALUE : rssi;
                    color = ContextCompat.getColor(mAppContext, R.color.colorGsm);
                    neighbours = current.getNgsm();
                    break;
                case CellDataProcessor.WCDMA:
                    rssi = (rssi == -113) ? Integer.MAX_VALUE : rssi;
                    color = ContextCompat.getColor(mAppContext, R.color.colorWcdma);
                    neighbours = current.getNumts();
                    break;
                // LTE keeps the raw RSSI, with no -113 check.
                case CellDataProcessor.LTE:
                    color = ContextCompat.getColor(mAppContext, R.color.colorLteRssi);
                    neighbours = current.getNlte();
                    break;
                // An unknown technology repeats the last plotted y value, or keeps the raw RSSI
                // for the first point, with a transparent color and a count of 0.
                default:
                    if (mEntriesRssi.size() > 0) {
                        rssi =  (int) mEntriesRssi.get(mEntriesRssi.size() - 1).getY();
                    }
            }
            // When the color differs from the previous entry's, that entry is recolored
            // transparent, so the piece joining two technologies is drawn in neither color.
            if (mColorsRssi.size() > 0) {
                int colorPrev = mColorsRssi.get(mColorsRssi.size() - 1);
                if ( colorPrev != color) {
                    mColorsRssi.set(mColorsRssi.size() - 1, ContextCompat.getColor(mAppContext, android.R.color.transparent));
                }
            }
        }
        // A missing value becomes flat and invisible: y repeats the previous point (e.g. -75 after
        // a GSM reading of -113) or is -90 for the first point, so MAX_VALUE never reaches the
        // axis; the neighbor count set above is still plotted.
        if (rssi == Integer.MAX_VALUE) {
            color = ContextCompat.getColor(mAppContext, android.R.color.transparent);
            if (mColorsRssi.size() > 0) {
                mColorsRssi.set(mColorsRssi.size() - 1, ContextCompat.getColor(mAppContext, android.R.color.transparent));
            }
            if (mEntriesRssi.size() > 0) {
                rssi = (int) mEntriesRssi.get(mEntriesRssi.size() - 1).getY();
            } else
                rssi = -90;
        }
        // The label is the report number, kept at the same index as the x value i.
        mLabels.add(Integer.toString(current.getReport()));
        Entry entryRssi = new Entry(i, rssi);
        mEntriesRssi.add(entryRssi);
        mColorsRssi.add(color);
        Entry entryNumber = new Entry(i, neighbours);
        mEntriesNumber.add(entryNumber);
    }

    /**
     * The neighbor line is drawn thinner, at 0.5, and unlike the RSSI line it can't be
     * highlighted.
     */
    private void setLineParameters() {
        mDataSetRssi.setCircleRadius(1f);
        mDataSetRssi.setLineWidth(1f);
        mDataSetRssi.setHighlightEnabled(true);
        mDataSetRssi.setHighLightColor(ContextCompat.getColor(mAppContext, R.color.colorAccent));
        mDataSetRssi.setHighlightLineWidth(1f);
        mDataSetNumber.setCircleRadius(1f);
        mDataSetNumber.setLineWidth(0.5f);
        mDataSetNumber.setHighlightEnabled(false);
    }

    /**
     * Empties all four parallel lists together so their indices stay aligned, then notifies the
     * sets just as fillGraph does.
     */
    public void clearGraph() {
        mEntriesRssi.clear();
        mEntriesNumber.clear();
        mColorsRssi.clear();
        mLabels.clear();
        setLineParameters();

        mDataSetRssi.notifyDataSetChanged();
        mDataSetNumber.notifyDataSetChanged();
        mData.notifyDataChanged();
    }

    public ArrayList<String> getLabels() {
        return mLabels;
    }

}
