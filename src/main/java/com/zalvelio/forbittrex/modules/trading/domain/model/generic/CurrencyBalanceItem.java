/*
 * Holds one currency's balance figures as a mutable bean. Gson can fill it from JSON, and callers
 * then add derived values such as crypto and fiat equivalents, borrowed amounts, margins and
 * trading-market totals through setters. No method computes anything: each getter returns its
 * field and each setter overwrites one. Any relation between balance, price and fiat rate is
 * therefore kept by the calling code. Both constructors seed the same defaults, so a new item
 * starts as an exchange balance with empty names and zero amounts.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class CurrencyBalanceItem {

    /**
     * Four fields carry Gson annotations and are read from capitalized JSON keys: Available,
     * Borrowed, Interest and NetAsset. The remaining fields have no annotation, so under default
     * naming Gson matches them by their Java names.
     */
    @SerializedName("Available")
    double available;
    /**
     * availableMargin and availableWithdraw have getters but no setters here, so they change only
     * through Gson or package-private access from the same package; otherwise they stay 0.0.
     */
    double availableMargin;
    double availableWithdraw;
    @SerializedName("Borrowed")
    double borrowed;
    @SerializedName("Interest")
    double interest;

    /**
     * Neither constructor assigns these fields, so they begin at Java defaults. The doubles start
     * at 0.0 and the booleans at false. mInstrumentId and mMarketIdentifier start as null, not an
     * empty string.
     */
    private double mBaseCurrencyHoldings;
    String mInstrumentId;
    private boolean mIsBTCBased;
    private boolean mIsBalanceCryptoFromMain;
    boolean mIsInverse;
    private double mLast;
    private double mMarginBalance;
    String mMarketIdentifier;
    private double mPositionMargin;
    private double mPriceIncrement;
    boolean mPriceIsFiat;
    private double mTradingMarketAvailable;

    /**
     * trMarketBorrowed and trMarketEquityValue are zeroed in both constructors and have no setters
     * in this class.
     */
    public double getTrMarketBorrowed() {
        return trMarketBorrowed;
    }

    public double getTrMarketEquityValue() {
        return trMarketEquityValue;
    }

    public String getTradingMarket() {
        return mTradingMarket;
    }

    public double getTradingMarketAvailable() {
        return mTradingMarketAvailable;
    }

    public double getTradingMarketBalance() {
        return mTradingMarketBalance;
    }

    public String getTradingMarketLong() {
        return mTradingMarketLong;
    }

    /**
     * Both constructors set BALANCE_EXCHANGE, so this returns null only if something later assigns
     * null to mType.
     */
    public BalanceItemType getType() {
        return this.mType;
    }

    public double getUnrealizedPNL() {
        return this.unrealizedPNL;
    }

    public boolean isWithTradingMarket() {
        return this.mWithTradingMarket;
    }

    /**
     * mTradingMarketLong starts as null, while mTradingMarket starts as "". A caller testing these
     * for emptiness has to handle both cases.
     */
    String mTradingMarketLong;
    boolean mWithNotMainTradingMarket;
    @SerializedName("NetAsset")
    double netAsset;
    double realizedPNL;
    double unrealizedPNL;
    double usedMargin;
    double walletBalance;
    /**
     * This initializer runs before either constructor body, and neither body touches mFiatRate.
     * Every new item therefore has a fiat rate of 0.0 until setFiatRate is called.
     */
    private double mFiatRate = 0.0;

    /**
     * Gson uses a no-argument constructor when one exists, so these defaults survive for any field
     * absent from the JSON. For example, an item parsed from {"Available": 5} has getCurrency()
     * equal to "", type BALANCE_EXCHANGE and getAvailable() equal to 5.0.
     */
    public CurrencyBalanceItem() {
        this.mCurrency = "";
        this.mCurrencyLong = "";
        this.mBalance = 0.0;
        this.mBalanceCrypto = 0.0;
        this.mBalanceFiat = 0.0;
        this.mPriceFiat = 0.0;
        this.mBalanceIncrement = 0.0;

        this.mLocked = 0.0;
        this.mType = BalanceItemType.BALANCE_EXCHANGE;
        this.mIsExpanded = false;

        this.mWithTradingMarket = false;
        this.mTradingMarket = "";
        this.mTradingMarketBalance = 0.0;
        this.mTradingMarketBalanceCrypto = 0.0;
        this.mTradingMarketBalanceFiat = 0.0;

        this.mBorrowedCrypto = 0.0;
        this.mBorrowedFiat = 0.0;
        this.mMargin = 0.0;
        this.mOrderMargin = 0.0;
        this.equityValue = 0.0;

        this.trMarketBorrowed = 0.0;
        this.trMarketEquityValue = 0.0;
        this.trInterest = 0.0;

        // marginLevel has no setter here, so after construction it stays 0.0 unless Gson or code
        // in the same package assigns it.
        this.marginLevel = 0.0;
    }

    /**
     * These are the kinds of balance an item can represent. The constructors choose
     * BALANCE_EXCHANGE, and within this class only setType changes it.
     */
    public enum BalanceItemType {
        BALANCE_EXCHANGE,
        BALANCE_MARGIN,
        BALANCE_FUTURE,
        BALANCE_FUTURE_V2,
        BALANCE_VIRTUAL
    };

    private String mCurrency;
    private String mCurrencyLong;
    private double mBalance;
    private double mBalanceCrypto;
    private double mBalanceFiat;
    private double mPriceFiat;
    private double mBalanceIncrement;
    private double mLocked;

    private BalanceItemType mType;

    private boolean mIsExpanded;

    boolean mWithTradingMarket;
    String mTradingMarket;
    private double mTradingMarketBalance;
    private double mTradingMarketBalanceCrypto;
    private double mTradingMarketBalanceFiat;

    private double mBorrowedCrypto;
    private double mBorrowedFiat;
    private double mMargin;
    private double mOrderMargin;
    double equityValue;

    double trMarketBorrowed;
    double trMarketEquityValue;

    double trInterest;

    double marginLevel;


    /**
     * Seeds the same defaults as the no-argument constructor, but takes the currency code, its
     * long name and the starting balance. Passing null for either name stores null instead of the
     * "" default. For example, new CurrencyBalanceItem("BTC", "Bitcoin", 0.5) gives getBalance()
     * 0.5, while the crypto and fiat balances stay 0.0 until set.
     */
    public CurrencyBalanceItem(String cur, String curLong, double bal) {
        this.mCurrency = cur;
        this.mCurrencyLong = curLong;
        this.mBalance = bal;
        this.mBalanceCrypto = 0.0;
        this.mBalanceFiat = 0.0;
        this.mPriceFiat = 0.0;
        this.mBalanceIncrement = 0.0;

        this.mLocked = 0.0;
        this.mType = BalanceItemType.BALANCE_EXCHANGE;
        this.mIsExpanded = false;

        this.mWithTradingMarket = false;
        this.mTradingMarket = "";
        this.mTradingMarketBalance = 0.0;
        this.mTradingMarketBalanceCrypto = 0.0;
        this.mTradingMarketBalanceFiat = 0.0;

        this.mBorrowedCrypto = 0.0;
        this.mBorrowedFiat = 0.0;
        this.mMargin = 0.0;
        this.mOrderMargin = 0.0;
        this.equityValue = 0.0;

        this.trMarketBorrowed = 0.0;
        this.trMarketEquityValue = 0.0;
        this.trInterest = 0.0;

        this.marginLevel = 0.0;

    }

    public boolean isExpanded() {
        return this.mIsExpanded;
    }

    /**
     * mIsBTCBased is private and has no setter. Unless deserialization filled it, this returns
     * false.
     */
    public boolean isBTCBased() {
        return this.mIsBTCBased;
    }

    public boolean isInverse() {
        return this.mIsInverse;
    }

    public boolean isPriceFiat() {
        return this.mPriceIsFiat;
    }

    public boolean isWithNotMainTradingMarket() {
        return mWithNotMainTradingMarket;
    }

    /**
     * mIsBalanceCryptoFromMain is private and has no setter, so this reports false unless Gson set
     * it from JSON.
     */
    public boolean isBalanceCryptoFromMain () {
        return this.mIsBalanceCryptoFromMain;
    }

    /**
     * Writes the same field that Gson fills from "Available", so whichever happens last wins.
     */
    public void setAvailable(double available) {
        this.available = available;
    }

    public void setBalance(double balance) {
        this.mBalance = balance;
    }

    public void setBalanceCrypto(double balanceCrypto) {
        this.mBalanceCrypto = balanceCrypto;
    }

    public void setBalanceFiat(double balanceFiat) {
        this.mBalanceFiat = balanceFiat;
    }

    public void setBalanceIncrement(double balanceIncrement) {
        this.mBalanceIncrement = balanceIncrement;
    }

    public void setBaseCurrencyHoldings(double baseCurrencyHoldings) {
        this.mBaseCurrencyHoldings = baseCurrencyHoldings;
    }

    public void setBorrowed(double borrowed) {
        this.borrowed = borrowed;
    }

    public void setBorrowedCrypto(double borrowedCrypto) {
        this.mBorrowedCrypto = borrowedCrypto;
    }

    public void setBorrowedFiat(double borrowedFiat) {
        this.mBorrowedFiat = borrowedFiat;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public void setCurrencyLong(String currencyLong) {
        this.mCurrencyLong = currencyLong;
    }

    public double getAvailable() {
        return available;
    }

    public void setEquityValue(double equityValue) {
        this.equityValue = equityValue;
    }

    public double getAvailableMargin() {
        return availableMargin;
    }

    /**
     * The stored rate is not applied to any balance here. If the rate changes, the caller must
     * also update the values behind setBalanceFiat and setPriceFiat.
     */
    public void setFiatRate(double fiatRate) {
        this.mFiatRate = fiatRate;
    }

    public double getAvailableWithdraw() {
        return availableWithdraw;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public double getBalance() {
        return mBalance;
    }

    public void setExpanded(boolean expanded) {
        this.mIsExpanded = expanded;
    }

    public double getBalanceCrypto() {
        return mBalanceCrypto;
    }

    public void setInverse(boolean inverse) {
        this.mIsInverse = inverse;
    }

    public double getBalanceFiat() {
        return mBalanceFiat;
    }

    public void setLast(double last) {
        this.mLast = last;
    }

    public double getBalanceIncrement() {
        return mBalanceIncrement;
    }

    public void setLocked(double locked) {
        this.mLocked = locked;
    }

    public double getBorrowed() {
        return borrowed;
    }

    public void setMargin(double margin) {
        this.mMargin = margin;
    }

    public double getBorrowedCrypto() {
        return mBorrowedCrypto;
    }

    public void setOrderMargin(double orderMargin) {
        this.mOrderMargin = orderMargin;
    }

    public double getBorrowedFiat() {
        return mBorrowedFiat;
    }

    public void setPriceFiat(double priceFiat) {
        this.mPriceFiat = priceFiat;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setPriceIncrement(double priceIncrement) {
        this.mPriceIncrement = priceIncrement;
    }

    public String getCurrencyLong() {
        return mCurrencyLong;
    }

    public void setPriceIsFiat(boolean priceIsFiat) {
        this.mPriceIsFiat = priceIsFiat;
    }

    public double getEquityValue() {
        return equityValue;
    }

    public void setTradingMarket(String tradingMarket) {
        this.mTradingMarket = tradingMarket;
    }

    public double getFiatRate() {
        return mFiatRate;
    }

    public void setTradingMarketBalanceFiat(double tradingMarketBalanceFiat) {
        this.mTradingMarketBalanceFiat = tradingMarketBalanceFiat;
    }

    /**
     * Returns null unless Gson or code in the same package assigned mInstrumentId, because neither
     * constructor sets it.
     */
    public String getInstrumentId() {
        return mInstrumentId;
    }

    /**
     * Within this class, this is the only way to move an item off its BALANCE_EXCHANGE default.
     */
    public void setType(BalanceItemType type) {

        this.mType = type;
    }

    public double getInterest() {
        return interest;
    }

    public void setUnrealizedPNL(double unrealizedPNL) {
        this.unrealizedPNL = unrealizedPNL;
    }

    public double getLocked() {
        return mLocked;
    }

    public void setWithNotMainTradingMarket(boolean withNotMainTradingMarket) {
        this.mWithNotMainTradingMarket = withNotMainTradingMarket;
    }

    public double getMargin() {
        return mMargin;
    }

    public void setWithTradingMarket(boolean withTradingMarket) {
        this.mWithTradingMarket = withTradingMarket;
    }

    /**
     * Both constructors reset this value to 0.0, so it is non-zero only after Gson or same-package
     * code writes marginLevel directly.
     */
    public double getMarginLevel() {
        return marginLevel;
    }

    public String getMarketIdentifier() {
        return mMarketIdentifier;
    }

    public double getNetAsset() {
        return netAsset;
    }

    public double getOrderMargin() {
        return mOrderMargin;
    }

    public double getPositionMargin() {
        return mPositionMargin;
    }

    public double getPriceFiat() {
        return mPriceFiat;
    }

    public double getPriceIncrement() {
        return mPriceIncrement;
    }

    /**
     * trInterest is zeroed in both constructors and has no setter here, unlike interest, which has
     * setInterest and the Gson key "Interest".
     */
    public double getTrInterest() {
        return trInterest;
    }
}
