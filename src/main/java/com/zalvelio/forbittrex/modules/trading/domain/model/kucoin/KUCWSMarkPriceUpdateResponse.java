/*
 * Holds a mark-price update decoded by Gson; only markPrice is exposed, while indexPrice is
 * private with no getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCWSMarkPriceUpdateResponse extends KUCAPIResponseBaseObject{
    @SerializedName("indexPrice")
    private String indexPrice;
    @SerializedName("markPrice")
    private String markPrice;

    public String getMarkPrice() {
        return markPrice;
    }
}
