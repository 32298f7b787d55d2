/*
 * Stand-in for MPAndroidChart 3.0.x's IDataSet: what a chart reads from any data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface IDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    /**
     * The entry whose x is nearest to x, if it lies within half a unit of it, else null.
     */
    Entry getEntryForX(float x);

    /**
     * Colour index of the colour list, which repeats when shorter than the entries.
     */
    int getColor(int index);

    String getLabel();

    YAxis.AxisDependency getAxisDependency();

    boolean isHighlightEnabled();

    boolean isDrawValuesEnabled();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
