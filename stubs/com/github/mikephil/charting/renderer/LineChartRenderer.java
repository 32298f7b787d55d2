/*
 * Stand-in for MPAndroidChart 3.0.x's LineChartRenderer: draws a line chart's data sets as
 * straight segments, and its highlight as a vertical line.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends DataRenderer {
    protected final LineChart mChart;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Each set is drawn against the axis it depends on. The segment from entry j to j + 1 takes
     * the set's colour j, so a transparent colour hides it.
     */
    @Override
    public void drawData(Canvas canvas) {
        LineData data = mChart.getData();
        float density = mChart.getResources().getDisplayMetrics().density;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            for (int j = 0; j + 1 < set.getEntryCount(); j++) {
                if (Color.alpha(set.getColor(j)) == 0) {
                    continue;
                }
                Entry from = set.getEntryForIndex(j);
                Entry to = set.getEntryForIndex(j + 1);
                mPaint.setColor(set.getColor(j));
                canvas.drawLine(mChart.getPixelX(from.getX()), mChart.getPixelY(from.getY(), set.getAxisDependency()),
                        mChart.getPixelX(to.getX()), mChart.getPixelY(to.getY(), set.getAxisDependency()), mPaint);
            }
        }
        Highlight highlight = mChart.getHighlight();
        if (highlight != null) {
            ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
            RectF content = mViewPortHandler.getContentRect();
            float x = mChart.getPixelX(highlight.getX());
            mPaint.setColor(set.getHighLightColor());
            mPaint.setStrokeWidth(set.getHighlightLineWidth() * density);
            // Only a vertical highlight line is drawn here. MPAndroidChart also draws a horizontal
            // line through the highlighted entry unless that is turned off.
            canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        }
    }
}
