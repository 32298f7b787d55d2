/*
 * Stand-in for Google Maps' GroundOverlayOptions: an image stretched over bounds, drawn by the
 * stand-in map view. It draws shapes in the order they were added and takes no taps, so zIndex and
 * clickable change nothing.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.Projection;

public class GroundOverlayOptions {
    private BitmapDescriptor mImage;
    private LatLngBounds mBounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        return this;
    }

    public GroundOverlayOptions clickable(boolean clickable) {
        return this;
    }

    public void draw(Canvas canvas, Projection projection) {
        Point sw = projection.toScreenLocation(mBounds.southwest);
        Point ne = projection.toScreenLocation(mBounds.northeast);
        canvas.drawBitmap(mImage.mBitmap, null, new Rect(sw.x, ne.y, ne.x, sw.y), null);
    }
}
