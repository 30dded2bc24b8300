/*
 * Extends the generic balance response with margin-account totals expressed in BTC, which Gson
 * fills from the JSON keys named in the SerializedName annotations. Fiat counterparts for the
 * liability and net totals are stored through their own setters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarginBalanceResponse  extends GenericBalanceResponse {
    /**
     * Unlike the BTC totals, this field has no SerializedName annotation. Gson can only match it
     * by its field name under the active naming policy; otherwise it stays 0.0 unless setDebtRatio
     * is called.
     */
    double debtRatio;

    @SerializedName("marginLevel")
    double marginLevel;

    @SerializedName("totalAssetOfBtc")
    double totalAssetOfBtc;

    @SerializedName("totalLiabilityOfBtc")
    double totalLiabilityOfBtc;
    /**
     * This has no SerializedName annotation and stays 0.0 until setTotalLiabilityOfBtcFiat runs,
     * unless a JSON key with the same name fills it; the same holds for totalNetAssetOfBtcFiat.
     */
    double totalLiabilityOfBtcFiat;

    @SerializedName("totalNetAssetOfBtc")
    double totalNetAssetOfBtc;
    double totalNetAssetOfBtcFiat;

    public void setTotalLiabilityOfBtcFiat(double totalLiabilityOfBtcFiat) {
        this.totalLiabilityOfBtcFiat = totalLiabilityOfBtcFiat;
    }

    public void setTotalNetAssetOfBtcFiat(double totalNetAssetOfBtcFiat) {
        this.totalNetAssetOfBtcFiat = totalNetAssetOfBtcFiat;
    }

    public double getDebtRatio() {
        return this.debtRatio;
    }

    public double getTotalAssetOfBtc() {
        return this.totalAssetOfBtc;
    }

    public double getTotalLiabilityOfBtc() {
        return this.totalLiabilityOfBtc;
    }

    public double getTotalNetAssetOfBtc() {
        return this.totalNetAssetOfBtc;
    }

    public void setDebtRatio(double debtRatio) {
        this.debtRatio = debtRatio;
    }

    public void setTotalAssetOfBtc(double totalAssetOfBtc) {
        this.totalAssetOfBtc = totalAssetOfBtc;
    }

    public MarginBalanceResponse() {
    }
}
