/*
 * Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    /**
     * Gives the camera after the move, for a map view of the given size.
     */
    abstract CameraPosition apply(int width, int height);
}
