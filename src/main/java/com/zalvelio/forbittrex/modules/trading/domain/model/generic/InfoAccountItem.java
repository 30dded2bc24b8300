/*
 * Holds one account entry as a mutable bean: its index, name, comment, key, rebate flags and
 * broker flag. Every field starts at zero, an empty string or false, except mEmpty, so a fresh
 * instance can be used before any setter runs. toString reports the index together with the spot,
 * futures and wrong-key flags.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

public class InfoAccountItem {
    /**
     * These are boxed Booleans, unlike the primitive flags below, so their setters accept null;
     * callers that unbox getSpotRebate, getFuturesRebate or getIsBroker must allow for it.
     */
    Boolean mSpotRebate = false;
    Boolean mFuturesRebate = false;
    int mAccountIndex = 0;
    boolean mSpotEnabled = false;
    boolean mFuturesEnabled = false;
    boolean mWrongKeys = false;
    /**
     * This is the only flag that defaults to true.
     */
    boolean mEmpty = true;
    String mAccountName = "";
    String mAccountComment = "";
    String accountKey = "";
    Boolean mIsBroker = false;

    public InfoAccountItem() {
    }

    public String getAccountComment() {
        return mAccountComment;
    }

    public int getAccountIndex() {
        return mAccountIndex;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public Boolean getFuturesRebate() {
        return mFuturesRebate;
    }

    public Boolean getIsBroker() {
        return mIsBroker;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public Boolean getSpotRebate() {
        return mSpotRebate;
    }

    public void setAccountComment(String accountComment) {
        this.mAccountComment = accountComment;
    }

    public void setAccountIndex(int accountIndex) {
        this.mAccountIndex = accountIndex;
    }

    public void setAccountName(String accountName) {
        this.mAccountName = accountName;
    }

    public void setFuturesRebate(Boolean futuresRebate) {
        this.mFuturesRebate = futuresRebate;
    }

    public void setIsBroker(Boolean isBroker) {
        this.mIsBroker = isBroker;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setSpotRebate(Boolean spotRebate) {
        this.mSpotRebate = spotRebate;
    }

    /**
     * Joins the index and three flags with slashes, so a default instance gives
     * "0/false/false/false".
     */
    @Override
    public String toString() {
        return "" + this.mAccountIndex + "/" + (this.mSpotEnabled ? "true" : "false") + "/" + (this.mFuturesEnabled ? "true" : "false") + "/" + (this.mWrongKeys ? "true" : "false");
    }
}
