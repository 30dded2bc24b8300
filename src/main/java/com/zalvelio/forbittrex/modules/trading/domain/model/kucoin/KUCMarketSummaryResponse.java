/*
 * Holds the Gson-mapped reply for a market summary call. It pairs the shared response base with a
 * data object whose sixteen fields are all strings named after their JSON keys. Callers read the
 * values through the getters and parse any numbers themselves.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarketSummaryResponse extends KUCAPIResponseBaseObject {

    /**
     * Filled from the JSON key data. It stays null when the reply has no data object, so callers
     * must check getData() before reading any field.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {

        /**
         * Every price, rate, volume and even the time is kept as the String received. Nothing is
         * parsed here, so a missing key yields null rather than zero.
         */
        @SerializedName("averagePrice")
        private String averagePrice;
        @SerializedName("buy")
        private String buy;
        @SerializedName("changePrice")
        private String changePrice;
        @SerializedName("changeRate")
        private String changeRate;
        @SerializedName("high")
        private String high;
        @SerializedName("last")
        private String last;
        @SerializedName("low")
        private String low;
        @SerializedName("makerCoefficient")
        private String makerCoefficient;
        @SerializedName("makerFeeRate")
        private String makerFeeRate;
        @SerializedName("sell")
        private String sell;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("takerCoefficient")
        private String takerCoefficient;
        @SerializedName("takerFeeRate")
        private String takerFeeRate;
        @SerializedName("time")
        private String time;
        @SerializedName("vol")
        private String vol;
        @SerializedName("volValue")
        private String volValue;

        /**
         * buy and sell come back as raw strings, and turning them into numbers is left to the
         * caller.
         */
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

        public String getTime() {
            return time;
        }

        public String getVol() {
            return vol;
        }

        public String getVolValue() {
            return volValue;
        }
    }
}
