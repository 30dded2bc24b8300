/*
 * Maps the JSON body of a futures order lookup onto Java objects through Gson, reading the single
 * order record under the "data" key. Callers take the response, call getData() and then read the
 * fields of the one order from the nested object. Prices and values stay as strings, while size,
 * filled size, leverage and the three timestamps are bound straight to numeric fields, and the
 * flags to booleans.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCFuturesOrderDetailResponse extends KUCAPIResponseBaseObject {
    /**
     * Holds the one order record. It stays null when the body has no "data" key, so callers need
     * to check it before reading fields.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * Non-static inner class that Gson fills field by field from the "data" object. Any key absent
     * from the JSON leaves its field at the Java default: null for strings, 0 for numbers and
     * false for flags.
     */
    public class DataResponseObject{
        @SerializedName("id")
        private String id;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("type")
        private String type;
        @SerializedName("side")
        private String side;
        /**
         * Kept as the raw string from the JSON, so callers that need arithmetic must parse it
         * themselves. By contrast, size just below is already a double.
         */
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private double size;
        @SerializedName("value")
        private String value;
        @SerializedName("filledValue")
        private String filledValue;
        /**
         * Compared with size, this gives how much of the order has executed. For example, a size
         * of 10 and a filledSize of 4 leave 6 still open.
         */
        @SerializedName("filledSize")
        private double filledSize;
        @SerializedName("stp")
        private String stp;
        @SerializedName("stop")
        private String stop;
        @SerializedName("stopPriceType")
        private String stopPriceType;
        /**
         * Only the parse target for the "stopTriggered" flag. No getter on this class exposes it.
         */
        @SerializedName("stopTriggered")
        private boolean stopTriggered;
        @SerializedName("stopPrice")
        private String stopPrice;
        @SerializedName("timeInForce")
        private String timeInForce;
        @SerializedName("postOnly")
        private boolean postOnly;
        @SerializedName("hidden")
        private boolean hidden;
        @SerializedName("iceberg")
        private boolean iceberg;
        @SerializedName("visibleSize")
        private String visibleSize;
        @SerializedName("cancelExist")
        private boolean cancelExist;
        /**
         * Epoch-based numbers taken as given. No unit conversion or normalisation is applied here,
         * unlike the candle and trade classes that route timestamps through LongFormat.
         */
        @SerializedName("createdAt")
        private long createdAt;
        @SerializedName("updatedAt")
        private long updatedAt;
        @SerializedName("orderTime")
        private long orderTime;
        @SerializedName("settleCurrency")
        private String settleCurrency;
        @SerializedName("status")
        private String status;
        @SerializedName("reduceOnly")
        private boolean reduceOnly;
        @SerializedName("closeOrder")
        private boolean closeOrder;
        @SerializedName("forceHold")
        private boolean forceHold;
        @SerializedName("clientOid")
        private String clientOid;
        @SerializedName("remark")
        private String remark;
        @SerializedName("isActive")
        private boolean isActive;
        /**
         * Read as a double, so a fractional leverage from the body is kept rather than truncated.
         */
        @SerializedName("leverage")
        private double leverage;

        public String getClientOid() {
            return clientOid;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public double getFilledSize() {
            return filledSize;
        }

        public String getFilledValue() {
            return filledValue;
        }

        public String getId() {
            return id;
        }

        public double getLeverage() {
            return leverage;
        }

        public long getOrderTime() {
            return orderTime;
        }

        public String getPrice() {
            return price;
        }

        public String getSide() {
            return side;
        }

        public double getSize() {
            return size;
        }

        public String getStatus() {
            return status;
        }

        public String getStop() {
            return stop;
        }

        public String getStopPrice() {
            return stopPrice;
        }

        public String getStopPriceType() {
            return stopPriceType;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getTimeInForce() {
            return timeInForce;
        }

        public String getType() {
            return type;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        /**
         * Returns the value bound from the JSON key "isActive". If that key is missing, this reads
         * false, the same as an order the server reports as not active.
         */
        public boolean isActive() {
            return isActive;
        }

        public boolean isCancelExist() {
            return cancelExist;
        }

        public boolean isReduceOnly() {
            return reduceOnly;
        }
    }
}
