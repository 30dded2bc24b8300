/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.components;

/**
 * The text a chart shows about itself; a chart with none shows no description.
 */
public class Description {
}
