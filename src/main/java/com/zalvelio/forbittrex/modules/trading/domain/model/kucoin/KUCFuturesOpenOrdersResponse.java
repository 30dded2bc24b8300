/*
 * Parses a paged list of open futures orders. The data object holds the items plus paging
 * counters, and each item is an OrdersResponseObject with the order's id, symbol, side, prices,
 * sizes, stop settings and flags. Numeric values stay as JSON text and booleans default to false
 * when absent. getItems returns the list raw, so callers cast each element to
 * OrdersResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOpenOrdersResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData(){
        return data;
    }

    public class DataResponseObject {

        /**
         * Raw list, so its elements must be cast. It is null when the items key is absent.
         */
        public ArrayList getItems() {
            return items;
        }

        @SerializedName("items")
        ArrayList<OrdersResponseObject> items;

        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

    }

    /**
     * Declared at the outer level, not inside DataResponseObject, yet it is the element type of
     * items.
     */
    public class OrdersResponseObject{

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("id")
        private String id;

        @SerializedName("type")
        private String type;

        @SerializedName("side")
        private String side;

        /**
         * Price and size are text. Callers must parse them and handle null for absent keys.
         */
        @SerializedName("price")
        private String price;

        @SerializedName("size")
        private String size;

        @SerializedName("clientOid")
        private String clientOid;

        @SerializedName("createdAt")
        private String createdAt;

        public String getClientOid() {
            return clientOid;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        /**
         * False both when the reply says so and when the key is missing.
         */
        public boolean isCancelExist() {
            return cancelExist;
        }

        @SerializedName("cancelExist")
        private boolean cancelExist;

        public String getFilledSize() {
            return filledSize;
        }

        @SerializedName("filledSize")
        private String filledSize;

        @SerializedName("filledValue")
        private String filledValue;

        /**
         * Stop settings are kept as text and returned unchanged by their getters.
         */
        @SerializedName("stop")
        private String stop;

        @SerializedName("stopPriceType")
        private String stopPriceType;

        @SerializedName("stopPrice")
        private String stopPrice;

        @SerializedName("timeInForce")
        private String timeInForce;

        /**
         * Boolean flags are parsed but have no getters, and each is false when its key is absent.
         */
        @SerializedName("postOnly")
        private boolean postOnly;

        @SerializedName("hidden")
        private boolean hidden;

        @SerializedName("iceberg")
        private boolean iceberg;

        @SerializedName("leverage")
        private String leverage;

        @SerializedName("forceHold")
        private boolean forceHold;

        @SerializedName("closeOrder")
        private boolean closeOrder;

        @SerializedName("reduceOnly")
        private boolean reduceOnly;

        @SerializedName("value")
        private String value;

        @SerializedName("visibleSize")
        private String visibleSize;

        @SerializedName("remark")
        private String remark;

        @SerializedName("settleCurrency")
        private String settleCurrency;

        @SerializedName("isActive")
        private boolean isActive;

        @SerializedName("status")
        private String status;

        @SerializedName("stopTriggered")
        private String stopTriggered;

        @SerializedName("stp")
        private String stp;

        /**
         * Times stay as the JSON text, with no conversion here.
         */
        @SerializedName("updatedAt")
        private String updatedAt;

        @SerializedName("orderTime")
        private String orderTime;

        public String getId() {
            return id;
        }

        public String getSize() {
            return size;
        }

        public String getStop() {
            return stop;
        }

        public String getStopPriceType() {
            return stopPriceType;
        }

        public String getStopPrice() {
            return stopPrice;
        }

        public String getType() {
            return type;
        }


        public String getPrice() {
            return price;
        }

        public String getSymbol(){
            return symbol;
        }

        public String getSide(){
            return side;
        }

    }

}
