/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: only the
 * members OpenPositionAdapter calls, as plain holders. No chart renderer is rebuilt.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * The data sets a line chart draws.
 */
public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        // An out-of-range index throws here, unlike MPAndroidChart, which returns null.
        return dataSets.get(index);
    }

    /**
     * A data set's values changed. The stand-in keeps no totals, so there is nothing to recompute.
     */
    public void notifyDataChanged() {
    }
}
