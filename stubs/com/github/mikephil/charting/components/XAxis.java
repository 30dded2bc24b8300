/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's horizontal axis.
 */
public class XAxis extends AxisBase {
}
