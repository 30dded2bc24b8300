/*
 * Maps an incremental order book message: a change string, a changes object whose ask and bid
 * entries are shaped like the snapshot's levels, and the sequence the update starts from.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderBookUpdateResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {

        /**
         * change and changes are separate JSON keys. Either may be absent, in which case it stays
         * null.
         */
        @SerializedName("change") private String change;
        @SerializedName("changes") private ChangesObject changes;
        /**
         * An absent key gives 0, not null, because the field is a primitive long.
         */
        @SerializedName("sequenceStart") private long sequenceStart;


        public String getChange() {
            return change;
        }

        public ChangesObject getChanges() {
            return changes;
        }

        public long getSequenceStart() {
            return sequenceStart;
        }
    }

    public class ChangesObject {
        @SerializedName("asks") private ArrayList<ArrayList<String>> asks;
        @SerializedName("bids") private ArrayList<ArrayList<String>> bids;

        public ArrayList getAsks() {
            return asks;
        }

        public ArrayList getBids() {
            return bids;
        }
    }
}
