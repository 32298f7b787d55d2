/*
 * Stand-in for Google Maps' PolygonOptions: a filled polygon, drawn by the stand-in map view.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library class, which only holds options for the map to render, this one also draws
 * itself on a Canvas, filled and then outlined.
 */
public class PolygonOptions {
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mStrokeColor = 0xff000000;
    private float mStrokeWidth = 10;
    private int mFillColor;

    public PolygonOptions add(LatLng... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public void draw(Canvas canvas, Projection projection) {
        Path path = path(mPoints, projection);
        path.close();
        draw(canvas, path, mFillColor, mStrokeWidth, mStrokeColor);
    }

    static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        for (LatLng point : points) {
            Point p = projection.toScreenLocation(point);
            if (path.isEmpty()) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    /**
     * Fills the path, then outlines it unless the stroke width is 0.
     */
    static void draw(Canvas canvas, Path path, int fillColor, float strokeWidth, int strokeColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawPath(path, paint);
        }
    }
}
