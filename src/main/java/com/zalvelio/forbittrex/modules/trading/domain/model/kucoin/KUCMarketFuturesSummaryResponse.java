/*
 * Maps the details of one futures contract from "data" through Gson. These cover identifiers,
 * currencies, order limits, margin and fee rates, funding symbols, contract flags and 24-hour
 * market statistics, most of them bound directly to doubles. Only the symbol, last price, high,
 * low, change, change percentage and 24-hour turnover and volume are readable from outside.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarketFuturesSummaryResponse extends KUCAPIResponseBaseObject {
    @SerializedName("data")
    private InfoFuturesResponseObject data;

    /**
     * Returns the contract record. It is null if the reply has no "data" object.
     */
    public InfoFuturesResponseObject getData() {
        return data;
    }

    /**
     * Contract record whose fields are package-private. Gson fills them, and outside the package
     * only the getters below reach them.
     */
    public class InfoFuturesResponseObject{
        @SerializedName("symbol")
        String symbol;
        @SerializedName("rootSymbol")
        String rootSymbol;
        @SerializedName("type")
        String type;
        /**
         * The open date is bound to a long, while the expiry date beside it is kept as a string,
         * so the two need different handling.
         */
        @SerializedName("firstOpenDate")
        long firstOpenDate;
        @SerializedName("expireDate")
        String expireDate;
        @SerializedName("baseCurrency")
        String baseCurrency;
        @SerializedName("quoteCurrency")
        String quoteCurrency;
        @SerializedName("settlementSymbol")
        String settlementSymbol;
        /**
         * Order limits and granularity are held as doubles parsed from the JSON. A missing key
         * leaves 0, so 0 here can mean either an absent key or a real zero.
         */
        @SerializedName("maxOrderQty")
        double maxOrderQty;
        @SerializedName("maxPrice")
        double maxPrice;
        @SerializedName("lotSize")
        double lotSize;
        @SerializedName("tickSize")
        double tickSize;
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
        /**
         * Maker and taker fees appear both as rates and as fixed amounts, each parsed into its own
         * double.
         */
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
         * Contract-type flags. Any flag missing from the JSON reads as false.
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
        @SerializedName("status")
        String status;
        /**
         * 24-hour turnover and volume are both exposed through getters, together with the last
         * trade price after them.
         */
        @SerializedName("turnoverOf24h")
        double turnoverOf24h;
        @SerializedName("volumeOf24h")
        double volumeOf24h;
        @SerializedName("lastTradePrice")
        double lastTradePrice;
        @SerializedName("maxLeverage")
        double maxLeverage;
        @SerializedName("highPrice")
        double highPrice;
        @SerializedName("lowPrice")
        double lowPrice;
        /**
         * Keeps the change as a percentage-style figure beside the absolute change in priceChg.
         * Both come straight from the JSON, and neither is computed here.
         */
        @SerializedName("priceChgPct")
        double priceChgPct;
        @SerializedName("priceChg")
        double priceChg;

        /**
         * Each getter returns the parsed field as is. A 0 can come from an absent key just as well
         * as from a real value.
         */
        public double getHighPrice() {
            return highPrice;
        }

        public double getLastTradePrice() {
            return lastTradePrice;
        }

        public double getLowPrice() {
            return lowPrice;
        }

        public double getPriceChg() {
            return priceChg;
        }

        public double getPriceChgPct() {
            return priceChgPct;
        }

        public String getSymbol() {
            return symbol;
        }

        public double getTurnoverOf24h() {
            return turnoverOf24h;
        }

        public double getVolumeOf24h() {
            return volumeOf24h;
        }
    }
}
