/*
 * Has the same paged shape as KUCFuturesOpenOrdersResponse, but each item is parsed into
 * KUCFuturesOrderDetailResponse.DataResponseObject. getItems returns the list raw, so callers cast
 * each element to that type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOpenOrdersResponse2 extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData(){
        return data;
    }

    public class DataResponseObject {

        public ArrayList getItems() {
            return items;
        }

        @SerializedName("items")
        ArrayList<KUCFuturesOrderDetailResponse.DataResponseObject> items;

        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

    }

}
