/*
 * Stand-in for MPAndroidChart 3.0.x's ViewPortHandler: the chart's content area, inside its
 * offsets and axis labels, which the chart sets on every draw.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
