/*
 * Reads the configuration orientation from the context's resources at call time.
 */
package com.bn.nook.gallery.util;

import android.content.Context;

public class Utils {

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
