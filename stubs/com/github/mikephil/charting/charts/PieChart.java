/*
 * Stand-in for MPAndroidChart 3.0.x's PieChart (with PieRadarChartBase folded in): slices in
 * their data set's colours, an optional hole with a translucent ring, and centre text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {
    private final RectF mOval = new RectF();
    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private int mCenterTextColor = Color.BLACK;
    private boolean mDrawCenterText = true;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadius = 50f;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private float mTransparentCircleRadius = 55f;
    private float mRotationAngle = 270f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    /**
     * Size in dp.
     */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /**
     * Radius in percent of the pie's.
     */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    /**
     * Alpha from 0 to 255.
     */
    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /**
     * Radius in percent of the pie's.
     */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    /**
     * Angle in degrees, clockwise from three o'clock, where the first slice starts.
     */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /**
     * Slices are never turned by touch here, so the switch changes nothing.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    /**
     * Only the first data set is drawn, with no values or entry labels on the slices and the
     * highlight ignored, whereas MPAndroidChart's PieChart by default writes values and entry
     * labels on the slices and draws the highlighted slice enlarged.
     */
    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet set = mData.getDataSetByIndex(0);
        float radius = Math.min(content.width(), content.height()) / 2;
        float cx = content.centerX();
        float cy = content.centerY();
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            total += set.getEntryForIndex(j).getY();
        }
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
        float angle = mRotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < set.getEntryCount() && total > 0; j++) {
            float sweep = set.getEntryForIndex(j).getY() / total * 360f;
            mPaint.setColor(set.getColor(j));
            canvas.drawArc(mOval, angle + gap / 2, sweep - gap, true, mPaint);
            angle += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(mTransparentCircleColor);
            mPaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * mTransparentCircleRadius / 100, mPaint);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, radius * mHoleRadius / 100, mPaint);
        }
        if (mDrawCenterText) {
            drawText(canvas, mCenterText, cx, cy + dp(mCenterTextSize) / 3, mCenterTextColor, mCenterTextSize,
                    Paint.Align.CENTER);
        }
    }
}
