/*
 * Parses a paged list of closed futures positions. The data object carries the items and the
 * paging counters, and each item is a PositionResponseObject holding symbol, side, times, prices,
 * fees and results as text. getItems returns the list raw, so callers cast each element to
 * PositionResponseObject. Only a few fields have getters, and isLong derives the direction from
 * side.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesClosedPositionsResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData(){
        return data;
    }

    public class DataResponseObject {

        /**
         * Raw list, so callers receive Object elements. It is null when the items key is absent.
         */
        public ArrayList getItems() {
            return items;
        }

        @SerializedName("items")
        ArrayList<PositionResponseObject> items;

        /**
         * Paging counters are private and have no getter here. Absent keys leave 0.
         */
        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

    }

    /**
     * Declared beside DataResponseObject rather than inside it, yet it is the element type of
     * items.
     */
    public class PositionResponseObject{

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("side")
        private String side;


        /**
         * Times and prices are kept as the JSON text, so callers parse them as needed.
         */
        @SerializedName("openTime")
        private String openTime;

        @SerializedName("openPrice")
        private String openPrice;


        @SerializedName("closeTime")
        private String closeTime;

        public String getClosePrice() {
            return closePrice;
        }

        @SerializedName("closePrice")
        private String closePrice;

        @SerializedName("leverage")
        private String leverage;


        @SerializedName("tax")
        private String tax;

        @SerializedName("pnl")
        private String pnl;

        public String getPnl() {return pnl;}

        public String getRealisedGrossCostNew() {
            return realisedGrossCostNew;
        }

        @SerializedName("realisedGrossCostNew")
        private String realisedGrossCostNew;

        @SerializedName("tradeFee")
        private String tradeFee;

        @SerializedName("fundingFee")
        private String fundingFee;

        public String getRoe() {
            return roe;
        }

        @SerializedName("roe")
        private String roe;

        @SerializedName("closeId")
        private String closeId;

        public String getCloseId() {
            return closeId;
        }

        @SerializedName("liquidAmount")
        private String liquidAmount;

        @SerializedName("liquidPrice")
        private String liquidPrice;

        @SerializedName("marginMode")
        private String marginMode;

        @SerializedName("userId")
        private String userId;

        @SerializedName("realisedGrossCost")
        private String realisedGrossCost;

        @SerializedName("settleCurrency")
        private String settleCurrency;

        @SerializedName("type")
        private String type;

        @SerializedName("withdrawPnl")
        private String withdrawPnl;

        public String getSymbol(){
            return symbol;
        }

        public String getOpenPrice(){
            return openPrice;
        }

        public String getCloseTime(){
            return closeTime;
        }

        /**
         * Compares side with "LONG" ignoring case, so "long" matches too. Because the call is made
         * on the constant, a null side gives false instead of throwing.
         */
        public boolean isLong(){
            return ("LONG".equalsIgnoreCase(side));
        }

    }

}
