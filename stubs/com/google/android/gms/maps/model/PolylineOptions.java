/*
 * Stand-in for Google Maps' PolylineOptions: a line through points, drawn by the stand-in map view.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library class, this one draws itself as an unfilled, unclosed stroked path through
 * the projected points.
 */
public class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xff000000;
    private float mWidth = 10;

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public void draw(Canvas canvas, Projection projection) {
        PolygonOptions.draw(canvas, PolygonOptions.path(mPoints, projection), 0, mWidth, mColor);
    }
}
