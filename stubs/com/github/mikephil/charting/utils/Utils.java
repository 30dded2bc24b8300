/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.utils;

import android.os.Build;

public class Utils {

    /**
     * The device's API level.
     */
    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
