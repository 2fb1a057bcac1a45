// Stand-in for the Fabric crash-reporting SDK, which no registry serves: a plain stand-in that
// starts nothing and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
