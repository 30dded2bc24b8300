/*
 * Parses a cross-margin leverage reply whose data holds a symbol and its leverage. The leverage is
 * kept as text, and it is the only field with a getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCCrossMarginLeverageResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData(){
        return data;
    }

    public class DataResponseObject {

        public String getLeverage() { return leverage; }

        @SerializedName("leverage")
        String leverage;

        @SerializedName("symbol")
        String symbol;




    }

}
