/*
 * Maps a list of futures tickers under "data" through Gson. Each ticker carries symbol, time, best
 * bid and ask with their sizes, side and last price, all as strings. Callers cast each element of
 * the raw list from getData() to TickerResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCMarketFuturesSummariesResponse extends KUCAPIResponseBaseObject {
    /**
     * Holds one element for each ticker entry in the reply.
     */
    @SerializedName("data")
    private ArrayList<TickerResponseObject> data;

    /**
     * Returns the raw list. It is null when the reply has no "data" array.
     */
    public ArrayList getData() {
        return data;
    }

    /**
     * One ticker. Best bid and ask sizes and the side are parsed, but only prices, symbol and time
     * have getters.
     */
    public class TickerResponseObject{
        @SerializedName("symbol")
        private String symbol;
        /**
         * The time arrives as text. Unlike the trade class, no normalisation is applied here.
         */
        @SerializedName("ts")
        private String ts;
        @SerializedName("bestBidSize")
        private String bestBidSize;
        @SerializedName("bestBidPrice")
        private String bestBidPrice;
        @SerializedName("bestAskPrice")
        private String bestAskPrice;
        @SerializedName("bestAskSize")
        private String bestAskSize;
        @SerializedName("side")
        private String side;
        @SerializedName("price")
        private String price;

        public String getBestAskPrice() {
            return bestAskPrice;
        }

        public String getBestBidPrice() {
            return bestBidPrice;
        }

        public String getPrice() {
            return price;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getTs() {
            return ts;
        }
    }
}
