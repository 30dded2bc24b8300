/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/**
 * A line chart as a plain view: it keeps its data, axes and settings and draws nothing.
 */
public class LineChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private LineData data;
    private Description description;
    private String noDataText = "";
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private boolean drawGridBackground, touchEnabled, dragEnabled, scaleEnabled, pinchZoom, doubleTapToZoomEnabled;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Only stores the data and invalidates, and the stub never draws. MPAndroidChart's setData
     * also recomputes the chart's offsets.
     */
    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /**
     * The data changed: the chart is drawn again.
     */
    public void notifyDataSetChanged() {
        // Only invalidates here. MPAndroidChart also recalculates minimum, maximum, axes, legend
        // and offsets.
        invalidate();
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        this.offsetLeft = left;
        this.offsetTop = top;
        this.offsetRight = right;
        this.offsetBottom = bottom;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }
}
