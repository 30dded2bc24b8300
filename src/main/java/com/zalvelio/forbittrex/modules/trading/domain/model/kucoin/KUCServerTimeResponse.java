/*
 * Maps a server time reply whose data is a bare value kept as a String and left for callers to
 * parse.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCServerTimeResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
