/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.components;

/**
 * A line across the chart at one value, solid or dashed.
 */
public class LimitLine {
    private final float limit;
    private int lineColor;
    private float lineWidth = 2f;
    private float dashLength, dashSpace, dashPhase;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public void setLineWidth(float width) {
        // Stored as given, unlike MPAndroidChart, which clamps the width to 0.2–12 dp and converts
        // it to pixels.
        this.lineWidth = width;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        this.dashLength = lineLength;
        this.dashSpace = spaceLength;
        this.dashPhase = phase;
    }
}
