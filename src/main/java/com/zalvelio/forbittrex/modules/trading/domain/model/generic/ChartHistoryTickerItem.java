/*
 * Holds one price point as a package-private double that has no setter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One point of a market's price history, as drawn in a position's chart.
 */
public class ChartHistoryTickerItem {
    double value;

    public double getValue() {
        return this.value;
    }
}
