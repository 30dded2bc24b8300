/*
 * Maps one page of open orders. Every item reuses
 * KUCOrderDetailResponse.OrderDetailResponseObject, so open orders and single order lookups share
 * one field set.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOpenOrdersResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {


        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("pageSize")
        private int pageSize;
        @SerializedName("totalNum")
        private long totalNum;
        @SerializedName("totalPage")
        private long totalPage;

        /**
         * Typed with the order detail class so Gson builds full order objects. getItems() returns
         * the list raw, so callers cast each element.
         */
        @SerializedName("items")
        ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject> items;

        public ArrayList getItems() {
            return items;
        }
    }

}
