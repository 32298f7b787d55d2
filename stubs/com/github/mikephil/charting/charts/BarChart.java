/*
 * Stand-in for MPAndroidChart 3.0.x's BarChart: bars from 0 to each entry's y, in the entry's
 * colour, with their values drawn through the data's IValueFormatter.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {
    /**
     * A fixed shade, unlike the library, which takes the highlight colour and alpha from the data
     * set.
     */
    private static final int HIGHLIGHT_SHADE = Color.argb(120, 0, 0, 0);

    private boolean mValueAboveBar = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No bar shadows are drawn here, so the switch changes nothing.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    /**
     * Values go above the bar's top, or else just inside it.
     */
    public void setDrawValueAboveBar(boolean enabled) {
        mValueAboveBar = enabled;
    }

    @Override
    protected float getXSpace() {
        // The library pads the x range by half a bar only when fit-bars is switched on; here the
        // padding always applies.
        return mData.getBarWidth() / 2;
    }

    /**
     * Draws the axes, then the bars; a highlighted bar is shaded darker. Values above the bars
     * get room at the top.
     */
    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        boolean drawValues = mData.getEntryCount() < mMaxVisibleCount;
        if (drawValues && mValueAboveBar) {
            content.top += dp(mData.getValueTextSize() + 3);
        }
        super.drawChart(canvas, content);
        float half = mData.getBarWidth() / 2;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry entry = set.getEntryForIndex(j);
                RectF bar = new RectF(getPixelX(entry.getX() - half), getPixelY(entry.getY(), set.getAxisDependency()),
                        getPixelX(entry.getX() + half),
                        Math.min(content.bottom, getPixelY(0f, set.getAxisDependency())));
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(j));
                canvas.drawRect(bar, mPaint);
                if (mHighlight != null && mHighlight.getDataSetIndex() == i && mHighlight.getX() == entry.getX()) {
                    mPaint.setColor(HIGHLIGHT_SHADE);
                    canvas.drawRect(bar, mPaint);
                }
                if (set.getBarBorderWidth() > 0) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(dp(set.getBarBorderWidth()));
                    mPaint.setColor(set.getBarBorderColor());
                    canvas.drawRect(bar, mPaint);
                }
                if (drawValues && set.isDrawValuesEnabled()) {
                    float size = mData.getValueTextSize();
                    drawText(canvas, mData.getValueFormatter().getFormattedValue(entry.getY(), entry, i, mViewPortHandler),
                            bar.centerX(), mValueAboveBar ? bar.top - dp(3) : bar.top + dp(size + 2),
                            mData.getValueTextColor(), size, Paint.Align.CENTER);
                }
            }
        }
    }
}
