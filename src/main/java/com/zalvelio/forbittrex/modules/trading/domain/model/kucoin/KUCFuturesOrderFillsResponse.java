/*
 * Maps a futures order-fills reply through Gson into a list of fill records under "data". Each
 * fill names its order, trade, side, price, size, value and fee details as strings, with its two
 * timestamps as longs.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOrderFillsResponse extends KUCAPIResponseBaseObject {
    /**
     * Declared with a typed element, but handed out raw by getData().
     */
    @SerializedName("data")
    private ArrayList<OrdersResponseObject> data;

    /**
     * Returns the list as a raw ArrayList, so callers must cast each element to
     * OrdersResponseObject. It returns null when the body carries no "data" array.
     */
    public ArrayList getData() {
        return data;
    }

    /**
     * One fill. Only the order id, price and value are readable from outside, and all three remain
     * unparsed strings.
     */
    public class OrdersResponseObject{
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("tradeId")
        private String tradeId;
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("side")
        private String side;
        @SerializedName("liquidity")
        private String liquidity;
        @SerializedName("forceTaker")
        private boolean forceTaker;
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private String size;
        @SerializedName("value")
        private String value;
        @SerializedName("feeRate")
        private String feeRate;
        @SerializedName("fixFee")
        private String fixFee;
        @SerializedName("feeCurrency")
        private String feeCurrency;
        @SerializedName("stop")
        private String stop;
        @SerializedName("fee")
        private String fee;
        @SerializedName("orderType")
        private String orderType;
        @SerializedName("tradeType")
        private String tradeType;
        @SerializedName("createdAt")
        private long createdAt;
        @SerializedName("tradeTime")
        private long tradeTime;
        @SerializedName("settleCurrency")
        private String settleCurrency;

        public String getOrderId() {
            return orderId;
        }

        public String getPrice() {
            return price;
        }

        /**
         * Returns the string from the JSON unchanged. For arithmetic, callers convert it
         * themselves.
         */
        public String getValue() {
            return value;
        }
    }
}
