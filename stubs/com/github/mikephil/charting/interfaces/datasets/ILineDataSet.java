/*
 * Stand-in for MPAndroidChart 3.0.x's ILineDataSet: a data set drawn as a line.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {
    /**
     * Width in dp.
     */
    float getLineWidth();

    int getHighLightColor();

    /**
     * Width in dp.
     */
    float getHighlightLineWidth();
}
