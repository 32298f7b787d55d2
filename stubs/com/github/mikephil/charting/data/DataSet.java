/*
 * Stand-in for MPAndroidChart 3.0.x's DataSet (with BaseDataSet folded in): a labelled list of
 * entries with its colours, axis and switches, and the x and y range of its entries.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.Collections;
import java.util.List;

public abstract class DataSet<E extends Entry> implements IDataSet {
    private final String mLabel;
    private List<E> mValues;
    /**
     * The default colour differs from MPAndroidChart's.
     */
    private List<Integer> mColors = Collections.singletonList(Color.rgb(70, 130, 180));
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;
    private float mXMin, mXMax, mYMin, mYMax;

    /**
     * Keeps the given list, not a copy: entries added to it later count after
     * notifyDataSetChanged.
     */
    public DataSet(List<E> values, String label) {
        // A null list is kept as is, whereas MPAndroidChart replaces it with an empty list.
        mValues = values;
        mLabel = label;
        notifyDataSetChanged();
    }

    /**
     * Recomputes the x and y range from the entries.
     */
    public void notifyDataSetChanged() {
        mXMin = mYMin = Float.MAX_VALUE;
        mXMax = mYMax = -Float.MAX_VALUE;
        for (E e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    public void setValues(List<E> values) {
        mValues = values;
        notifyDataSetChanged();
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public E getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public E getEntryForX(float x) {
        // Only entries within half an x unit count, and on a tie the earlier one is kept, whereas
        // MPAndroidChart's lookup returns the closest entry however far away it is.
        E nearest = null;
        for (E e : mValues) {
            float distance = Math.abs(e.getX() - x);
            if (distance <= 0.5f && (nearest == null || distance < Math.abs(nearest.getX() - x))) {
                nearest = e;
            }
        }
        return nearest;
    }

    @Override
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    /**
     * Keeps the given list, not a copy, so the caller may fill it later.
     */
    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public void setColor(int color) {
        mColors = Collections.singletonList(color);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }
}
