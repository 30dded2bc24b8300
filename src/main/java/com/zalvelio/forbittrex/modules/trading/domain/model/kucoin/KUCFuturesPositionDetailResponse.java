/*
 * Gson target for the detail of one futures position. The body's "data" object is bound into an
 * inner DataResponseObject, whose private fields are filled by JSON key through @SerializedName
 * and read back through plain getters with no conversion. There are more fields than getters. The
 * getters expose entry, mark and liquidation prices, signed quantity, leverage, cross mode,
 * position margin, and unrealised PnL and ROE.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a single position under "data", not a list. getData returns null when the body has no
 * "data" key.
 */
public class KUCFuturesPositionDetailResponse extends KUCAPIResponseBaseObject {
    /**
     * DataResponseObject is an inner class, not a static nested one, so each instance belongs to
     * an outer response. Gson builds it while parsing, but code that makes one by hand needs an
     * outer instance first.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * Gson leaves a missing key at 0, false or null, so a zero here can mean a real zero or an
     * absent value.
     */
    public class DataResponseObject{
        @SerializedName("id")
        private String id;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("autoDeposit")
        private boolean autoDeposit;
        @SerializedName("maintMarginReq")
        private double maintMarginReq;
        @SerializedName("riskLimit")
        private double riskLimit;
        /**
         * A number, unlike the string leverage further down; getLeverage returns only the string.
         */
        @SerializedName("realLeverage")
        private double realLeverage;
        @SerializedName("currentCost")
        private double currentCost;
        /**
         * Read by isCrossMode. A missing key reads as false, exactly like an explicit false.
         */
        @SerializedName("crossMode")
        private boolean crossMode;
        @SerializedName("delevPercentage")
        private double delevPercentage;
        /**
         * Leverage arrives as a string here, unlike the double leverage in an order detail, so
         * callers parse it themselves.
         */
        @SerializedName("leverage")
        private String leverage;
        @SerializedName("maintMargin")
        private double maintMargin;
        @SerializedName("unrealisedPnl")
        private double unrealisedPnl;
        @SerializedName("realisedPnl")
        private double realisedPnl;
        /**
         * Opening Timestamp
         */
        @SerializedName("openingTimestamp")
        private long openingTimestamp;
        /**
         * Both timestamps are stored as longs exactly as received, with no unit conversion in this
         * class.
         */
        @SerializedName("currentTimestamp")
        private long currentTimestamp;
        @SerializedName("isOpen")
        private boolean isOpen;
        /**
         * Current qty
         */
        @SerializedName("currentQty")
        private double currentQty;
        @SerializedName("posInit")
        private double posInit;
        /**
         * This value and unrealisedRoePcnt are kept as received; nothing in this class scales them
         * to or from a percent.
         */
        @SerializedName("unrealisedPnlPcnt")
        private double unrealisedPnlPcnt;
        /**
         * Current ROE %
         */
        @SerializedName("unrealisedRoePcnt")
        private double unrealisedRoePcnt;
        @SerializedName("avgEntryPrice")
        private double avgEntryPrice;
        @SerializedName("liquidationPrice")
        private double liquidationPrice;
        @SerializedName("bankruptPrice")
        private double bankruptPrice;
        /**
         * String fields such as this one stay null, not empty, when the key is absent.
         */
        @SerializedName("settleCurrency")
        private String settleCurrency;
        @SerializedName("markPrice")
        private double markPrice;
        @SerializedName("markValue")
        private double markValue;
        /**
         * Margin
         */
        @SerializedName("posMargin")
        private double posMargin;
        @SerializedName("posComm")
        private double posComm;
        @SerializedName("posLoss")
        private double posLoss;
        @SerializedName("posCost")
        private double posCost;
        @SerializedName("posCross")
        private double posCross;
        @SerializedName("posMaint")
        private double posMaint;
        /**
         * marginMode is a string kept beside the crossMode boolean. isCrossMode reads only the
         * boolean, and nothing here checks that the two agree.
         */
        @SerializedName("marginMode")
        private String marginMode;
        @SerializedName("positionSide")
        private String positionSide;
        @SerializedName("isInverse")
        private boolean isInverse;
        @SerializedName("unrealisedCost")
        private double unrealisedCost;
        @SerializedName("realisedGrossCost")
        private double realisedGrossCost;
        @SerializedName("realisedGrossPnl")
        private double realisedGrossPnl;
        @SerializedName("realisedCost")
        private double realisedCost;
        @SerializedName("currentComm")
        private double currentComm;

        public double getAvgEntryPrice() {
            return avgEntryPrice;
        }

        public double getCurrentQty() {
            return currentQty;
        }

        /**
         * Direction comes only from the sign of currentQty, and a flat position with 0 also
         * reports long. For example, -3 gives false, while 0 and 5 give true.
         */
        public boolean isLong(){
            return currentQty >= 0;
        }

        public String getLeverage() {
            // May be null when the key is missing. Double.parseDouble turns "5" into 5.0 but
            // throws on null, so callers check for null first.
            return leverage;
        }

        public double getLiquidationPrice() {
            return liquidationPrice;
        }

        public boolean isCrossMode() {
            return crossMode;
        }

        public double getMarkPrice() {
            return markPrice;
        }

        /**
         * posMargin is the only margin amount with a getter. maintMargin, posInit and the other
         * pos* values are deserialized but not exposed.
         */
        public double getPosMargin() {
            return posMargin;
        }

        public double getUnrealisedPnl() {
            return unrealisedPnl;
        }

        public double getUnrealisedRoePcnt() {
            return unrealisedRoePcnt;
        }
    }
}
