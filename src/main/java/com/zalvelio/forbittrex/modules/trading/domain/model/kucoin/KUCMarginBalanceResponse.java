/*
 * Maps a margin balance reply through Gson. The "data" object holds an overall debt ratio and a
 * list of per-currency accounts. Callers read getData(), take the ratio directly and cast each
 * element of getAccounts() to AccountInfoResponseObject, whose balances all stay strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCMarginBalanceResponse extends KUCAPIResponseBaseObject {
    /**
     * Holds the single balance envelope. It is null if "data" is missing.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * Top-level balance section that pairs the account list with one debt ratio for the whole
     * margin account.
     */
    public class DataResponseObject{
        @SerializedName("accounts")
        ArrayList<AccountInfoResponseObject> accounts;
        /**
         * Kept as text. Parse it before comparing it against a threshold.
         */
        @SerializedName("debtRatio")
        String debtRatio;

        /**
         * Raw list, so each element needs a cast to AccountInfoResponseObject. It returns null
         * when "accounts" is absent.
         */
        public ArrayList getAccounts() {
            return accounts;
        }

        public String getDebtRatio() {
            return debtRatio;
        }
    }

    /**
     * One currency's balances as strings: total, available, held and liability, plus a maximum
     * borrow size that has no getter.
     */
    public class AccountInfoResponseObject{
        @SerializedName("availableBalance")
        String availableBalance;
        @SerializedName("currency")
        String currency;
        @SerializedName("holdBalance")
        String holdBalance;
        @SerializedName("liability")
        String liability;
        @SerializedName("maxBorrowSize")
        String maxBorrowSize;
        @SerializedName("totalBalance")
        String totalBalance;

        public String getAvailableBalance() {
            return availableBalance;
        }

        public String getCurrency() {
            return currency;
        }

        public String getHoldBalance() {
            return holdBalance;
        }

        public String getLiability() {
            return liability;
        }

        public String getTotalBalance() {
            return totalBalance;
        }
    }
}
