/*
 * Stand-in for MPAndroidChart 3.0.x's Description. The charts here draw no description (the app
 * only ever sets null), so it holds nothing.
 */
package com.github.mikephil.charting.components;

public class Description {
}
