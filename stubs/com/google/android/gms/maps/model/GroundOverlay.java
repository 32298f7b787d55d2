/*
 * Stand-in for Google Maps' GroundOverlay: the handle of a shape on the map, only kept in fields.
 */
package com.google.android.gms.maps.model;

public class GroundOverlay {
}
