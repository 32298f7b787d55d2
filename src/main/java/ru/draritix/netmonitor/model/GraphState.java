/*
 * Builds and refreshes chart data for four on/off service lines: GPS, voice call, data connection
 * and data activity, all on the right axis. Each report becomes one x position, where each line
 * sits either at 0 or at its own fixed height (0.8, 0.6, 1.0 and 0.4), so active lines stay apart.
 * fillGraph clears the entry lists in place, rebuilds them through addPoint, and then notifies the
 * data sets and the LineData. mLabels holds one report number per x position.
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

public class GraphState {
    private static final String TAG = "GraphState";
    /**
     * Replaced by every getInstance call.
     */
    private static GraphState mGraphState;

    private LineData mData;

    /**
     * These lists are cleared and refilled in place and never reassigned. Each holds one entry per
     * x position, in step with mLabels.
     */
    private ArrayList<Entry> mEntriesGps = new ArrayList<>();
    private ArrayList<Entry> mEntriesVoice = new ArrayList<>();
    private ArrayList<Entry> mEntriesDataOn = new ArrayList<>();
    private ArrayList<Entry> mEntriesDataTransfer = new ArrayList<>();

    private ArrayList<String> mLabels = new ArrayList<>();
    private ArrayList<ILineDataSet> mDataSets;
    private LineDataSet mDataSetGps, mDataSetVoice, mDataSetDataOn, mDataSetDataTransfer;
    private String mName = "State of services";

    private LineData mLineData;
    private Context mAppContext;

    private GraphState(Context context) {
        mAppContext = context;
        mData = initChart();
    }

    /**
     * Creates a new instance on every call rather than reusing the stored one.
     */
    public static GraphState getInstance(Context context) {
        mGraphState = new GraphState(context);
        return mGraphState;
    }

    /**
     * Each line gets one fixed color because no point here is ever hidden. All four share the
     * right axis since every value lies between 0 and 1.
     */
    private LineData initChart() {
        mDataSets = new ArrayList<>();

        mDataSetGps = new LineDataSet(mEntriesGps, "GPS");
        mDataSetGps.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetGps.setDrawValues(false);
        mDataSetGps.setDrawCircleHole(false);
        mDataSetGps.setDrawCircles(false);
        mDataSetGps.setColor(
                ContextCompat.getColor(mAppContext, R.color.colorGsm));
        mDataSetGps.setCircleColor(Color.YELLOW);
        mDataSets.add(mDataSetGps);

        mDataSetVoice = new LineDataSet(mEntriesVoice, "Voice");
        mDataSetVoice.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetVoice.setDrawValues(false);
        mDataSetVoice.setDrawCircleHole(false);
        mDataSetVoice.setDrawCircles(false);
        mDataSetVoice.setColor(
                ContextCompat.getColor(mAppContext, R.color.colorWcdma));
        mDataSetVoice.setCircleColor(Color.MAGENTA);
        mDataSets.add(mDataSetVoice);

        mDataSetDataOn = new LineDataSet(mEntriesDataOn, "DataOn");
        mDataSetDataOn.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetDataOn.setDrawValues(false);
        mDataSetDataOn.setDrawCircleHole(false);
        mDataSetDataOn.setDrawCircles(false);
        mDataSetDataOn.setColor(
                ContextCompat.getColor(mAppContext, R.color.colorLteRssnr));
        mDataSetDataOn.setCircleColor(Color.CYAN);
        mDataSets.add(mDataSetDataOn);

        mDataSetDataTransfer = new LineDataSet(mEntriesDataTransfer, "DataTransfer");
        mDataSetDataTransfer.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mDataSetDataTransfer.setDrawValues(false);
        mDataSetDataTransfer.setDrawCircleHole(false);
        mDataSetDataTransfer.setDrawCircles(false);
        mDataSetDataTransfer.setColor(
                ContextCompat.getColor(mAppContext, R.color.colorLteRssi));
        mDataSetDataTransfer.setCircleColor(Color.CYAN);
        mDataSets.add(mDataSetDataTransfer);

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
     * Rebuilds the four lines from at most dc.getPageSize() reports, using the list index as x.
     */
    public void fillGraph(DataController dc) {

        List<Report> reports = dc.getCurrentSafeReports();
        int dataSize = dc.getPageSize();
        if (dataSize > reports.size()) {
            dataSize = reports.size();
        }

        // No color lists exist here, so only entries and labels need clearing.
        mEntriesGps.clear();
        mEntriesVoice.clear();
        mEntriesDataOn.clear();
        mEntriesDataTransfer.clear();
        mLabels.clear();

        // Setup line parameters
        setLineParameters();

        for (int i = 0; i < dataSize; i++) {
            addPoint(reports.get(i), i);
        }

        // The data sets are notified before the combined LineData so their bounds are current
        // first.
        mDataSetGps.notifyDataSetChanged();
        mDataSetVoice.notifyDataSetChanged();
        mDataSetDataOn.notifyDataSetChanged();
        mDataSetDataTransfer.notifyDataSetChanged();

        mData.notifyDataChanged();
    }

    /**
     * Adds one point to each line at x = counter. Entries are only appended, so x order follows
     * call order, which fillGraph keeps increasing.
     */
    public void addPoint(Report rep, int counter) {
        float gps, voice, dataOn, dataTransfer;

        mLabels.add(Integer.toString(rep.getReport()));
        // GPS counts as on only when getGps() returns exactly 1; any other value plots 0.
        gps = (rep.getGps() == 1) ? 0.8f : 0;
        Entry entryGps = new Entry(counter, gps);
        mEntriesGps.add(entryGps);

        // Voice counts as on only while the call state is off-hook; idle or ringing plots 0.
        voice = (rep.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) ? 0.6f : 0;
        Entry entryVoice = new Entry(counter, voice);
        mEntriesVoice.add(entryVoice);

        // The data line reaches the top height of 1.0 only when the connection state is connected.
        dataOn = (rep.getDataState() == TelephonyManager.DATA_CONNECTED) ? 1.0f : 0f;
        Entry entryDataOn = new Entry(counter, dataOn);
        mEntriesDataOn.add(entryDataOn);

        // Any IN or OUT bit marks a transfer. -1 is excluded explicitly because all its bits are
        // set and it would otherwise pass the mask. For example, DATA_ACTIVITY_IN gives 0.4, while
        // DATA_ACTIVITY_DORMANT gives 0 because 4 & 3 is 0.
        dataTransfer = (((rep.getDataAct() & TelephonyManager.DATA_ACTIVITY_INOUT) != 0) && (rep.getDataAct() != -1)) ? 0.4f : 0f;
        Entry entryDataTransfer = new Entry(counter, dataTransfer);
        mEntriesDataTransfer.add(entryDataTransfer);
    }

    /**
     * Only the GPS line can be highlighted, using the accent color; all four lines have width 1.
     */
    private void setLineParameters() {
        mDataSetGps.setCircleRadius(1f);
        mDataSetGps.setLineWidth(1f);
        mDataSetGps.setHighlightEnabled(true);
        mDataSetGps.setHighLightColor(ContextCompat.getColor(mAppContext, R.color.colorAccent));
        mDataSetGps.setHighlightLineWidth(1f);

        mDataSetVoice.setCircleRadius(1f);
        mDataSetVoice.setLineWidth(1f);
        mDataSetVoice.setHighlightEnabled(false);

        mDataSetDataOn.setCircleRadius(1f);
        mDataSetDataOn.setLineWidth(1f);
        mDataSetDataOn.setHighlightEnabled(false);

        mDataSetDataTransfer.setCircleRadius(1f);
        mDataSetDataTransfer.setLineWidth(1f);
        mDataSetDataTransfer.setHighlightEnabled(false);
    }

    /**
     * Empties entries and labels but keeps the data sets and their settings, then notifies so the
     * chart redraws empty.
     */
    public void clearGraph() {
        mEntriesGps.clear();
        mEntriesVoice.clear();
        mEntriesDataOn.clear();
        mEntriesDataTransfer.clear();
        mLabels.clear();
        setLineParameters();

        mDataSetGps.notifyDataSetChanged();
        mDataSetVoice.notifyDataSetChanged();
        mDataSetDataOn.notifyDataSetChanged();
        mDataSetDataTransfer.notifyDataSetChanged();

        mData.notifyDataChanged();
    }

    /**
     * Returns the live list, which later fillGraph and clearGraph calls empty and refill.
     */
    public ArrayList<String> getLabels() {
        return mLabels;
    }

}
