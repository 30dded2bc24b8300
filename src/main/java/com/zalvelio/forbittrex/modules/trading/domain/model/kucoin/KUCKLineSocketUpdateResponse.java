/*
 * Reads a spot candle update from a socket message and turns the positional "candles" strings into
 * numbers. Index 0 is the time, 1 open, 2 close, 3 high, 4 low, 5 volume and 6 turnover. Every
 * getter is gated by hasValidCandles and falls back to 0.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import util.LongFormat;

public class KUCKLineSocketUpdateResponse {
    @Expose
    @SerializedName("symbol")
    String symbol;
    @Expose
    @SerializedName("candles")
    ArrayList<String> candles;
    @Expose
    @SerializedName("time")
    String time;

    /**
     * Requires 7 entries because turnover at index 6 is the highest one read. A 6-entry array
     * therefore makes volume at index 5 come back as 0 as well.
     */
    public boolean hasValidCandles() {
        return candles != null && candles.size() >= 7;
    }

    /**
     * Volume comes directly from index 5, unlike the futures candle, which derives it from
     * turnover and close.
     */
    public double getVolume() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(5)) : 0;
    }

    public double getClose() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(2)) : 0;
    }

    public double getHigh() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(3)) : 0;
    }

    public double getLow() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(4)) : 0;
    }

    public double getOpen() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(1)) : 0;
    }

    public double getTurnover() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(6)) : 0;
    }

    /**
     * Converts index 0 to a long and normalises it with LongFormat. The result is 0 when the array
     * is absent or shorter than 7.
     */
    public long getTimestamp() {
        return hasValidCandles() ? LongFormat.normalizeTimestamp(
                LongFormat.toLong(candles.get(0))
        ) : 0;
    }
}
