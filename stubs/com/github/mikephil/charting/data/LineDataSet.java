/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * The points of one line and how it is drawn.
 */
public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    private final String label;
    private int color;
    private int fillColor;
    private Drawable fillDrawable;
    private float lineWidth = 1f;
    /**
     * All start false here, while MPAndroidChart starts with icons, circles, circle holes and
     * values switched on.
     */
    private boolean drawIcons, drawCircleHole, drawCircles, drawValues, drawFilled;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setValues(List<Entry> values) {
        // Only replaces the list; MPAndroidChart also recomputes the set's minimum and maximum.
        this.values = values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setFillDrawable(Drawable drawable) {
        this.fillDrawable = drawable;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        this.drawCircleHole = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        this.drawFilled = enabled;
    }
}
