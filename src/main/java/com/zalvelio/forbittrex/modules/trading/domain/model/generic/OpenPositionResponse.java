/*
 * Models one open trading position as a mutable bean that mixes values reported by an exchange
 * with values the app computes and stores later. Order book prices arrive through setBestBid and
 * setBestAsk. getCurrentPrice picks among those prices, the stored last price and
 * LastTradeRegistry, in that order. The calculated profit fields sit beside the exchange-reported
 * ones, and getFormattedRoePcnt reads only the calculated percentage. createClosePositionRequest
 * builds a ClosePositionRequest from this object and keeps it, so it has to run before
 * getClosePositionRequest returns anything but null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

import util.RequestContext;
import util.LastTradeRegistry;

public class OpenPositionResponse {
    /**
     * These are declared as typed lists but assigned through raw ArrayList setters, so element
     * types are not checked when stored. A wrong element type only fails when an element is read
     * as its declared type.
     */
    private ArrayList<ChartHistoryTickerItem> mHistoryTicker;
    private ArrayList<OpenOrderResponse> mOpenOrders;
    /**
     * Best ask and bid start at 0.0, which hasBidAndAsk treats as absent until both setters have
     * stored positive values.
     */
    private double mBestAsk;
    private double mBestBid;
    private double mLastPrice;
    boolean autoDepositMargin;
    double availableBalance;
    String closeOrderId;
    double closeOrderPrice;
    ClosePositionRequest closePositionRequest;
    double collateral;
    double creationTS;
    /**
     * This is kept as text, and isCrossMargin turns it into a boolean.
     */
    String crossMargin;
    String currencyLong;
    String effectiveLeverage;
    String exchange;
    double indexPrice;
    /**
     * getCurrentPrice reads the symbol and trading mode from this item in its final fallback, so
     * it must be non-null whenever that branch is reached.
     */
    ExchangeInfoItem infoItem;
    boolean isBuy;
    boolean isHedge;
    boolean isIsolated;
    double lastPrice;
    String leverage;
    double limit;
    double liquidationPrice;
    double maintMargin;
    double marginBalance;
    String marginMarket;
    double markPrice;
    double maxRemovable;
    String opened;
    String orderType;
    String orderUuid;
    double pnlRatio;
    double posCross;
    double posMargin;
    double posValue;
    String positionSide;
    int positionValueDecimals;
    int priceDecimals;
    double profit;
    double quantity;
    double quantityRemaining;
    double realisedPnl;
    String realisedPnlMarket;
    boolean sizeAreContracts;
    double stopLoss;
    String symbol;
    double takeProfit;
    String tradingMarket;
    String tradingMode;
    double trailingStop;
    String type;
    int unitDecimals;
    double unrealisedPnl;
    double unrealisedRoePcnt;
    double value;
    /**
     * pnlValue and the two Calc fields start at 0.0 and are kept apart from unrealisedPnl and
     * unrealisedRoePcnt. Setting one of these pairs leaves the other untouched.
     */
    double pnlValue = 0.0d;
    double unrealisedPnlCalc = 0.0d;
    double unrealisedRoePcntCalc = 0.0d;

    public String getOrderType() {
        return this.orderType;
    }

    public void setPosMargin(double posMargin) {
        this.posMargin = posMargin;
    }

    public String getOrderUuid() {
        return this.orderUuid;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getPnlValue() {
        return this.pnlValue;
    }

    public void setQuantityRemaining(double quantityRemaining) {
        this.quantityRemaining = quantityRemaining;
    }

    public double getPosCross() {
        return this.posCross;
    }

    public void setRealisedPnl(double realisedPnl) {
        this.realisedPnl = realisedPnl;
    }

    public double getPosMargin() {
        return this.posMargin;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getPositionSide() {
        return this.positionSide;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public int getPositionValueDecimals() {
        return this.positionValueDecimals;
    }

    public void setUnrealisedPnl(double unrealisedPnl) {
        this.unrealisedPnl = unrealisedPnl;
    }

    public double getProfit() {
        return this.profit;
    }

    public void setUnrealisedPnlCalc(double unrealisedPnlCalc) {
        this.unrealisedPnlCalc = unrealisedPnlCalc;
    }

    public double getQuantity() {
        return this.quantity;
    }

    public void setUnrealisedRoePcnt(double unrealisedRoePcnt) {
        this.unrealisedRoePcnt = unrealisedRoePcnt;
    }

    public double getQuantityRemaining() {
        return this.quantityRemaining;
    }

    public void setUnrealisedRoePcntCalc(double unrealisedRoePcntCalc) {
        this.unrealisedRoePcntCalc = unrealisedRoePcntCalc;
    }

    public double getRealisedPnl() {
        return this.realisedPnl;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getRealisedPnlMarket() {
        return this.realisedPnlMarket;
    }

    public double getStopLoss() {
        return this.stopLoss;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public double getTakeProfit() {
        return this.takeProfit;
    }

    public String getTradingMarket() {
        return this.tradingMarket;
    }

    public String getTradingMode() {
        return this.tradingMode;
    }

    public double getTrailingStop() {
        return this.trailingStop;
    }

    public String getType() {
        return this.type;
    }

    public double getUnrealisedPnl() {
        return this.unrealisedPnl;
    }

    public double getUnrealisedPnlCalc() {
        return this.unrealisedPnlCalc;
    }

    public double getUnrealisedRoePcnt() {
        return this.unrealisedRoePcnt;
    }

    public double getUnrealisedRoePcntCalc() {
        return this.unrealisedRoePcntCalc;
    }

    /**
     * A "+" is added only for values strictly above 0. Zero gives "0.00%", and negatives carry
     * their own "-". For example, 5.5 gives "+5.50%" and -3.214 gives "-3.21%". The decimal
     * separator follows RequestContext.instance.locale.
     */
    public String getFormattedRoePcnt() {
        return (this.unrealisedRoePcntCalc > 0.0d ? "+" : "") + String.format(RequestContext.instance.locale, "%.2f", this.unrealisedRoePcntCalc) + "%";
    }

    public double getValue() {
        return this.value;
    }

    /**
     * Hands this whole object to the new request and replaces any earlier request; until this
     * runs, getClosePositionRequest returns null.
     */
    public void createClosePositionRequest() {
        this.closePositionRequest = new ClosePositionRequest(this);
    }

    public double getAvailableBalance() {
        return this.availableBalance;
    }

    public boolean isAutoDepositMargin() {
        return this.autoDepositMargin;
    }

    public double getBestAsk() {
        return this.mBestAsk;
    }

    /**
     * Both sides must be strictly positive, so a bid of 100 with an ask of 0 counts as having no
     * book price.
     */
    public boolean hasBidAndAsk() {
        return this.mBestAsk > 0.0d && this.mBestBid > 0.0d;
    }

    public double getBestBid() {
        return this.mBestBid;
    }

    public boolean isBuy() {
        return this.isBuy;
    }

    /**
     * Returns the bid for a buy position and the ask otherwise: with a bid of 100 and an ask of
     * 101, a buy gives 100 and a sell gives 101. It does not check that the chosen side was ever
     * set, so it can return 0.0; getCurrentPrice calls it only after hasBidAndAsk.
     */
    public double getSidePrice() {
        return isBuy() ? this.mBestBid : this.mBestAsk;
    }

    /**
     * The comparison ignores case, so "TRUE" and "true" both give true, while null or any other
     * text gives false.
     */
    public boolean isCrossMargin() {
        return this.crossMargin != null && this.crossMargin.equalsIgnoreCase("true");
    }

    public String getCloseOrderId() {
        return this.closeOrderId;
    }

    public boolean isHedge() {
        return this.isHedge;
    }

    public double getCloseOrderPrice() {
        return this.closeOrderPrice;
    }

    public boolean isIsolated() {
        return this.isIsolated;
    }

    public ClosePositionRequest getClosePositionRequest() {
        return this.closePositionRequest;
    }

    /**
     * A zero or negative last price counts as no last price.
     */
    public boolean hasLastPrice() {
        return this.lastPrice > 0.0d;
    }

    public double getCollateral() {
        return this.collateral;
    }

    public void setAutoDepositMargin(boolean autoDepositMargin) {
        this.autoDepositMargin = autoDepositMargin;
    }

    public String getCrossMargin() {
        return this.crossMargin;
    }

    public void setBestAsk(double bestAsk) {
        this.mBestAsk = bestAsk;
    }

    public String getCurrencyLong() {
        return this.currencyLong;
    }

    public void setBestBid(double bestBid) {
        this.mBestBid = bestBid;
    }

    // Order book side price first, then the last price, then the registry's price for the market.
    public double getCurrentPrice() {
        // Trace: with a bid of 0, an ask of 101 and a lastPrice of 99.5, the book is skipped
        // because one side is zero, and 99.5 is returned. Only when lastPrice is also 0 or less
        // does it read infoItem and ask LastTradeRegistry for that symbol and trading mode.
        return hasBidAndAsk() ? getSidePrice() : hasLastPrice() ? this.lastPrice : LastTradeRegistry.INSTANCE.getLastPrice(this.infoItem.getSymbol(), this.infoItem.tradingMode);
    }

    public void setBuy(boolean isBuy) {
        this.isBuy = isBuy;
    }

    public String getEffectiveLeverage() {
        return this.effectiveLeverage;
    }

    public void setCrossMargin(String crossMargin) {
        this.crossMargin = crossMargin;
    }

    public String getExchange() {
        return this.exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object.
     */
    public ArrayList getHistoryTicker() {
        return this.mHistoryTicker;
    }

    /**
     * Stores the given list by reference, without a copy.
     */
    public void setHistoryTicker(ArrayList historyTicker) {
        this.mHistoryTicker = historyTicker;
    }

    public ExchangeInfoItem getInfoItem() {
        return this.infoItem;
    }

    public void setInfoItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public double getLastPrice() {
        return this.lastPrice;
    }

    public void setIsolated(boolean isIsolated) {
        this.isIsolated = isIsolated;
    }

    /**
     * Leverage is held here as text rather than as a number.
     */
    public String getLeverage() {
        return this.leverage;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public double getLimit() {
        return this.limit;
    }

    public void setLeverage(String leverage) {
        this.leverage = leverage;
    }

    public double getLiquidationPrice() {
        return this.liquidationPrice;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public double getMaintMargin() {
        return this.maintMargin;
    }

    public void setLiquidationPrice(double liquidationPrice) {
        this.liquidationPrice = liquidationPrice;
    }

    public double getMarginBalance() {
        return this.marginBalance;
    }

    public void setMaintMargin(double maintMargin) {
        this.maintMargin = maintMargin;
    }

    public String getMarginMarket() {
        return this.marginMarket;
    }

    public void setMarginBalance(double marginBalance) {
        this.marginBalance = marginBalance;
    }

    public double getMarkPrice() {
        return this.markPrice;
    }

    public void setMarginMarket(String marginMarket) {
        this.marginMarket = marginMarket;
    }

    public double getMaxRemovable() {
        return this.maxRemovable;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    /**
     * Returns the stored list itself, without a copy.
     */
    public ArrayList getOpenOrders() {
        return this.mOpenOrders;
    }

    /**
     * Stores the given list by reference, so the caller and this object share one list.
     */
    public void setOpenOrders(ArrayList openOrders) {
        this.mOpenOrders = openOrders;
    }

    public String getOpened() {
        return this.opened;
    }

    /**
     * Only this setter changes pnlValue in this class, so it reads 0.0 until this runs.
     */
    public void setPnlValue(double pnlValue) {
        this.pnlValue = pnlValue;
    }
}
