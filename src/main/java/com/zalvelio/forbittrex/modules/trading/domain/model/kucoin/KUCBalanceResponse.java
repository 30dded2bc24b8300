/*
 * Parses a balance reply whose data is a list of account entries, each with an id, type, currency
 * and amount fields kept as text. getData returns the list raw, so each element comes back as
 * Object and must be cast to AccountInfoResponseObject before its getters can be used.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCBalanceResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<AccountInfoResponseObject> data;

    public ArrayList getData() {return data;}

    public class AccountInfoResponseObject{

        @SerializedName("id")
        String id;

        @SerializedName("type")
        String type; //trade, main


        /**
         * Amounts stay as the JSON text, so no rounding happens here and callers choose how to
         * parse them. Missing keys leave null.
         */
        public String getAvailable() {
            return available;
        }

        @SerializedName("available")
        String available;

        public String getBalance() {
            return balance;
        }

        @SerializedName("balance")
        String balance;

        public String getCurrency() {
            return currency;
        }

        @SerializedName("currency")
        String currency;

        public String getHolds() {
            return holds;
        }

        @SerializedName("holds")
        String holds;

    }

}
