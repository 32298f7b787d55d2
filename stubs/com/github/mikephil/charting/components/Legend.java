/*
 * Stand-in for MPAndroidChart 3.0.x's Legend: when enabled, the chart draws a colour square and
 * the label of each data set that has entries along its bottom edge.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
