/*
 * Stand-in for MPAndroidChart 3.0.x's YAxis: the left or right value axis of a chart.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /**
     * The axis a data set's values are drawn against.
     */
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * MPAndroidChart also has INSIDE_CHART.
     */
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    /**
     * Labels are always drawn outside the chart, the only position there is.
     */
    public void setPosition(YAxisLabelPosition position) {
    }
}
