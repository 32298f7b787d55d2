/*
 * Stand-in for Google Maps' Projection: Web Mercator for one camera and view size. At zoom z the
 * world is 256 * 2^z pixels wide, and the camera target sits at the centre of the view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final double mScale;
    private final double mLeft;
    private final double mTop;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height) {
        mScale = Math.pow(2, zoom);
        mLeft = x(target.longitude) * mScale - width / 2.0;
        mTop = y(target.latitude) * mScale - height / 2.0;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * mScale - mLeft),
                (int) Math.round(y(location.latitude) * mScale - mTop));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x + mLeft) / mScale, (point.y + mTop) / mScale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, 0))));
    }

    /** World x of a longitude at zoom 0, 0..256 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    /** World y of a latitude at zoom 0, 0..256 from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128)))), x / 256 * 360 - 180);
    }
}
