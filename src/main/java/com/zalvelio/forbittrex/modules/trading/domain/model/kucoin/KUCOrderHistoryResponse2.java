/*
 * Maps a history reply whose data holds only an items list of order detail objects reused from
 * KUCOrderDetailResponse. Paging keys have no fields here, so Gson skips any the server sends.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderHistoryResponse2 extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {

        @SerializedName("items")
        ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject> items;

        public ArrayList getItems() {
            return items;
        }
    }

}
