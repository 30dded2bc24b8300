/*
 * Maps a paged history reply whose items each carry a tradeId, orderId, counterOrderId, side,
 * liquidity, price, size, funds and fee details. Unlike KUCOrderHistoryResponse2, it does not
 * reuse the order detail class. Items are OrdersResponseObject, reached by casting each element of
 * getData().getItems().
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderHistoryResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {


        /**
         * Paging counters are numeric, int for page and size and long for totals, and missing keys
         * leave them at zero.
         */
        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("pageSize")
        private int pageSize;
        @SerializedName("totalNum")
        private long totalNum;
        @SerializedName("totalPage")
        private long totalPage;

        /**
         * The declared element type tells Gson to build OrdersResponseObject entries, but the
         * getter hands the list back raw.
         */
        @SerializedName("items")
        ArrayList<OrdersResponseObject> items;

        public ArrayList getItems() {
            return items;
        }
    }

    public class OrdersResponseObject {
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("tradeId")
        private String tradeId;
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("counterOrderId")
        private String counterOrderId;
        @SerializedName("side")
        private String side;
        @SerializedName("liquidity")
        private String liquidity;
        /**
         * Primitive, so an absent forceTaker key reads as false.
         */
        @SerializedName("forceTaker")
        private boolean forceTaker;
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private String size;
        @SerializedName("funds")
        private String funds;
        @SerializedName("fee")
        private String fee;
        @SerializedName("feeRate")
        private String feeRate;
        @SerializedName("feeCurrency")
        private String feeCurrency;
        @SerializedName("stop")
        private String stop;
        @SerializedName("type")
        private String type;
        /**
         * A long timestamp. An absent key gives 0, which getCreatedAt() passes on unchanged.
         */
        @SerializedName("createdAt")
        private long createdAt;
        @SerializedName("tradeType")
        private String tradeType;




        public long getCreatedAt() {
            return createdAt;
        }

        public String getOrderId() {
            return orderId;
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

        public String getSymbol() {
            return symbol;
        }

        public String getType() {
            return type;
        }
    }
}
