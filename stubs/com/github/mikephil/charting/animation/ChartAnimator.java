/*
 * Stand-in for MPAndroidChart 3.0.x's ChartAnimator. The charts here are not animated (they draw
 * all their data at once), so it holds nothing.
 */
package com.github.mikephil.charting.animation;

/**
 * No phase getters or animate methods exist here, unlike the library's class.
 */
public class ChartAnimator {
}
