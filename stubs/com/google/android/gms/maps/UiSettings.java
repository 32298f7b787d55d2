/*
 * Stand-in for Google Maps' UiSettings. The stand-in map has no rotate gesture and no toolbar, so
 * these only keep the values.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mRotateGesturesEnabled = true;
    private boolean mMapToolbarEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
