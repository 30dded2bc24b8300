/*
 * Maps a historical ticks reply whose "data" is an array of string arrays, one inner list per
 * tick. It hands the outer list back raw, so callers cast twice and parse each string themselves.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCHistoryTicksResponse extends KUCAPIResponseBaseObject {
    @SerializedName("data")
    private ArrayList<ArrayList<String>> data;

    public ArrayList getData() {
        return data;
    }
}
