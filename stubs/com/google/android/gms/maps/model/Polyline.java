/*
 * Stand-in for Google Maps' Polyline: the handle of a line on the map.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the library's Polyline, this one is built from a Runnable that remove simply runs.
 */
public class Polyline {
    private final Runnable mRemover;

    /**
     * @param remover takes the line off its map
     */
    public Polyline(Runnable remover) {
        mRemover = remover;
    }

    public void remove() {
        mRemover.run();
    }
}
