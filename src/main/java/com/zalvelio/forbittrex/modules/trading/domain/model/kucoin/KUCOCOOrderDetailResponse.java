/*
 * Maps the detail reply for one OCO order: a data object with the order's id, time, symbol and
 * status, holding a list of its leg orders. Each leg carries its side, price, stop price and size
 * as strings. Gson fills the nested classes from the annotated keys. Callers reach the legs
 * through getData().getOrders() and cast each element to OCOOrderDetailResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOCOOrderDetailResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private OrderDetailResponseObject data;

    public OrderDetailResponseObject getData() {
        return data;
    }

    public class OrderDetailResponseObject {
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("clientOid")
        private String clientOid;
        @SerializedName("orderTime")
        private String orderTime;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("status")
        private String status;
        /**
         * The declared element type is what tells Gson how to build each entry of the orders
         * array. An absent key leaves the list null.
         */
        @SerializedName("orders")
        private ArrayList<OCOOrderDetailResponseObject> orders;

        public String getOrderId() {
            return orderId;
        }

        public String getOrderTime() {
            return orderTime;
        }

        /**
         * Returns the raw list, so the element type is lost at the call site and each item must be
         * cast.
         */
        public ArrayList getOrders() {
            return orders;
        }

    }


    /**
     * Declared beside OrderDetailResponseObject, not inside it, so it is referenced as
     * KUCOCOOrderDetailResponse.OCOOrderDetailResponseObject.
     */
    public class OCOOrderDetailResponseObject {
        @SerializedName("id")
        private String id;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("status")
        private String status;
        @SerializedName("side")
        private String side;
        @SerializedName("price")
        private String price;
        @SerializedName("stopPrice")
        private String stopPrice;
        @SerializedName("size")
        private String size;

        public String getId() {
            return id;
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

        public String getStopPrice() {
            return stopPrice;
        }

    }

}
