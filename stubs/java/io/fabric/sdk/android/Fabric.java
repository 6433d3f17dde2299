// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android): starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
