/*
 * Parses a futures account balance reply whose data is a single account object rather than a list.
 * The object holds equity, available, margin and frozen amounts as doubles, plus the currency as
 * text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCFuturesBalanceResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private AccountInfoResponseObject data;

    public AccountInfoResponseObject getData() {return data;}


    public class AccountInfoResponseObject{

        /**
         * Gson leaves 0.0 for any absent amount key, so a zero may mean missing or truly zero.
         */
        public double getAccountEquity() {return accountEquity;}

        @SerializedName("accountEquity")
        double accountEquity;

        public double getAvailableBalance() {return availableBalance;}

        @SerializedName("availableBalance")
        double availableBalance;

        public String getCurrency() {
            return currency;
        }

        @SerializedName("currency")
        String currency;

        @SerializedName("frozenFunds")
        double frozenFunds;

        public double getMarginBalance() {
            return marginBalance;
        }

        @SerializedName("marginBalance")
        double marginBalance;

        public double getOrderMargin() {
            return orderMargin;
        }

        @SerializedName("orderMargin")
        double orderMargin;

        @SerializedName("positionMargin")
        double positionMargin;

        public double getUnrealisedPNL() {
            return unrealisedPNL;
        }

        @SerializedName("unrealisedPNL")
        double unrealisedPNL;
    }

}
