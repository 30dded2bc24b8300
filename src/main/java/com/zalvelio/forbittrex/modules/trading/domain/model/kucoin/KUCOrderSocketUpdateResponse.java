/*
 * Maps a pushed order update message. An envelope with type, channel type, user id, topic and
 * subject wraps a data object describing the order after the event. The data carries the order's
 * identity, side, type, prices, sizes, filled and remaining sizes, status and stop settings, with
 * money values as strings and three timestamps as longs. Callers check getType() on the envelope,
 * then read getData().
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCOrderSocketUpdateResponse extends KUCAPIResponseBaseObject {

    /**
     * The envelope-level type, separate from data.type; the outer getType() returns this one.
     */
    @SerializedName("type")
    private String type;

    @SerializedName("channelType")
    private String channelType;
    @SerializedName("userId")
    private String userId;
    @SerializedName("data")
    private DataResponseObject data;
    @SerializedName("topic")
    private String topic;
    @SerializedName("subject")
    private String subject;


    public DataResponseObject getData() {
        return data;
    }

    public String getType() {
        return type;
    }


    /**
     * A non-static inner class that Gson fills directly from the data key, like the other replies
     * in this package.
     */
    public class DataResponseObject {

        @SerializedName("clientOid")
        private String clientOid;
        /**
         * createdAt, orderTime and ts are primitive longs, so a missing key yields 0. They come
         * from different keys and need not match.
         */
        @SerializedName("createdAt")
        private long createdAt;
        @SerializedName("filledSize")
        private String filledSize;
        @SerializedName("liquidity")
        private String liquidity;
        /**
         * matchPrice and matchSize sit beside price, orderPrice, size, filledSize and remainSize
         * as separate keys, and each getter returns only its own key's string.
         */
        @SerializedName("matchPrice")
        private String matchPrice;
        @SerializedName("matchSize")
        private String matchSize;
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("orderPrice")
        private String orderPrice;
        @SerializedName("orderTime")
        private long orderTime;
        @SerializedName("orderType")
        private String orderType;
        @SerializedName("price")
        private String price;
        @SerializedName("remainSize")
        private String remainSize;
        @SerializedName("side")
        private String side;
        @SerializedName("size")
        private String size;
        @SerializedName("status")
        private String status;
        @SerializedName("stop")
        private String stop;
        @SerializedName("stopPrice")
        private String stopPrice;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("ts")
        private long ts;
        /**
         * The inner type, distinct from the envelope type that the outer getType() reads.
         */
        @SerializedName("type")
        private String type;


        public String getClientOid() {
            return clientOid;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getFilledSize() {
            return filledSize;
        }


        public String getMatchPrice() {
            return matchPrice;
        }


        public String getOrderId() {
            return orderId;
        }

        public String getOrderPrice() {
            return orderPrice;
        }

        public long getOrderTime() {
            return orderTime;
        }

        public String getOrderType() {
            return orderType;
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

        public String getStop() {
            return stop;
        }

        public String getStopPrice() {
            return stopPrice;
        }

        public String getSymbol() {
            return symbol;
        }

        public long getTs() {
            return ts;
        }

        public String getType() {
            return type;
        }
    }
}
