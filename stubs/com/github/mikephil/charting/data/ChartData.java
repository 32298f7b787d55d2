/*
 * Stand-in for MPAndroidChart 3.0.x's ChartData: a chart's data sets, with the x range and the y
 * range of each axis over all their entries.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class ChartData<T extends IDataSet> {
    private final List<T> mDataSets;
    private final float[] mYMin = new float[2];
    private final float[] mYMax = new float[2];
    private float mXMin, mXMax;

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    /**
     * Recomputes the ranges from the data sets' own, skipping empty sets. An axis that no set
     * depends on takes the other axis' range; with no entries at all every range is 0 to 0.
     */
    public void notifyDataChanged() {
        mXMin = mYMin[0] = mYMin[1] = Float.MAX_VALUE;
        mXMax = mYMax[0] = mYMax[1] = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            int axis = set.getAxisDependency().ordinal();
            mXMin = Math.min(mXMin, set.getXMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mYMin[axis] = Math.min(mYMin[axis], set.getYMin());
            mYMax[axis] = Math.max(mYMax[axis], set.getYMax());
        }
        if (mXMin > mXMax) {
            mXMin = mXMax = mYMin[0] = mYMax[0] = mYMin[1] = mYMax[1] = 0f;
        }
        for (int axis = 0; axis < 2; axis++) {
            if (mYMin[axis] > mYMax[axis]) {
                mYMin[axis] = mYMin[1 - axis];
                mYMax[axis] = mYMax[1 - axis];
            }
        }
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        // An index out of range throws here, whereas MPAndroidChart returns null.
        return mDataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin(YAxis.AxisDependency axis) {
        return mYMin[axis.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return mYMax[axis.ordinal()];
    }
}
