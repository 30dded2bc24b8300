/*
 * Maps one page of open OCO orders: paging counters plus an items list of order headers carrying
 * ids, order time, symbol and status. Callers reach the headers through getData().getItems() and
 * cast each element to OCOOrderResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOpenOCOOrdersListResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }


    public class DataResponseObject {

        /**
         * Paging counters arrive as numbers, int for page and size and long for totals. Missing
         * keys leave them at zero.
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
         * Package-private, unlike the fields around it, but Gson fills it the same way.
         */
        @SerializedName("items")
        ArrayList<OCOOrderResponseObject> items;

        public ArrayList getItems() {
            return items;
        }
    }

    /**
     * A header only, without legs, prices or sizes; those are mapped by KUCOCOOrderDetailResponse.
     */
    public class OCOOrderResponseObject {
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


        public String getClientOid() {
            return clientOid;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getOrderTime() {
            return orderTime;
        }


        public String getStatus() {
            return status;
        }
    }
}
