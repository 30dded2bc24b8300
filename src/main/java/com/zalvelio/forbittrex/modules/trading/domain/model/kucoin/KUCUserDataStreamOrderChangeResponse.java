/*
 * Holds one order-change message from a user data stream, filled in by Gson, which matches each
 * JSON key to the field with the same @SerializedName. Every field is a String, so sizes, prices
 * and times arrive as text, and callers must parse them before doing arithmetic or comparing them.
 * The getters expose only some of the fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamOrderChangeResponse extends KUCAPIResponseBaseObject
{
    /**
     * Fields without a getter here, such as this one, are package-private, so code outside this
     * package cannot read them.
     */
    @SerializedName("canceledSize")
    String canceledSize;
    @SerializedName("clientOid")
    String clientOid;
    @SerializedName("feeType")
    String feeType;
    @SerializedName("filledSize")
    String filledSize;
    @SerializedName("funds")
    String funds;
    @SerializedName("liquidity")
    String liquidity;
    @SerializedName("matchPrice")
    String matchPrice;
    @SerializedName("matchSize")
    String matchSize;
    @SerializedName("orderId")
    String orderId;
    @SerializedName("orderTime")
    String orderTime;
    @SerializedName("orderType")
    String orderType;
    @SerializedName("originSize")
    String originSize;
    @SerializedName("price")
    String price;
    @SerializedName("pt")
    String pt;
    @SerializedName("remainFunds")
    String remainFunds;
    @SerializedName("remainSize")
    String remainSize;
    @SerializedName("side")
    String side;
    @SerializedName("size")
    String size;
    @SerializedName("status")
    String status;
    @SerializedName("symbol")
    String symbol;
    @SerializedName("tradeId")
    String tradeId;
    @SerializedName("ts")
    String ts;
    @SerializedName("type")
    String type;

    /**
     * Like every getter here, returns null when the message lacked that key, since Gson leaves
     * absent fields unset.
     */
    public String getClientOid() {
        return clientOid;
    }

    public String getFilledSize() {
        return filledSize;
    }

    public String getFunds() {
        return funds;
    }

    public String getLiquidity() {
        return liquidity;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderTime() {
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

    public String getSymbol() {
        return symbol;
    }

    public String getType() {
        return type;
    }
}
