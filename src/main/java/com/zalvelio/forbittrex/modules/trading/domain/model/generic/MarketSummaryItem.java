/*
 * A read-only price snapshot. Its fields are private, with no setter or constructor, so they stay
 * 0 unless set by reflection.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A market's latest prices: last trade, best bid and best ask.
 */
public class MarketSummaryItem {

    private double last;
    private double bid;
    private double ask;

    public double getLast() {
        return last;
    }

    public double getBid() {
        return bid;
    }

    public double getAsk() {
        return ask;
    }
}
