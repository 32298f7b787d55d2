/*
 * Stand-in for MPAndroidChart 3.0.x's Entry (with its BaseEntry folded in): one point, x and y.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
