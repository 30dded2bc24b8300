package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

/**
 * Maps a futures account balance update: available and hold balances, equity, wallet balance, the
 * cross and isolated margin and UnPnl fields, the maximum withdraw amount, a timestamp and a
 * version, all as strings. Like the spot balance update, these keys are read from the root of the
 * parsed object, not from a data wrapper.
 */
public class KUCUserDataStreamFuturesAccountUpdateResponse extends KUCAPIResponseBaseObject {

    @SerializedName("availableBalance")
    String availableBalance;
    @SerializedName("currency")
    String currency;
    @SerializedName("holdBalance")
    String holdBalance;
    @SerializedName("equity")
    String equity;

    @SerializedName("crossOrderMargin")
    String crossOrderMargin;
    @SerializedName("crossPosMargin")
    String crossPosMargin;
    @SerializedName("crossUnPnl")
    String crossUnPnl;
    @SerializedName("isolatedFundingFeeMargin")
    String isolatedFundingFeeMargin;
    @SerializedName("isolatedOrderMargin")
    String isolatedOrderMargin;
    @SerializedName("isolatedPosMargin")
    String isolatedPosMargin;
    @SerializedName("isolatedUnPnl")
    String isolatedUnPnl;
    @SerializedName("maxWithdrawAmount")
    String maxWithdrawAmount;
    /**
     * timestamp and version are strings here, not longs, so callers must parse them before
     * comparing or ordering updates.
     */
    @SerializedName("timestamp")
    String timestamp;
    @SerializedName("totalCrossMargin")
    String totalCrossMargin;
    @SerializedName("version")
    String version;
    @SerializedName("walletBalance")
    String walletBalance;


    public String getAvailableBalance() {
        return availableBalance;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEquity() {
        return equity;
    }

    public String getHoldBalance() {
        return holdBalance;
    }
}
