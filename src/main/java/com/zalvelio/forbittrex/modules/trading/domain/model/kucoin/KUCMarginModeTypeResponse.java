/*
 * Maps the margin-mode reply for a symbol through Gson and exposes only the mode string from its
 * "data" object. The symbol is parsed but not readable.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarginModeTypeResponse extends KUCAPIResponseBaseObject {
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject{
        @SerializedName("symbol")
        String symbol;
        @SerializedName("marginMode")
        String marginMode;

        /**
         * Returns the mode text exactly as sent. It is null when the key is absent.
         */
        public String getMarginMode() {
            return marginMode;
        }
    }
}
