/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.interfaces.datasets;

/**
 * A data set a line chart can draw.
 */
public interface ILineDataSet {
}
