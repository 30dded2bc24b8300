/*
 * Maps an order book snapshot: a sequence number plus the ask and bid sides, each a list of levels
 * where every level is an inner list of strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderBookResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {

        @SerializedName("sequence")
        private long sequence;

        /**
         * Levels are positional string lists, not objects, so callers pick each value by index and
         * parse it; the getters return them raw.
         */
        @SerializedName("asks")
        ArrayList<ArrayList<String>> asks;
        @SerializedName("bids")
        ArrayList<ArrayList<String>> bids;

        public ArrayList getAsks() {
            return asks;
        }

        public ArrayList getBids() {
            return bids;
        }

        public long getSequence() {
            return sequence;
        }
    }
}
