/*
 * Parses the futures contract list reply. Its data is a list of per-contract entries holding
 * currencies, size and price limits, fees, risk settings and 24-hour market figures. Gson fills
 * each field from its JSON key, and keys absent from the reply leave null, 0 or false. Two methods
 * turn the multiplier and the tick size into decimal-place counts, and the other getters return
 * stored values unchanged.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

import util.LongFormat;

public class KUCExchangeInfoFuturesResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<InfoFuturesResponseObject> data;

    /**
     * The list is returned raw, so callers receive Object elements and must cast them to
     * InfoFuturesResponseObject.
     */
    public ArrayList getData() {return data;}

    /**
     * One entry per contract. Numeric limits and fees are doubles, while tickSize and
     * indexPriceTickSize stay as text.
     */
    public class InfoFuturesResponseObject{

        @SerializedName("symbol")
        String symbol;

        @SerializedName("rootSymbol")
        String rootSymbol;

        @SerializedName("expireDate")
        String expireDate;

        @SerializedName("baseCurrency")
        String baseCurrency;

        @SerializedName("quoteCurrency")
        String quoteCurrency;

        @SerializedName("settleCurrency")
        String settleCurrency;

        /**
         * A key missing from the JSON leaves 0.0 in a double field, so a zero here cannot be told
         * apart from a true zero.
         */
        @SerializedName("maxOrderQty")
        double maxOrderQty;

        @SerializedName("maxPrice")
        double maxPrice;

        @SerializedName("lotSize")
        double lotSize;

        /**
         * Kept as text, which lets getTickPrecision read it through BigDecimal without the
         * rounding a double could bring.
         */
        @SerializedName("tickSize")
        String tickSize;

        @SerializedName("indexPriceTickSize")
        String indexPriceTickSize;

        /**
         * Read by getMultiplierPrecision. It stays 0.0 when the key is absent.
         */
        @SerializedName("multiplier")
        double multiplier;

        @SerializedName("initialMargin")
        double initialMargin;

        @SerializedName("maintainMargin")
        double maintainMargin;

        @SerializedName("maxRiskLimit")
        double maxRiskLimit;

        @SerializedName("minRiskLimit")
        double minRiskLimit;

        @SerializedName("riskStep")
        double riskStep;

        @SerializedName("makerFeeRate")
        double makerFeeRate;

        @SerializedName("takerFeeRate")
        double takerFeeRate;

        @SerializedName("takerFixFee")
        double takerFixFee;

        @SerializedName("makerFixFee")
        double makerFixFee;

        @SerializedName("settlementFeeRate")
        double settlementFeeRate;

        @SerializedName("settlementFixFee")
        double settlementFixFee;

        /**
         * Boolean flags default to false when their key is absent.
         */
        @SerializedName("isDeleverage")
        boolean isDeleverage;

        @SerializedName("isQuanto")
        boolean isQuanto;

        @SerializedName("isInverse")
        boolean isInverse;

        @SerializedName("markMethod")
        String markMethod;

        @SerializedName("fairMethod")
        String fairMethod;

        @SerializedName("fundingBaseSymbol")
        String fundingBaseSymbol;

        @SerializedName("fundingQuoteSymbol")
        String fundingQuoteSymbol;

        @SerializedName("fundingRateSymbol")
        String fundingRateSymbol;

        @SerializedName("indexSymbol")
        String indexSymbol;

        @SerializedName("settlementSymbol")
        String settlementSymbol;

        @SerializedName("status")
        String status;

        @SerializedName("turnoverOf24h")
        double turnoverOf24h;

        @SerializedName("volumeOf24h")
        double volumeOf24h;

        @SerializedName("firstOpenDate")
        long firstOpenDate;

        @SerializedName("type")
        String type;

        @SerializedName("lastTradePrice")
        double lastTradePrice;

        @SerializedName("maxLeverage")
        double maxLeverage;

        @SerializedName("lowPrice")
        double lowPrice;

        @SerializedName("highPrice")
        double highPrice;

        @SerializedName("priceChgPct")
        double priceChgPct;

        @SerializedName("priceChg")
        double priceChg;


        public String getBaseCurrency() {
            return baseCurrency;
        }

        // Number of decimals of the multiplier
        public int getMultiplierPrecision(){
            // The decimal count depends wholly on the text LongFormat.formatDecimal returns for
            // the multiplier. Unlike getTickPrecision, no BigDecimal parsing is done here, so
            // trailing zeros in that text are counted.
            String factor = LongFormat.formatDecimal(multiplier);
            // If the text is "0.001" the result is 3, and "0.5" gives 1: the digits after the dot.
            // Text without a dot, or null, gives 0.
            return (factor != null && factor.contains(".")) ? factor.length() - factor.indexOf(".") - 1 : 0;
        }

        public String getExpireDate() {
            return expireDate;
        }

        public double getHighPrice() {
            return highPrice;
        }

        public double getLastTradePrice() {
            return lastTradePrice;
        }

        public double getLotSize() {
            return lotSize;
        }

        public double getLowPrice() {
            return lowPrice;
        }

        public double getMaxLeverage() {
            return maxLeverage;
        }

        public double getMultiplier(){
            return multiplier;
        }

        public double getPriceChg() {
            return priceChg;
        }

        public double getPriceChgPct() {
            return priceChgPct;
        }

        // Number of decimals of the tick size
        public int getTickPrecision() {

            // A null tickSize returns 0 before BigDecimal could throw. Otherwise trailing zeros
            // are stripped first, so "0.010" is read as "0.01" and gives 2, the same as "0.01".
            if (tickSize == null){
                return 0;
            }

            // toPlainString avoids exponent form. For example, "1E-8" becomes "0.00000001", whose
            // digits after the dot give 8.
            String precision = new BigDecimal(tickSize).stripTrailingZeros().toPlainString();
            // A tick of "1" or "10" gives 0, and "0.5" gives 1. A non-numeric tickSize makes the
            // BigDecimal constructor throw NumberFormatException.
            return precision.contains(".") ? precision.length() - precision.indexOf(".") - 1 : 0;
        }

        public String getQuoteCurrency() {
            return quoteCurrency;
        }

        public String getSettleCurrency() {
            return settleCurrency;
        }

        public String getSymbol() {
            return symbol;
        }

        public double getTakerFeeRate(){
            return takerFeeRate;
        }

        public String getTickSize() {
            return tickSize;
        }

        public double getTurnoverOf24h() {
            return turnoverOf24h;
        }

        public double getVolumeOf24h() {
            return volumeOf24h;
        }

        /**
         * Returns the parsed isInverse flag, which is also false when the key is missing.
         */
        public boolean isInverse(){
            return isInverse;
        }

    }

}
