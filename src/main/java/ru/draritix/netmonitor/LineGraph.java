/*
 * Pairs one chart's title with its LineData for the adapter; the data field stays null until
 * setData is called, so a newly built item has a name but nothing to plot.
 */
package ru.draritix.netmonitor;

import com.github.mikephil.charting.data.LineData;

/**
 * A line chart item for RecyclerViewAdapter: a name ("LineGraph" until setmName replaces it) and
 * the chart's data.
 */
public class LineGraph {
    private String mName;
    private LineData mData;

    public LineGraph(){
        this.mName = "LineGraph";
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String name) {
        this.mName = name;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        this.mData = data;
    }
}
