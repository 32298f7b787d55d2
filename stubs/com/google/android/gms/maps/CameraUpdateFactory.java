/*
 * Stand-in for Google Maps' CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom));
    }

    /**
     * Fits the bounds into the map view, padding pixels in from each edge.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height) {
                // The view's size is used as it is at moveCamera time, even when it is 0. Google
                // Maps throws IllegalStateException for this update before the map view has been
                // laid out.
                return fit(bounds, width, height, padding);
            }
        };
    }

    /**
     * Fits the bounds into a width x height box centred on the map view.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return newCameraPosition(fit(bounds, width, height, padding));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit. GoogleMap keeps the zoom in
     * its range, also when the box is empty or the bounds are a single point.
     */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                Math.max(1, height - 2 * padding) / (south - north));
        return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2),
                (float) (Math.log(scale) / Math.log(2)));
    }
}
