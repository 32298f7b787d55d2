/*
 * Stand-in for Google Maps' CameraPosition: the point the camera looks at and its zoom level.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            // With no target set, this stub builds a camera with a null target, while Google Maps
            // throws on a null camera target.
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
