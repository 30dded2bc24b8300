/*
 * Maps a spot market ticker reply through Gson, where "data" holds a "ticker" array. Each ticker
 * carries bid, ask, last, high, low, change and volume figures as strings. Callers go through
 * getData(), then getTicker(), and cast each element to TickerResponseObject before parsing its
 * strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCMarketSummariesResponse extends KUCAPIResponseBaseObject {
    /**
     * Holds one envelope. Its "ticker" list holds the per-market entries.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * Adds one level of nesting over the futures summaries, since the list sits under
     * "data.ticker" rather than directly under "data".
     */
    public class DataResponseObject{
        @SerializedName("ticker")
        ArrayList<TickerResponseObject> ticker;

        /**
         * Returns the raw list, so each element needs a cast. It is null when "ticker" is absent.
         */
        public ArrayList getTicker() {
            return ticker;
        }
    }

    /**
     * One market ticker. Average price and the fee-rate and coefficient fields are parsed but have
     * no getters.
     */
    public class TickerResponseObject{
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("symbolName")
        private String symbolName;
        /**
         * Bid and ask prices are stored as text under the JSON keys "buy" and "sell", with getters
         * of matching names.
         */
        @SerializedName("buy")
        private String buy;
        @SerializedName("sell")
        private String sell;
        /**
         * Change rate and change price come as two separate strings. Neither is derived from the
         * other here.
         */
        @SerializedName("changeRate")
        private String changeRate;
        @SerializedName("changePrice")
        private String changePrice;
        @SerializedName("high")
        private String high;
        @SerializedName("low")
        private String low;
        /**
         * Two volume figures, each kept as its own string from the JSON, exposed through getVol
         * and getVolValue.
         */
        @SerializedName("vol")
        private String vol;
        @SerializedName("volValue")
        private String volValue;
        /**
         * Last traded price, kept as the original string.
         */
        @SerializedName("last")
        private String last;
        @SerializedName("averagePrice")
        private String averagePrice;
        @SerializedName("takerFeeRate")
        private String takerFeeRate;
        @SerializedName("makerFeeRate")
        private String makerFeeRate;
        @SerializedName("takerCoefficient")
        private String takerCoefficient;
        @SerializedName("makerCoefficient")
        private String makerCoefficient;

        public String getBuy() {
            return buy;
        }

        public String getChangePrice() {
            return changePrice;
        }

        public String getChangeRate() {
            return changeRate;
        }

        public String getHigh() {
            return high;
        }

        public String getLast() {
            return last;
        }

        public String getLow() {
            return low;
        }

        public String getSell() {
            return sell;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getVol() {
            return vol;
        }

        public String getVolValue() {
            return volValue;
        }
    }
}
