/*
 * Stand-in for Google Maps' CircleOptions: a circle of a radius in metres, drawn by the stand-in
 * map view.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

public class CircleOptions {
    private LatLng mCenter;
    private double mRadius;
    private float mStrokeWidth = 10;
    private int mStrokeColor = 0xff000000;
    private int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    /**
     * The radius on screen is the distance to the point mRadius metres north of the centre.
     */
    public void draw(Canvas canvas, Projection projection) {
        Point center = projection.toScreenLocation(mCenter);
        Point north = projection.toScreenLocation(new LatLng(
                mCenter.latitude + Math.toDegrees(mRadius / 6371009), mCenter.longitude));
        Path path = new Path();
        path.addCircle(center.x, center.y, center.y - north.y, Path.Direction.CW);
        PolygonOptions.draw(canvas, path, mFillColor, mStrokeWidth, mStrokeColor);
    }
}
