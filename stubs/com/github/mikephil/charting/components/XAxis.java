/*
 * Stand-in for MPAndroidChart 3.0.x's XAxis: an axis whose labels run along the top or the bottom.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * Only two of MPAndroidChart's five positions exist here.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    /**
     * Labels are never moved to fit the view here, so there is nothing to switch.
     */
    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
