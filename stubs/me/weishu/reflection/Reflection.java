/*
 * Stand-in for FreeReflection's Reflection class, which no registry here serves. On a device it
 * lifts Android's hidden-API restrictions; Robolectric's JVM host has none, so there is nothing to
 * lift and unseal only reports success.
 */
package me.weishu.reflection;

import android.content.Context;

public class Reflection {

    /**
     * Returns 0, the library's code for success.
     */
    public static int unseal(Context context) {
        return 0;
    }
}
