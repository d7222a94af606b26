package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which is not served anywhere reachable: with() starts no kit.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
