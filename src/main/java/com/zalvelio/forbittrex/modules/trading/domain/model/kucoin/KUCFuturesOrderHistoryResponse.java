/*
 * Maps a paged futures order-history reply through Gson. The "data" object carries paging counters
 * and an "items" array, and each item is an order record with symbol, side, type, price, size and
 * creation time. Callers go through getData() and then getItems(), casting each element to
 * OrdersResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOrderHistoryResponse extends KUCAPIResponseBaseObject {
    /**
     * Holds the single paging envelope. It stays null if the body has no "data" key.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * Page envelope. Only the item list is exposed, and the page counters are parsed but not
     * readable outside this class.
     */
    public class DataResponseObject{
        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("pageSize")
        private int pageSize;
        /**
         * Declared as longs, unlike the int page number and page size, so large totals fit.
         */
        @SerializedName("totalNum")
        private long totalNum;
        @SerializedName("totalPage")
        private long totalPage;
        /**
         * Package-private, unlike the other fields, yet still filled by Gson from "items".
         */
        @SerializedName("items")
        ArrayList<OrdersResponseObject> items;

        /**
         * Hands back the raw list, so each element needs a cast to OrdersResponseObject. It
         * returns null when "items" is absent.
         */
        public ArrayList getItems() {
            return items;
        }
    }
    /**
     * Declared at the outer level, not inside DataResponseObject, yet it is the element type that
     * Gson builds for every entry of the items list.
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
        /**
         * Exposed as a long through getCreatedAt, with no conversion applied. The "tradeTime"
         * value beside it is parsed but has no getter.
         */
        @SerializedName("createdAt")
        private long createdAt;
        @SerializedName("tradeTime")
        private long tradeTime;
        @SerializedName("settleCurrency")
        private String settleCurrency;

        public long getCreatedAt() {
            return createdAt;
        }

        public String getOrderId() {
            return orderId;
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

        /**
         * Size arrives as a string here, whereas the order-detail class binds the same key to a
         * double.
         */
        public String getSize() {
            return size;
        }

        public String getSymbol() {
            return symbol;
        }
    }
}
