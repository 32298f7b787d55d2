/*
 * Stand-in for MPAndroidChart 3.0.x's ComponentBase, which no registry here serves: the switch,
 * text colour and text size that the axes and the legend share.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Text size in dp.
     */
    public float getTextSize() {
        return mTextSize;
    }

    public void setTextSize(float size) {
        // Any size is kept, whereas MPAndroidChart clamps it to between 6 and 24 dp.
        mTextSize = size;
    }
}
