/*
 * Stand-in for MPAndroidChart 3.0.x's PieDataSet: entries drawn as pie slices.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    private float mSliceSpace;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    /**
     * Gap between slices in dp.
     */
    public float getSliceSpace() {
        return mSliceSpace;
    }

    public void setSliceSpace(float space) {
        // The gap is stored unchanged here, while MPAndroidChart caps the slice space at 20 dp.
        mSliceSpace = space;
    }

    /**
     * A highlighted slice is not drawn apart here, so the shift changes nothing.
     */
    public void setSelectionShift(float shift) {
    }
}
