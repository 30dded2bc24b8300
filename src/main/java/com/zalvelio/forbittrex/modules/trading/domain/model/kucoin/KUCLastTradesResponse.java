/*
 * Maps a recent-trades reply through Gson into a list of trade records under "data". Each trade
 * keeps its sequence, price, size, side and two time fields as strings, while getTimestamp and
 * isBuy turn the time and side into a normalised long and a flag.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import util.LongFormat;

public class KUCLastTradesResponse extends KUCAPIResponseBaseObject {
    @SerializedName("data")
    private ArrayList<LastTradesResponseObject> data;

    /**
     * Returns the list raw, so callers cast each element to LastTradesResponseObject.
     */
    public ArrayList getData() {
        return data;
    }

    /**
     * One trade. The "sequence" value is parsed into a field, but no getter exposes it.
     */
    public class LastTradesResponseObject{
        @SerializedName("sequence")
        private String sequence;
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private String size;
        @SerializedName("side")
        private String side;
        @SerializedName("time")
        private String time;
        @SerializedName("ts")
        private String ts;

        /**
         * Uses ts when present, otherwise falls back to time
         */
        public long getTimestamp() {
            // Prefers ts whenever LongFormat.isNotEmpty accepts it. Otherwise it parses time. Both
            // branches go through the same toLong and normalizeTimestamp steps, so the two keys
            // end up on one scale.
            return LongFormat.isNotEmpty(ts) ?
                    LongFormat.normalizeTimestamp(LongFormat.toLong(ts))
                    : LongFormat.normalizeTimestamp(LongFormat.toLong(time));
        }

        public String getPrice() {
            return price;
        }

        public String getSide() {
            return side;
        }

        public String getSize() {
            return size;
        }

        public String getTime() {
            return time;
        }

        public String getTs() {
            return ts;
        }

        /**
         * The null check comes first, so a missing side yields false instead of throwing. The
         * match ignores case, so "buy" and "BUY" both count, and any other value, including a
         * sell, gives false.
         */
        public boolean isBuy() {
            return side != null && side.equalsIgnoreCase("buy");
        }
    }
}
