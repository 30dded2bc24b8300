/*
 * Maps a ticker reply whose data holds the last price and size, best ask and bid with their sizes,
 * a sequence, the symbol and two time fields, all as strings. The best quote can arrive under
 * bestAsk or bestAskPrice and under bestBid or bestBidPrice, and the timestamp under time or ts.
 * The getPreferred methods and getTimestampMillis choose within each pair so callers need not know
 * which keys a reply used.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import util.LongFormat;

public class KUCTickerResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private TickerResponseObject data;

    public TickerResponseObject getData() {
        return data;
    }

    public class TickerResponseObject {

        @SerializedName("sequence")     private String sequence;
        @SerializedName("price")        private String price;
        @SerializedName("size")         private String size;
        @SerializedName("bestAsk")      private String bestAsk;
        @SerializedName("bestAskSize")  private String bestAskSize;
        @SerializedName("bestBid")      private String bestBid;
        @SerializedName("bestBidSize")  private String bestBidSize;

        @SerializedName("time")         private String time;
        @SerializedName("ts")           private String ts;
        @SerializedName("symbol")       private String symbol;
        /**
         * Alternate keys for the best quote. When both forms arrive, the getPreferred methods
         * favour these.
         */
        @SerializedName("bestAskPrice")  private String bestAskPrice;
        @SerializedName("bestBidPrice")  private String bestBidPrice;

        /**
         * Returns bestAskPrice when LongFormat.isNotEmpty accepts it, otherwise bestAsk, which may
         * itself be null.
         */
        public String getPreferredBestAsk() {
            if (LongFormat.isNotEmpty(bestAskPrice)) {
                return bestAskPrice;
            } else {
                return bestAsk;
            }
        }

        public String getBestAsk() {
            return bestAsk;
        }

        public String getBestAskPrice() {
            return bestAskPrice;
        }


        public String getBestBid() {
            return bestBid;
        }

        public String getBestBidPrice() {
            return bestBidPrice;
        }

        /**
         * Same choice for the bid side: bestBidPrice if LongFormat.isNotEmpty accepts it,
         * otherwise bestBid.
         */
        public String getPreferredBestBid() {
            if (LongFormat.isNotEmpty(bestBidPrice)) {
                return bestBidPrice;
            } else {
                return bestBid;
            }
        }

        /**
         * Uses ts when LongFormat.isNotEmpty accepts it and falls back to time otherwise. Either
         * string passes through LongFormat.toDate and then LongFormat.toMillis.
         */
        public long getTimestampMillis() {
            if (LongFormat.isNotEmpty(ts)) {
                return LongFormat.toMillis(LongFormat.toDate(ts));
            } else {
                return LongFormat.toMillis(LongFormat.toDate(time));
            }
        }

        public String getPrice() {
            return price;
        }
    }
}
