/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend.
 */
public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
