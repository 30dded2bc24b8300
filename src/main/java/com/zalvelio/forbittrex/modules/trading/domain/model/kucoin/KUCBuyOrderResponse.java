/*
 * Parses the reply to an order placement, whose data carries the order id and the client order id.
 * getData returns null when the JSON lacks a data key, so check isSuccess first.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCBuyOrderResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData(){
        return data;
    }

    public class DataResponseObject {

        @SerializedName("orderId")
        private String orderId;

        public String getClientOid() {
            return clientOid;
        }

        public String getOrderId() {
            return orderId;
        }

        @SerializedName("clientOid")
        private String clientOid;


    }

}
