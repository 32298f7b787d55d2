/*
 * Stand-in for MPAndroidChart 3.0.x's DataRenderer: draws a chart's data into its content area.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class DataRenderer {
    protected final ViewPortHandler mViewPortHandler;

    /**
     * Nothing is animated here, so the animator is not kept.
     */
    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Called by the chart on every draw that has data, after its axes.
     */
    public abstract void drawData(Canvas canvas);
}
