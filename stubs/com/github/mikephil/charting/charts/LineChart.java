/*
 * Stand-in for MPAndroidChart 3.0.x's LineChart: its data is drawn by its renderer, a
 * LineChartRenderer unless setRenderer gives another.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.renderer.LineChartRenderer;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(new LineChartRenderer(this, getAnimator(), getViewPortHandler()));
    }
}
