/*
 * Holds one stop-order change message, mapped from JSON by Gson through the @SerializedName keys,
 * with every value kept as an unparsed String. Unlike the order-change message, it carries stop
 * and stopPrice, and it has getters for all fields except matchPrice, orderType and tradeType.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamStopOrderChangeResponse extends KUCAPIResponseBaseObject
{
    @SerializedName("createdAt")
    String createdAt;
    @SerializedName("funds")
    String funds;
    /**
     * matchPrice, orderType and tradeType have no getter and are package-private, so only code in
     * this package can read them.
     */
    @SerializedName("matchPrice")
    String matchPrice;
    @SerializedName("orderId")
    String orderId;
    @SerializedName("orderPrice")
    String orderPrice;
    @SerializedName("orderType")
    String orderType;
    @SerializedName("side")
    String side;
    @SerializedName("size")
    String size;
    @SerializedName("stop")
    String stop;
    /**
     * Kept as text, so a caller comparing it with a market price must parse it first, and it is
     * null if the key was absent.
     */
    @SerializedName("stopPrice")
    String stopPrice;
    @SerializedName("symbol")
    String symbol;
    @SerializedName("tradeType")
    String tradeType;
    @SerializedName("ts")
    String ts;
    @SerializedName("type")
    String type;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getFunds() {
        return funds;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderPrice() {
        return orderPrice;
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

    public String getTs() {
        return ts;
    }

    public String getType() {
        return type;
    }
}
