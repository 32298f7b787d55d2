/*
 * Stand-in for MPAndroidChart 3.0.x's PieEntry: a slice whose size is its value (held as y).
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    public PieEntry(float value) {
        super(0f, value);
    }
}
