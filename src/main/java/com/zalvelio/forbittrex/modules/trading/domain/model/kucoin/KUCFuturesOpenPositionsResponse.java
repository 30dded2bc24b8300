/*
 * Parses the open futures positions reply. Its data is a plain list with no paging wrapper, and
 * each entry is a DataResponseObject holding one position's margins, costs, prices, P&L figures
 * and flags. Amounts are doubles and timestamps are longs, so keys absent from the JSON leave 0 or
 * false. Leverage and marginMode are the text fields that have getters. getData returns the list
 * raw, so callers cast each element to DataResponseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOpenPositionsResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<DataResponseObject> data;

    /**
     * Raw list, so its elements come back as Object. It is null when the data key is absent.
     */
    public ArrayList getData(){
        return data;
    }

    /**
     * One open position. Getters return stored values with no conversion or derived math.
     */
    public class DataResponseObject {

        /**
         * Leverage is text, while realLeverage is a double with its own getter. Both come straight
         * from their JSON keys.
         */
        public String getLeverage() {
            return leverage;
        }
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

        @SerializedName("realLeverage")
        private double realLeverage;

        @SerializedName("crossMode")
        private boolean crossMode;

        @SerializedName("delevPercentage")
        private double delevPercentage;

        @SerializedName("posInit")
        private double posInit;

        @SerializedName("unrealisedCost")
        private double unrealisedCost;
        @SerializedName("leverage")
        private String leverage;

        @SerializedName("markValue")
        private double markValue;

        @SerializedName("posLoss")
        private double posLoss;

        @SerializedName("currentComm")
        private double currentComm;

        public double getCurrentCost() {
            return currentCost;
        }

        @SerializedName("currentCost")
        private double currentCost;

        @SerializedName("realisedGrossCost")
        private double realisedGrossCost;

        @SerializedName("isOpen")
        private boolean isOpen;

        @SerializedName("posComm")
        private double posComm;

        @SerializedName("posCost")
        private double posCost;

        @SerializedName("posCross")
        private double posCross;
        @SerializedName("posMargin")
        private double posMargin;

        /**
         * Returned as parsed, and 0.0 when the key is absent.
         */
        public double getUnrealisedRoePcnt() {
            return unrealisedRoePcnt;
        }

        @SerializedName("unrealisedRoePcnt")
        private double unrealisedRoePcnt;
        @SerializedName("unrealisedPnlPcnt")
        private double unrealisedPnlPcnt;
        @SerializedName("posMaint")
        private double posMaint;
        @SerializedName("bankruptPrice")
        private double bankruptPrice;

        public double getMarkPrice() {
            return markPrice;
        }

        @SerializedName("markPrice")
        private double markPrice;
        @SerializedName("realisedGrossPnl")
        private double realisedGrossPnl;

        public String getMarginMode() {
            return marginMode;
        }

        @SerializedName("marginMode")
        private String marginMode;
        @SerializedName("positionSide")
        private String positionSide;
        @SerializedName("settleCurrency")
        private String settleCurrency;
        @SerializedName("unrealisedPnl")
        private double unrealisedPnl;
        @SerializedName("maintMargin")
        private double maintMargin;
        /**
         * Timestamps are kept as the JSON longs, with no unit conversion here.
         */
        @SerializedName("currentTimestamp")
        private long currentTimestamp;
        @SerializedName("avgEntryPrice")
        private double avgEntryPrice;

        public double getUnrealisedPnl() {return unrealisedPnl;}

        @SerializedName("openingTimestamp")
        private long openingTimestamp;
        @SerializedName("currentQty")
        private double currentQty;
        @SerializedName("realisedCost")
        private double realisedCost;

        public double getRealisedPnl() {return realisedPnl;}

        @SerializedName("realisedPnl")
        private double realisedPnl;

        @SerializedName("liquidationPrice")
        private double liquidationPrice;

        public String getSymbol(){
            return symbol;
        }

        public double getAvgEntryPrice() { return avgEntryPrice; }

        public double getCurrentQty(){
            return currentQty;
        }

        /**
         * Like isInverse and isOpen below, this returns false both for an explicit false and for a
         * missing key.
         */
        public boolean isAutoDeposit(){
            return autoDeposit;
        }

        public boolean isInverse(){
            return isInverse;
        }

        @SerializedName("isInverse")
        private boolean isInverse;

        public double getRealLeverage() {return realLeverage;}

        public double getPosMargin() {return posMargin;}

        /**
         * A missing key leaves 0.0, which cannot be told apart from a true zero.
         */
        public double getLiquidationPrice() { return liquidationPrice; }

        /**
         * Returns the parsed isOpen flag, which is false when the key is absent.
         */
        public boolean isOpen(){ return isOpen;}


    }

}
