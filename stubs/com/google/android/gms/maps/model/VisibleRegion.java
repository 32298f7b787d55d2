/*
 * Stand-in for Google Maps' VisibleRegion: the bounds of what the map view shows.
 */
package com.google.android.gms.maps.model;

/**
 * Holds only latLngBounds, without the library's four corner points.
 */
public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
