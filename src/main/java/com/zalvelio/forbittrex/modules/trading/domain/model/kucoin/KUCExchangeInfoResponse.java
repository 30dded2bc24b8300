/*
 * Parses the spot symbol list reply. Its data is a list of per-symbol entries with currencies,
 * size limits, increments and trading flags. Increments stay as text so the two precision methods
 * can read them exactly with BigDecimal and return a count of decimal places. getData returns the
 * list raw, so callers cast each element to InfoResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

public class KUCExchangeInfoResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<InfoResponseObject> data;

    public ArrayList getData() {return data;}

    public class InfoResponseObject{

        @SerializedName("symbol")
        String symbol;

        @SerializedName("name")
        String name;

        @SerializedName("baseCurrency")
        String baseCurrency;

        /**
         * Size limits and increments stay as JSON text, and absent keys leave null.
         */
        @SerializedName("baseMinSize")
        String baseMinSize;

        @SerializedName("baseMaxSize")
        String baseMaxSize;

        @SerializedName("baseIncrement")
        String baseIncrement;

        @SerializedName("quoteIncrement")
        String quoteIncrement;

        @SerializedName("quoteMinSize")
        String quoteMinSize;

        @SerializedName("quoteMaxSize")
        String quoteMaxSize;

        @SerializedName("feeCurrency")
        String feeCurrency;

        @SerializedName("isMarginEnabled")
        boolean isMarginEnabled;

        @SerializedName("enableTrading")
        boolean enableTrading;

        @SerializedName("market")
        String market;

        @SerializedName("quoteCurrency")
        String quoteCurrency;

        @SerializedName("priceIncrement")
        String priceIncrement;

        @SerializedName("priceLimitRate")
        String priceLimitRate;

        public String getBaseCurrency() {
            return baseCurrency;
        }

        public String getBaseIncrement() {
            return baseIncrement;
        }

        /**
         * The count is the scale of the stripped BigDecimal. Math.max keeps it from going
         * negative: "10" strips to 1E+1 with scale -1, so the result is 0. Text that is not a
         * number makes the BigDecimal constructor throw NumberFormatException.
         */
        public int getBaseIncrementPrecision(){
            // The decimals without trailing zeros: "0.0001" gives 4 and "0.5" gives 1. A null
            // increment falls back to 8.
            return (baseIncrement != null) ? Math.max(new BigDecimal(baseIncrement).stripTrailingZeros().scale(), 0) : 8;
        }

        public String getPriceIncrement() {
            return priceIncrement;
        }

        /**
         * As with the base increment, negative scales are clamped to 0: "100" strips to 1E+2 with
         * scale -2 and returns 0.
         */
        public int getPriceIncrementPrecision(){
            // Requires priceIncrement to be present; a null value throws NullPointerException. For
            // "0.01" the result is 2, and "0.5" gives 1.
            return Math.max(new BigDecimal(priceIncrement).stripTrailingZeros().scale(), 0);
        }

        public String getQuoteCurrency() {
            return quoteCurrency;
        }

        public String getSymbol() {
            return symbol;
        }

        public boolean isEnableTrading() {
            return enableTrading;
        }

        public boolean isMarginEnabled() {
            return isMarginEnabled;
        }

    }

}
