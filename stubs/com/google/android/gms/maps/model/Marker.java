/*
 * Stand-in for Google Maps' Marker: the handle of a marker, only declared as a field.
 */
package com.google.android.gms.maps.model;

/**
 * Empty here, unlike Google Maps' Marker, which has methods such as remove.
 */
public class Marker {
}
