/*
 * Stand-in for MPAndroidChart 3.0.x's IBarDataSet: a data set drawn as bars.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet extends IDataSet {
    int getBarBorderColor();

    /**
     * Width in dp; 0 draws no border.
     */
    float getBarBorderWidth();
}
