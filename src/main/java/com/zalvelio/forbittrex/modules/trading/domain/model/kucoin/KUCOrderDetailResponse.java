/*
 * Maps the reply for one order lookup into OrderDetailResponseObject. The open orders, second open
 * orders and second order history replies reuse that class for their items. Amounts, prices and
 * sizes stay strings, flags are booleans and timestamps are longs, so Gson turns an absent key
 * into null, false or 0 depending on the field's type. Callers read getData() and must null-check
 * it before use.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCOrderDetailResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private OrderDetailResponseObject data;

    public OrderDetailResponseObject getData() {
        return data;
    }

    /**
     * Other replies use this as their item type, so adding, removing or renaming a field here
     * changes what all of them parse.
     */
    public class OrderDetailResponseObject {

        @SerializedName("id")
        private String id;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("opType")
        private String opType;
        @SerializedName("type")
        private String type;
        @SerializedName("side")
        private String side;
        /**
         * price, size, funds and their deal, remain and cancelled counterparts are decimals
         * carried as strings. Callers parse them, and null means the key was absent.
         */
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private String size;
        @SerializedName("funds")
        private String funds;
        @SerializedName("dealFunds")
        private String dealFunds;
        @SerializedName("dealSize")
        private String dealSize;
        @SerializedName("fee")
        private String fee;
        @SerializedName("feeCurrency")
        private String feeCurrency;
        @SerializedName("stp")
        private String stp;
        @SerializedName("stop")
        private String stop;
        /**
         * Primitive boolean, so a missing stopTriggered key reads as false, indistinguishable from
         * an explicit false.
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
        @SerializedName("cancelAfter")
        private String cancelAfter;
        @SerializedName("channel")
        private String channel;
        @SerializedName("remark")
        private String remark;
        @SerializedName("tags")
        private String tags;
        /**
         * isActive and the later active field map two distinct JSON keys. getIsActive() reads this
         * one and isActive() reads active, so the two results can disagree when only one key is
         * sent.
         */
        @SerializedName("isActive")
        private boolean isActive;
        @SerializedName("cancelExist")
        private boolean cancelExist;
        /**
         * createdAt and lastUpdatedAt are numeric longs, and a missing key leaves 0.
         */
        @SerializedName("createdAt")
        private long createdAt;
        @SerializedName("lastUpdatedAt")
        private long lastUpdatedAt;
        @SerializedName("tradeType")
        private String tradeType;
        @SerializedName("status")
        private String status;
        @SerializedName("cancelledFunds")
        private String cancelledFunds;
        @SerializedName("clientOid")
        private String clientOid;
        @SerializedName("remainFunds")
        private String remainFunds;
        @SerializedName("remainSize")
        private String remainSize;
        @SerializedName("active")
        private boolean active;
        @SerializedName("cancelledSize")
        private String cancelledSize;

        public String getClientOid() {
            return clientOid;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getDealFunds() {
            return dealFunds;
        }

        public String getDealSize() {
            return dealSize;
        }

        public String getFee() {
            return fee;
        }

        public String getFeeCurrency() {
            return feeCurrency;
        }

        public String getFunds() {
            return funds;
        }

        public String getId() {
            return id;
        }

        public boolean getIsActive() {
            return isActive;
        }

        public long getLastUpdatedAt() {
            return lastUpdatedAt;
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

        public String getStatus() {
            return status;
        }

        public String getStopPrice() {
            return stopPrice;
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

        /**
         * Returns the field bound to the key active, not the one bound to isActive; getIsActive()
         * reads that other field.
         */
        public boolean isActive() {
            return active;
        }

        public boolean isCancelExist() {
            return cancelExist;
        }
    }
}
