/*
 * Stand-in for MPAndroidChart 3.0.x's BarLineChartBase: a chart with an x axis and a left and a
 * right y axis whose ranges follow the data. It never drags or zooms; a tap highlights.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends Chart<T> {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected int mMaxVisibleCount = 100;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Sets the axis ranges from the data's: the y axes get a tenth of their span as room at
     * each end.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        float space = getXSpace();
        mXAxis.calculate(mData.getXMin() - space, mData.getXMax() + space, 0f);
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT), 0.1f);
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT), 0.1f);
    }

    /**
     * Room on the x axis beyond the first and last entry.
     */
    protected float getXSpace() {
        return 0f;
    }

    // Nothing is dragged or zoomed here and no grid background is drawn, so these five switches
    // change nothing.

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Values are drawn only while the data has fewer entries than count.
     */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public float getPixelX(float x) {
        // Maps the axis range linearly onto the content rectangle; the library's transformer also
        // applies the viewport's zoom and drag, which never change here.
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (x - mXAxis.getAxisMinimum())
                / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * content.width();
    }

    public float getPixelY(float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (y - axis.getAxisMinimum())
                / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
    }

    /**
     * A tap in the content area highlights the entry nearest to its x in the first data set
     * that allows highlighting. A tap elsewhere, or with no entry there, clears the highlight.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The library's highlighter weighs every data set and the tap's y as well as its x; here
        // only the first highlight-enabled set and the tap's x count.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mHighlightPerTap && mData != null) {
            RectF content = mViewPortHandler.getContentRect();
            int index = -1;
            for (int i = mData.getDataSetCount() - 1; i >= 0; i--) {
                if (mData.getDataSetByIndex(i).isHighlightEnabled()) {
                    index = i;
                }
            }
            if (!content.contains(event.getX(), event.getY())) {
                index = -1;
            }
            highlightValue(mXAxis.getAxisMinimum() + (event.getX() - content.left) / content.width()
                    * (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()), index, true);
        }
        return true;
    }

    /**
     * Makes room for the axis labels, then draws the grid lines, axis lines and labels.
     */
    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        float gap = dp(4);
        content.inset(0f, dp(mAxisLeft.getTextSize()) / 2);
        if (showsLabels(mAxisLeft)) {
            content.left += labelWidth(mAxisLeft) + gap;
        }
        if (showsLabels(mAxisRight)) {
            content.right -= labelWidth(mAxisRight) + gap;
        }
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float labelHeight = dp(mXAxis.getTextSize()) + gap;
        if (showsLabels(mXAxis)) {
            if (top) {
                content.top += labelHeight;
            } else {
                content.bottom -= labelHeight;
            }
        }
        drawYAxis(canvas, mAxisLeft, YAxis.AxisDependency.LEFT, content.left, -gap, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, YAxis.AxisDependency.RIGHT, content.right, gap, Paint.Align.LEFT);
        if (!mXAxis.isEnabled()) {
            return;
        }
        float labelY = top ? content.top - gap : content.bottom + labelHeight;
        for (float value : mXAxis.getLabelValues()) {
            float x = getPixelX(value);
            if (mXAxis.isDrawGridLines()) {
                drawLine(canvas, x, content.top, x, content.bottom, mXAxis.getGridColor(), mXAxis.getGridLineWidth());
            }
            if (mXAxis.isDrawLabels()) {
                drawText(canvas, mXAxis.getFormattedLabel(value), x, labelY, mXAxis.getTextColor(),
                        mXAxis.getTextSize(), Paint.Align.CENTER);
            }
        }
        float lineY = top ? content.top : content.bottom;
        drawLine(canvas, content.left, lineY, content.right, lineY, mXAxis.getAxisLineColor(), mXAxis.getAxisLineWidth());
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabels();
    }

    private float labelWidth(YAxis axis) {
        mPaint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (float value : axis.getLabelValues()) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, YAxis.AxisDependency dependency, float x, float labelOffset,
                           Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        for (float value : axis.getLabelValues()) {
            float y = getPixelY(value, dependency);
            if (axis.isDrawGridLines()) {
                drawLine(canvas, content.left, y, content.right, y, axis.getGridColor(), axis.getGridLineWidth());
            }
            if (axis.isDrawLabels()) {
                drawText(canvas, axis.getFormattedLabel(value), x + labelOffset, y + dp(axis.getTextSize()) / 3,
                        axis.getTextColor(), axis.getTextSize(), align);
            }
        }
        drawLine(canvas, x, content.top, x, content.bottom, axis.getAxisLineColor(), axis.getAxisLineWidth());
    }
}
