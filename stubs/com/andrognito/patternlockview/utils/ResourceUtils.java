/*
 * Stand-in for patternlockview (com.andrognito.patternlockview), which is not served here: only
 * the member OpenPositionAdapter calls.
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtils {

    /**
     * A colour resource's value in the context's theme.
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
