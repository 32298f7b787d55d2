/*
 * Stand-in for Google Maps' MapStyleOptions: the JSON text of a map style.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.util.Scanner;

public class MapStyleOptions {
    private final String mJson;

    public MapStyleOptions(String json) {
        mJson = json;
    }

    /**
     * Reads the style from a raw resource; a missing one throws Resources.NotFoundException.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(resourceId), "UTF-8")) {
            return new MapStyleOptions(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
        }
    }

    /**
     * Returns the style's JSON text.
     */
    @Override
    public String toString() {
        return mJson;
    }
}
