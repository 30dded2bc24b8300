/*
 * Maps the reply to placing an order, where data carries only the new order's id. Callers read
 * getData().getOrderId() and must handle a null data.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCSellOrderResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {
        @SerializedName("orderId") private String orderId;

        public String getOrderId() {
            return orderId;
        }
    }


}
