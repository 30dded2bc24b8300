/*
 * Maps a per-symbol reply whose data holds the index price, a value, the funding fee rate, the
 * next funding rate time and the symbol, all as strings with null for any absent key.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCSymbolInfoResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private MarkPriceResponseObject data;

    public MarkPriceResponseObject getData() {
        return data;
    }

    public class MarkPriceResponseObject {

        @SerializedName("indexPrice") private String indexPrice;
        @SerializedName("value") private String value;
        @SerializedName("fundingFeeRate") private String fundingFeeRate;
        @SerializedName("symbol") private String symbol;
        @SerializedName("nextFundingRateTime") private String nextFundingRateTime;


        public String getFundingFeeRate() {
            return fundingFeeRate;
        }

        public String getIndexPrice() {
            return indexPrice;
        }

        /**
         * Kept as a String like the rest, not a long, so callers convert it to a time themselves.
         */
        public String getNextFundingRateTime() {
            return nextFundingRateTime;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getValue() {
            return value;
        }
    }
}
