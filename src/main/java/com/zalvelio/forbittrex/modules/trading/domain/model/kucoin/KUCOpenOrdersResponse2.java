/*
 * Maps an open-orders reply whose data is a bare array of order detail objects, with no paging
 * wrapper as in KUCOpenOrdersResponse.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOpenOrdersResponse2 extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject> data;

    public ArrayList getData() {
        return data;
    }

}
