/*
 * Stand-in for MPAndroidChart 3.0.x's AxisBase: an axis' range, labels, lines and colours.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {
    private static final int[] STEPS = {1, 2, 5};

    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.##");
    private IAxisValueFormatter mValueFormatter;
    private int mAxisLineColor = Color.GRAY;
    private float mAxisLineWidth = 1f;
    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;
    private float mGranularity = 1f;
    private boolean mGranularityEnabled;
    private int mGridColor = Color.GRAY;
    private float mGridLineWidth = 1f;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    // Limits set by the app; NaN follows the data.
    private float mMinimum = Float.NaN;
    private float mMaximum = Float.NaN;
    private float mAxisMinimum;
    private float mAxisMaximum;

    /**
     * Sets the range from the data's, widened at each free end by space times its span. A set
     * minimum or maximum is kept; an empty span grows to one unit.
     */
    public void calculate(float dataMin, float dataMax, float space) {
        float min = Float.isNaN(mMinimum) ? dataMin : mMinimum;
        float max = Float.isNaN(mMaximum) ? dataMax : mMaximum;
        // An empty or reversed span grows by one unit at the free end only, whereas
        // MPAndroidChart's YAxis widens an empty range by one unit at both ends.
        if (max <= min) {
            if (Float.isNaN(mMaximum)) {
                max = min + 1f;
            } else {
                min = max - 1f;
            }
        }
        float span = max - min;
        mAxisMinimum = Float.isNaN(mMinimum) ? min - span * space : min;
        mAxisMaximum = Float.isNaN(mMaximum) ? max + span * space : max;
    }

    /**
     * The values that get a label and grid line: labelCount values spread evenly over the range
     * when forced, else the multiples of the smallest step of 1, 2 or 5 times a power of ten
     * (times the granularity, when that is on) that gives at most labelCount labels.
     */
    public float[] getLabelValues() {
        float range = mAxisMaximum - mAxisMinimum;
        if (mForceLabels) {
            float[] values = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                values[i] = mAxisMinimum + range * i / (mLabelCount - 1);
            }
            return values;
        }
        double raw = range / mLabelCount;
        double base = mGranularityEnabled ? mGranularity : Math.pow(10, Math.floor(Math.log10(raw)));
        double step = base;
        for (int k = 1; step < raw; k++) {
            step = base * STEPS[k % 3] * Math.pow(10, k / 3);
        }
        // Adding 0.0 turns -0 into 0, which would otherwise be labelled "-0".
        double first = Math.ceil(mAxisMinimum / step) * step + 0.0;
        int count = Math.max(0, (int) Math.floor((mAxisMaximum - first) / step + 1e-4) + 1);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }

    public String getFormattedLabel(float value) {
        // Without a formatter, labels get at most two decimals whatever the step, whereas
        // MPAndroidChart picks the digits from the label step.
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value, this)
                : mDefaultFormat.format(value);
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public boolean isDrawGridLines() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawLabels() {
        return mDrawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public void setGridLineWidth(float width) {
        mGridLineWidth = width;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /**
     * force puts exactly count labels from the minimum to the maximum.
     */
    public void setLabelCount(int count, boolean force) {
        // The count is stored as given, whereas MPAndroidChart clamps it to between 2 and 25.
        mLabelCount = count;
        mForceLabels = force;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMinimum(float min) {
        mMinimum = min;
        mAxisMinimum = min;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setAxisMaximum(float max) {
        mMaximum = max;
        mAxisMaximum = max;
    }
}
