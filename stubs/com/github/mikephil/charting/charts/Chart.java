/*
 * Stand-in for MPAndroidChart 3.0.x's Chart, which no registry here serves: a View that draws its
 * data plainly (or the no-data text when it has none), keeps one highlight and tells a listener
 * of selections.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends IDataSet>> extends View {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final ChartAnimator mAnimator = new ChartAnimator();
    private final Legend mLegend = new Legend();
    // Left, top, right, bottom, in dp.
    private final float[] mExtraOffsets = new float[4];
    protected T mData;
    protected Highlight mHighlight;
    protected boolean mHighlightPerTap = true;
    private DataRenderer mRenderer;
    private OnChartValueSelectedListener mListener;
    private String mNoDataText = "No chart data available.";

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return mData;
    }

    /**
     * Shows data, dropping any highlight.
     */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
        invalidate();
    }

    /**
     * Drops the data (and highlight), so the no-data text shows.
     */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /**
     * Recomputes what the chart takes from its data, after the data changed.
     */
    public void notifyDataSetChanged() {
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * No description is drawn here (the app only sets null).
     */
    public void setDescription(Description description) {
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /**
     * The renderer draws the data after the chart's own drawing.
     */
    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Room in dp kept free around the chart.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public Highlight getHighlight() {
        return mHighlight;
    }

    /**
     * Highlights the entry of data set dataSetIndex nearest to x, within half a unit. A negative
     * index, or no entry there, clears the highlight. With callListener the listener is told
     * either way.
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        // An index past the last data set throws here from the list lookup, and only an entry
        // within half an x unit is found, whereas MPAndroidChart clears the highlight for such an
        // index and takes the closest entry however far.
        Entry entry = dataSetIndex < 0 || mData == null ? null
                : mData.getDataSetByIndex(dataSetIndex).getEntryForX(x);
        mHighlight = entry == null ? null : new Highlight(entry.getX(), dataSetIndex);
        if (callListener && mListener != null) {
            if (entry == null) {
                mListener.onNothingSelected();
            } else {
                mListener.onValueSelected(entry, mHighlight);
            }
        }
        invalidate();
    }

    /**
     * Highlights the first of highlights; null or none clears the highlight.
     */
    public void highlightValues(Highlight[] highlights) {
        // Only the first highlight is kept, whereas MPAndroidChart keeps the whole array.
        mHighlight = highlights == null || highlights.length == 0 ? null : highlights[0];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            drawText(canvas, mNoDataText, getWidth() / 2f, getHeight() / 2f, Color.GRAY, 12f, Paint.Align.CENTER);
            return;
        }
        float legend = mLegend.isEnabled() ? dp(mLegend.getTextSize()) * 2 : 0f;
        RectF content = mViewPortHandler.getContentRect();
        content.set(dp(mExtraOffsets[0]), dp(mExtraOffsets[1]), getWidth() - dp(mExtraOffsets[2]),
                getHeight() - dp(mExtraOffsets[3]) - legend);
        drawChart(canvas, content);
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
        }
        if (mLegend.isEnabled()) {
            drawLegend(canvas, getHeight() - dp(mExtraOffsets[3]) - legend / 4);
        }
    }

    /**
     * Draws everything but the renderer's part and the legend. It may shrink content, the area
     * the data is drawn in, to make room for labels.
     */
    protected abstract void drawChart(Canvas canvas, RectF content);

    private void drawLegend(Canvas canvas, float baseline) {
        float x = dp(mExtraOffsets[0]);
        float size = dp(mLegend.getTextSize());
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet set = mData.getDataSetByIndex(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(0));
            canvas.drawRect(x, baseline - size, x + size, baseline, mPaint);
            x += size * 1.5f;
            x += drawText(canvas, set.getLabel(), x, baseline, mLegend.getTextColor(), mLegend.getTextSize(),
                    Paint.Align.LEFT) + size;
        }
    }

    /**
     * Returns the width of the text drawn.
     */
    protected float drawText(Canvas canvas, CharSequence text, float x, float y, int color, float sizeDp,
                             Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(dp(sizeDp));
        mPaint.setTextAlign(align);
        canvas.drawText(text, 0, text.length(), x, y, mPaint);
        return mPaint.measureText(text, 0, text.length());
    }

    protected void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, int color, float widthDp) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(dp(widthDp));
        canvas.drawLine(x0, y0, x1, y1, mPaint);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
