/*
 * Reads a futures candle update from a socket message and exposes its price fields, turnover,
 * derived base volume and timestamp as numbers. The "candles" array is positional: index 0 is the
 * time, 1 open, 2 close, 3 high, 4 low and 6 turnover, with each string converted by LongFormat.
 * Every getter first runs hasValidCandles and returns 0 when the array is missing or too short.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import util.LongFormat;

public class KUCKLineSocketFuturesUpdateResponse {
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
     * Guards every getter below. At least 7 entries are needed so that index 6, the highest one
     * read, exists. A null list or a 6-entry list makes every getter return 0 instead of throwing.
     */
    public boolean hasValidCandles() {
        return candles != null && candles.size() >= 7;
    }

    /**
     * Reads index 6. Index 5 is never read by this futures variant.
     */
    public double getTurnover() {
        return hasValidCandles() ? LongFormat.toDouble(candles.get(6)) : 0;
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

    // Derived from turnover and close price
    public double getBaseVolume() {
        // Passes turnover at index 6 as the dividend and close at index 2 as the divisor to
        // LongFormat.divide. For example, a turnover of 1000 and a close of 50 become divide(1000,
        // 50).
        return hasValidCandles() ? LongFormat.divide(
                LongFormat.toDouble(candles.get(6)),
                LongFormat.toDouble(candles.get(2))
        ) : 0;
    }

    /**
     * Parses index 0 as a long, then passes it through LongFormat.normalizeTimestamp. The result
     * is 0 when the candle array fails the length check.
     */
    public long getTimestamp() {
        return hasValidCandles() ? LongFormat.normalizeTimestamp(
                LongFormat.toLong(candles.get(0))
        ) : 0;
    }
}
