/*
 * Adds only a type of its own to the charting library's line renderer: the constructor hands the
 * chart, its animator and its view-port handler straight to LineChartRenderer, which does all the
 * drawing.
 */
package ru.draritix.netmonitor;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The renderer GraphFragment sets on its four charts. It draws as LineChartRenderer does: each
 * segment in its entry's colour, so transparent entries leave gaps.
 */
public class LineRenderer extends LineChartRenderer {

    public LineRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
}
