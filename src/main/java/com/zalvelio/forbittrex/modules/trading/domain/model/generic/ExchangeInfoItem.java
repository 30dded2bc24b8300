/*
 * Holds one tradable instrument's exchange metadata and latest quotes as plain mutable fields, and
 * derives from them the labels, currencies and lookup keys the rest of the app reads. Most methods
 * are direct getters and setters. The derived ones combine the trading mode with the inverse,
 * quanto and title-is-symbol flags to decide which currency, label or default symbol applies.
 * Order types are kept as a list and order sub-types as a map from order kind to list, and several
 * helpers read that map to list names or to take its first entry. Items are duplicated either by
 * clone, which shares every list and map with the source, or by copyFrom, which gives the target
 * its own containers.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import util.LongFormat;
import util.RequestContext;
import util.ResourceHelper;

/**
 * Implements Cloneable so that the clone override below can call Object.clone without it throwing
 * CloneNotSupportedException.
 */
public class ExchangeInfoItem implements Cloneable
{


    public String getMarketPrettySymbol() {
        return marketPrettySymbol;
    }

    /**
     * String fields start as empty strings, so their getters return "" rather than null until a
     * setter is passed null.
     */
    String tradingMarket = "";
    String market = "";
    int allowedDecimals = 0;
    int allowedPriceDecimals = 0;
    int allowedPriceDecimalsTick = 0;
    double allowedAmountLot = 0;
    String minTrade = "";
    String minPrice = "";
    String minUnits = "";
    double lotSize = 0;
    String pairName = "";
    /**
     * Leverage choices are kept as strings; copyFrom gives each copy its own list of them.
     */
    ArrayList<String> buyLeverage = new ArrayList<>();
    ArrayList<String> sellLeverage = new ArrayList<>();
    double maxLeverage = 0;
    double tickSize = 0;
    private boolean isMarginTradingAllowed = false;
    private boolean isIsoMarginTradingAllowed = false;
    ArrayList<String> orderTypes = new ArrayList<>();
    ArrayList<KTOrderType> newOrderTypes = new ArrayList<>();
    /**
     * Order sub-types are grouped by order kind. A kind with no entry makes getOrderSubTypes
     * return null, which getFirstOrderSubType turns into null and getOrderSubTypeNames turns into
     * an empty list.
     */
    HashMap<RequestContext.OrderTypeKind, ArrayList<KTOrderSubType>> newOrderSubTypes = new HashMap<>();
    boolean trailingStopAvailable = false;
    /**
     * Trailing stop step in basis points. The default 10 becomes 0.1 percent in
     * getTrailingStopPercIncr (10 × 0.0001 × 100).
     */
    int trailingStopPercIncrBIPs = 10;
    String instrumentId = "";
    String contractVal = "";
    double contractSize = 0;
    String contractCurrency = "";
    String pair = "";
    String symbol = "";
    String settleCurrency = "";
    String quoteCurrency = "";
    String baseCurrency = "";
    double takerFee = 0;
    String prettyTradingMarket = "";
    String prettyMarket = "";
    String marketTag = "";
    String marketShortTag = "";
    String currencyName = "";
    String coinIcon = "";
    boolean isFavorite = false;
    boolean isQuanto = false;
    String rootSymbol = "";
    double maintMargin = 0;
    double fundingRate = 0;
    String fundingDate = "";
    long fundingDateTS = 0;
    double multiplier = 0;
    double markPrice = 0;
    double askPrice = 0;
    double bidPrice = 0;
    double lastPrice = 0;
    double underlyingToPositionMultiplier = 0;
    boolean titleIsSymbol;
    boolean showSettleCurrencyIcon;
    double quotePrecision = 0;
    String underlying = "";
    double minAmount = 0;
    boolean isInversePerpetual;
    boolean isUSDTPerpetual;
    boolean isInverse;
    boolean isInverseFutures;
    long expireDate;
    String marketPrettySymbol = "";
    String tradingMarketPrettySymbol = "";
    double maxOrderQty = 0;
    double maxMktOrderQty = 0;
    /**
     * Defaults to "EXCHANGE", so an item whose mode was never set counts as exchange mode and gets
     * "BTC-USDT" as its default symbol. Matching, default-symbol and key methods all read this
     * field.
     */
    String tradingMode = "EXCHANGE";
    String symbolAux = "";
    String fiatQuoteSymbol = "";
    String fiatBaseSymbol = "";
    String fiatExchangeSymbol = "";
    boolean fiatQuoteSymbolInverted = false;
    boolean fiatBaseSymbolInverted = false;
    boolean fiatExchangeSymbolInverted = false;
    boolean notAvailableInExchange = false;
    /**
     * Read only by getTradingQuoteCurrency for quanto items that are not inverse, and only when it
     * is not empty.
     */
    String quoteQuantoCurrency = "";
    boolean notAvailableForScalping = false;
    /**
     * When true, getSizeUnit returns the localized contracts label instead of a currency.
     */
    boolean unitsAreContracts = false;


    public void setAllowedDecimals(int allowedDecimals) {
        this.allowedDecimals = allowedDecimals;
    }

    public String getMarketShortTag() {
        return marketShortTag;
    }

    public void setAllowedPriceDecimals(int allowedPriceDecimals) {
        this.allowedPriceDecimals = allowedPriceDecimals;
    }

    public String getMarketTag() {
        return marketTag;
    }

    public void setAskPrice(double askPrice) {
        this.askPrice = askPrice;
    }

    /**
     * Title-is-symbol items show the raw symbol and the others show prettyMarket;
     * getDisplayTradingMarket returns an empty string in the same title-is-symbol case.
     */
    public String getDisplayMarket() {
        if (this.isTitleIsSymbol()) {
            return this.symbol;
        } else {
            return this.prettyMarket;
        }
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public double getMaxLeverage() {
        return this.maxLeverage;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public String getMinPrice() {
        return this.minPrice;
    }

    public void setCoinIcon(String coinIcon) {
        this.coinIcon = coinIcon;
    }

    public String getMinTrade() {
        return this.minTrade;
    }

    public void setContractSize(double contractSize) {
        this.contractSize = contractSize;
    }

    public String getMinUnits() {
        return this.minUnits;
    }

    public void setContractVal(String contractVal) {
        this.contractVal = contractVal;
    }

    public double getMultiplier() {
        return this.multiplier;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this item. Returns null
     * when the kind has no entry.
     */
    public ArrayList getOrderSubTypes(RequestContext.OrderTypeKind orderTypeKind) {
        return this.newOrderSubTypes.get(orderTypeKind);
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getNewOrderTypes() {
        return this.newOrderTypes;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Collects each sub-type's name for the kind of the given order type, in list order. A kind
     * with no entry, or an empty list, gives an empty result, never null. orderType must not be
     * null, because its kind is read whenever the map exists.
     */
    public ArrayList getOrderSubTypeNames(KTOrderType orderType) {
        ArrayList names = new ArrayList<>();
        if (this.newOrderSubTypes != null) {
            ArrayList<KTOrderSubType> subTypes = this.newOrderSubTypes.get(orderType.getKind());
            if (subTypes != null && !subTypes.isEmpty()) {
                Iterator<KTOrderSubType> it = subTypes.iterator();
                while (it.hasNext()) {
                    names.add(it.next().getName());
                }
            }
        }
        return names;
    }

    public void setFiatBaseSymbol(String fiatBaseSymbol) {
        this.fiatBaseSymbol = fiatBaseSymbol;
    }

    /**
     * Returns whatever list setOrderTypes last stored, shared with that caller.
     */
    public ArrayList getOrderTypes() {
        return this.orderTypes;
    }

    public void setFiatBaseSymbolInverted(boolean fiatBaseSymbolInverted) {
        this.fiatBaseSymbolInverted = fiatBaseSymbolInverted;
    }

    /**
     * Names come out in list order. A null list gives an empty result rather than null.
     */
    public ArrayList getNewOrderTypeNames() {
        ArrayList names = new ArrayList<>();
        if (this.newOrderTypes != null) {
            Iterator<KTOrderType> it = this.newOrderTypes.iterator();
            while (it.hasNext()) {
                names.add(it.next().getName());
            }
        }
        return names;
    }

    public void setFiatExchangeSymbol(String fiatExchangeSymbol) {
        this.fiatExchangeSymbol = fiatExchangeSymbol;
    }

    public String getPrettyMarket() {
        return this.prettyMarket;
    }

    public void setFiatExchangeSymbolInverted(boolean fiatExchangeSymbolInverted) {
        this.fiatExchangeSymbolInverted = fiatExchangeSymbolInverted;
    }

    public String getPrettyTradingMarket() {
        return this.prettyTradingMarket;
    }

    public void setFiatQuoteSymbol(String fiatQuoteSymbol) {
        this.fiatQuoteSymbol = fiatQuoteSymbol;
    }

    /**
     * Inverse items always use quoteCurrency, even when they are also quanto. Quanto items use
     * quoteQuantoCurrency when LongFormat.isNotEmpty accepts it, and otherwise fall back to
     * quoteCurrency. Example: quanto, not inverse, quoteQuantoCurrency "" and quoteCurrency "USDT"
     * give "USDT".
     */
    public String getTradingQuoteCurrency() {
        if (this.isInverse)
            return this.quoteCurrency;
        if (this.isQuanto)
            return LongFormat.isNotEmpty(quoteQuantoCurrency) ? quoteQuantoCurrency : quoteCurrency;
        return this.quoteCurrency;
    }

    public void setFiatQuoteSymbolInverted(boolean fiatQuoteSymbolInverted) {
        this.fiatQuoteSymbolInverted = fiatQuoteSymbolInverted;
    }

    public String getQuoteCurrencyValue() {
        return this.quoteCurrency;
    }


    public void setInverse(boolean inverse) {
        this.isInverse = inverse;
    }

    public String getSettleCurrency() {
        return settleCurrency;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    /**
     * settleCurrency is preferred and returned in upper case. When it is empty, the currency is
     * inferred instead: base for inverse items and quote otherwise, returned as stored without
     * upper-casing.
     */
    public String getSettleCurrencyDisplay() {
        if (LongFormat.isNotEmpty(settleCurrency))
            return settleCurrency.toUpperCase();
        else {
            if (this.isInverse)
                return this.baseCurrency;
            else
                return this.quoteCurrency;
        }
    }

    public void setLotSize(double lotSize) {
        this.lotSize = lotSize;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The coin the market is quoted in, whose USDT market gives its fiat price.
     */
    public String getCoin() {
        return tradingMarket;
    }

    public void setMarginTradingAllowed(boolean marginTradingAllowed) {
        this.isMarginTradingAllowed = marginTradingAllowed;
    }

    public String getSymbolAux() {
        return symbolAux;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public double getTakerFee() {
        return this.takerFee;
    }

    public void setMarketShortTag(String marketShortTag) {
        this.marketShortTag = marketShortTag;
    }

    public double getTickSize() {
        return this.tickSize;
    }

    public void setMarketTag(String marketTag) {
        this.marketTag = marketTag;
    }

    /**
     * Gives the same result as getTradingQuoteCurrency, including the quanto fallback.
     */
    public String getQuoteForDisplay() {

        return getTradingQuoteCurrency();
    }


    public void setMaxLeverage(double maxLeverage) {
        this.maxLeverage = maxLeverage;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public void setMinUnits(String minUnits) {
        this.minUnits = minUnits;
    }

    /**
     * Two items match when their symbols and trading modes are equal, ignoring case. A null other
     * never matches, and neither does one whose symbol or mode is null or empty. If this item's
     * own symbol or mode is null, equalsIgnoreCase yields false, and any exception thrown here
     * also ends as false.
     */
    public boolean matchesInstrument(ExchangeInfoItem other) {
        if (other == null) {
            return false;
        }
        try {
            if (other.getSymbol() == null || other.getSymbol().isEmpty() || other.getTradingMode() == null || other.getTradingMode().isEmpty()) {
                return false;
            }
            if (!other.getSymbol().equalsIgnoreCase(this.symbol)) {
                return false;
            }
            if (!other.getTradingMode().equalsIgnoreCase(this.tradingMode)) {
                return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public String getTradingMarketPrettySymbol() {
        return this.tradingMarketPrettySymbol;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getAllowedAmountLot() {
        return this.allowedAmountLot;
    }

    public String getDisplayTradingMarket() {
        return this.isTitleIsSymbol() ? "" : this.prettyTradingMarket;
    }

    /**
     * Clears and refills this item's existing map rather than adopting the argument, so an item
     * made by clone, which shares that map, sees the change. The lists are stored as given, not
     * copied. A null argument empties the map before the entrySet call throws.
     */
    public void setNewOrderSubTypes(HashMap orderSubTypes) {
        newOrderSubTypes.clear();
        for (Map.Entry entry : (Set<Map.Entry>) orderSubTypes.entrySet()) {
            newOrderSubTypes.put((RequestContext.OrderTypeKind) entry.getKey(), (ArrayList) entry.getValue());
        }
    }

    public int getAllowedDecimals() {
        return allowedDecimals;
    }

    public String getTradingMode() {
        return this.tradingMode;
    }

    /**
     * Copies the elements into this item's own list, whereas setOrderTypes keeps the caller's
     * list. If the field is null, clear throws and a fresh list is made. A null argument makes
     * addAll throw; that is caught and leaves the list empty.
     */
    public void setNewOrderTypes(ArrayList orderTypes) {
        try {
            newOrderTypes.clear();
        } catch (Exception e) {
            newOrderTypes = new ArrayList<>();
        }
        try {
            newOrderTypes.addAll(orderTypes);
        } catch (Exception e) {
        }

    }    

    /**
     * Object.clone makes a shallow copy: every list and map field still refers to the source's
     * container, so adding or clearing order types on one shows on the other. Use copyFrom when
     * separate containers are needed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getAllowedPriceDecimals() {
        return allowedPriceDecimals;
    }

    /**
     * Sizes are counted in contracts when unitsAreContracts is set, in the quote currency for
     * inverse items, and otherwise in the base currency. getPositionCurrency picks the other
     * currency of the pair in each case.
     */
    public String getSizeUnit() {
        return this.unitsAreContracts ? ResourceHelper.Companion.getString(R.string.contracts_short) : (this.isInverse ? this.quoteCurrency : this.baseCurrency);
    }

    public void setNotAvailableInExchange(boolean notAvailableInExchange) {
        this.notAvailableInExchange = notAvailableInExchange;
    }

    /**
     * Base for inverse items and quote otherwise; this is the same choice getSettleCurrencyDisplay
     * falls back to when settleCurrency is empty.
     */
    public String getPositionCurrency() {
        return this.isInverse ? this.baseCurrency : this.quoteCurrency;
    }

    /**
     * Overwrites this item with the given item's values and returns this for chaining; a null
     * argument leaves it unchanged. Fields not assigned below keep this item's own values.
     * Examples are contractCurrency, fundingDateTS, maxOrderQty, quoteQuantoCurrency, the three
     * fiat inverted flags, and the scalping, exchange-availability and contract-unit flags.
     */
    public ExchangeInfoItem copyFrom(ExchangeInfoItem exchangeInfoItem) {
        if (exchangeInfoItem != null) {
            this.tradingMarket = exchangeInfoItem.tradingMarket;
            this.market = exchangeInfoItem.market;
            this.allowedDecimals = exchangeInfoItem.allowedDecimals;
            this.allowedPriceDecimals = exchangeInfoItem.allowedPriceDecimals;
            this.allowedPriceDecimalsTick = exchangeInfoItem.allowedPriceDecimalsTick;
            this.allowedAmountLot = exchangeInfoItem.allowedAmountLot;
            this.minTrade = exchangeInfoItem.minTrade;
            this.minPrice = exchangeInfoItem.minPrice;
            this.minUnits = exchangeInfoItem.minUnits;
            this.lotSize = exchangeInfoItem.lotSize;
            this.pairName = exchangeInfoItem.pairName;
            // New list containers mean that later clears or adds on this item's leverage and
            // order-type lists leave the source untouched, though the elements themselves are the
            // same objects.
            this.buyLeverage = new ArrayList<>();
            this.buyLeverage.addAll(exchangeInfoItem.buyLeverage);
            this.sellLeverage = new ArrayList<>();
            this.sellLeverage.addAll(exchangeInfoItem.sellLeverage);
            this.maxLeverage = exchangeInfoItem.maxLeverage;
            this.tickSize = exchangeInfoItem.tickSize;
            this.isMarginTradingAllowed = exchangeInfoItem.isMarginTradingAllowed;
            this.isIsoMarginTradingAllowed = exchangeInfoItem.isIsoMarginTradingAllowed;
            this.orderTypes = new ArrayList<>();
            this.orderTypes.addAll(exchangeInfoItem.orderTypes);
            this.newOrderTypes = new ArrayList<>();
            this.newOrderTypes.addAll(exchangeInfoItem.newOrderTypes);
            // putAll copies only the map entries, so both items still hold the same sub-type
            // lists.
            this.newOrderSubTypes = new HashMap<>();
            this.newOrderSubTypes.putAll(exchangeInfoItem.newOrderSubTypes);
            this.trailingStopAvailable = exchangeInfoItem.trailingStopAvailable;
            this.trailingStopPercIncrBIPs = exchangeInfoItem.trailingStopPercIncrBIPs;
            this.instrumentId = exchangeInfoItem.instrumentId;
            this.contractVal = exchangeInfoItem.contractVal;
            this.contractSize = exchangeInfoItem.contractSize;
            this.isInverse = exchangeInfoItem.isInverse;
            this.pair = exchangeInfoItem.pair;
            this.symbol = exchangeInfoItem.symbol;
            this.expireDate = exchangeInfoItem.expireDate;
            this.settleCurrency = exchangeInfoItem.settleCurrency;
            this.quoteCurrency = exchangeInfoItem.quoteCurrency;
            this.baseCurrency = exchangeInfoItem.baseCurrency;
            this.takerFee = exchangeInfoItem.takerFee;
            this.prettyTradingMarket = exchangeInfoItem.prettyTradingMarket;
            this.prettyMarket = exchangeInfoItem.prettyMarket;
            this.marketTag = exchangeInfoItem.marketTag;
            this.marketShortTag = exchangeInfoItem.marketShortTag;
            this.currencyName = exchangeInfoItem.currencyName;
            this.coinIcon = exchangeInfoItem.coinIcon;
            this.isFavorite = exchangeInfoItem.isFavorite;
            this.isQuanto = exchangeInfoItem.isQuanto;
            this.rootSymbol = exchangeInfoItem.rootSymbol;
            this.maintMargin = exchangeInfoItem.maintMargin;
            this.fundingRate = exchangeInfoItem.fundingRate;
            this.fundingDate = exchangeInfoItem.fundingDate;
            this.multiplier = exchangeInfoItem.multiplier;
            this.markPrice = exchangeInfoItem.markPrice;
            this.askPrice = exchangeInfoItem.askPrice;
            this.bidPrice = exchangeInfoItem.bidPrice;
            this.lastPrice = exchangeInfoItem.lastPrice;
            this.underlyingToPositionMultiplier = exchangeInfoItem.underlyingToPositionMultiplier;
            this.titleIsSymbol = exchangeInfoItem.titleIsSymbol;
            this.showSettleCurrencyIcon = exchangeInfoItem.showSettleCurrencyIcon;
            this.underlying = exchangeInfoItem.underlying;
            this.minAmount = exchangeInfoItem.minAmount;
            this.isInversePerpetual = exchangeInfoItem.isInversePerpetual;
            this.isUSDTPerpetual = exchangeInfoItem.isUSDTPerpetual;
            this.isInverseFutures = exchangeInfoItem.isInverseFutures;
            this.marketPrettySymbol = exchangeInfoItem.marketPrettySymbol;
            this.tradingMarketPrettySymbol = exchangeInfoItem.tradingMarketPrettySymbol;
            this.tradingMode = exchangeInfoItem.tradingMode;
            this.symbolAux = exchangeInfoItem.symbolAux;
            this.fiatQuoteSymbol = exchangeInfoItem.fiatQuoteSymbol;
            this.fiatBaseSymbol = exchangeInfoItem.fiatBaseSymbol;
            this.fiatExchangeSymbol = exchangeInfoItem.fiatExchangeSymbol;
        }
        return this;
    }

    public void setOrderTypes(ArrayList orderTypes) {
        this.orderTypes = orderTypes;
    }

    public String getBaseCurrency() {
        return this.baseCurrency;
    }

    public boolean isAvailableInExchange() {
        return !this.notAvailableInExchange;
    }

    public void setPrettyMarket(String prettyMarket) {
        this.prettyMarket = prettyMarket;
    }

    public String getCoinIcon() {
        return this.coinIcon;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setPrettyTradingMarket(String prettyTradingMarket) {
        this.prettyTradingMarket = prettyTradingMarket;
    }

    public String getContractCurrency() {
        return contractCurrency;
    }

    public boolean isFiatExchangeSymbolInverted() {
        return this.fiatExchangeSymbolInverted;
    }

    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }

    public double getContractSize() {
        return contractSize;
    }

    public boolean isFiatQuoteSymbolInverted() {
        return this.fiatQuoteSymbolInverted;
    }

    public void setSettleCurrency(String settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    public String getContractVal() {
        return this.contractVal;
    }

    /**
     * Three futures mode names count, matched ignoring case. A null mode is not futures.
     */
    public boolean isFuturesMode() {
        if (this.tradingMode == null) {
            return false;
        }
        return this.tradingMode.equalsIgnoreCase("FUTURES") || this.tradingMode.equalsIgnoreCase("FUT_USDC") || this.tradingMode.equalsIgnoreCase("FUT_COIN_M");
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCurrencyName() {
        return this.currencyName;
    }

    public boolean hasSymbol() {
        return this.symbol != null && !this.symbol.isEmpty();
    }

    public void setTakerFee(double takerFee) {
        this.takerFee = takerFee;
    }

    /**
     * Returns null rather than throwing when the kind has no entry or an empty list.
     */
    public KTOrderSubType getFirstOrderSubType(RequestContext.OrderTypeKind orderTypeKind) {
        ArrayList orderSubTypes = getOrderSubTypes(orderTypeKind);
        return (orderSubTypes == null || orderSubTypes.isEmpty()) ? null : (KTOrderSubType) orderSubTypes.get(0);
    }

    public boolean isInverse() {
        return this.isInverse;
    }

    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
    }

    // Position of the first "1" in the formatted trailing stop increment
    public int getTrailingStopDecimals() {
        // String.indexOf gives -1 when the formatted text contains no "1".
        return LongFormat.formatDecimal(this.trailingStopPercIncrBIPs * 0.0001d * 100.0d).indexOf("1");
    }

    public boolean isInverseFutures() {
        return this.isInverseFutures;
    }

    public void setTitleIsSymbol(boolean titleIsSymbol) {
        this.titleIsSymbol = titleIsSymbol;
    }

    /**
     * Converts basis points to percent: 25 BIPs gives 25 × 0.0001 × 100 = 0.25.
     */
    public double getTrailingStopPercIncr() {
        return this.trailingStopPercIncrBIPs * 0.0001d * 100.0d;
    }

    public boolean isInversePerpetual() {
        return this.isInversePerpetual;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public long getExpireDate() {
        return this.expireDate;
    }

    /**
     * The comparison ignores case, so "btc-usdt" counts in exchange mode. It needs a non-null
     * tradingMode, which getDefaultSymbol reads without a null check.
     */
    public boolean isDefaultSymbol() {
        return getDefaultSymbol().equalsIgnoreCase(this.symbol);
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

    /**
     * Keys join a symbol and the trading mode, so the same symbol in two modes gives two keys. For
     * example, fiatExchangeSymbol "BTC-USDT" in mode "EXCHANGE" gives "BTC-USDT_EXCHANGE", and an
     * empty symbol still gives "_EXCHANGE".
     */
    public String getFiatExchangeKey() {
        return this.fiatExchangeSymbol + "_" + this.tradingMode;
    }

    public boolean isMarginTradingAllowed() {
        return this.isMarginTradingAllowed;
    }

    /**
     * True only with two or more trailing-stop sub-types; none, one or a missing entry gives
     * false.
     */
    public boolean hasMultipleTrailingStops() {
        ArrayList<KTOrderSubType> trailingStops = this.newOrderSubTypes.get(RequestContext.OrderTypeKind.TRAILING_STOP);
        return trailingStops != null && trailingStops.size() > 1;
    }

    public String getFiatExchangeSymbol() {
        return this.fiatExchangeSymbol;
    }

    public boolean isNotAvailableForScalping() {
        return this.notAvailableForScalping;
    }

    public String getFiatQuoteKey() {
        return this.fiatQuoteSymbol + "_" + this.tradingMode;
    }

    public boolean isNotAvailableInExchange() {
        return this.notAvailableInExchange;
    }

    public String getFiatQuoteSymbol() {
        return this.fiatQuoteSymbol;
    }

    public boolean isQuanto() {
        return this.isQuanto;
    }

    public long getFundingDateTs() {
        return this.fundingDateTS;
    }

    public boolean isShowSettleCurrencyIcon() {
        return showSettleCurrencyIcon;
    }

    public double getFundingRate() {
        return this.fundingRate;
    }

    /**
     * Checks for null first, unlike getDefaultSymbol.
     */
    public boolean isExchangeMode() {
        return this.tradingMode != null && this.tradingMode.equalsIgnoreCase("EXCHANGE");
    }

    /**
     * Same format as the fiat keys: symbol, underscore, mode.
     */
    public String getSymbolKey() {
        return this.symbol + "_" + this.tradingMode;
    }

    public boolean isTitleIsSymbol() {
        return this.titleIsSymbol;
    }

    public double getLastPrice() {
        return this.lastPrice;
    }

    public boolean isUsdtPerpetual() {
        return this.isUSDTPerpetual;
    }

    public double getLotSize() {
        return this.lotSize;
    }

    public boolean isUnitsAreContracts() {
        return this.unitsAreContracts;
    }

    /**
     * The condition reduces to this: any mode other than FUTURES, FUT_USDC or FUT_COIN_M (ignoring
     * case) gets "BTC-USDT", so "MARGIN" or an unknown mode does too. Only those three futures
     * modes get "XBTUSDTM". tradingMode must not be null here.
     */
    public String getDefaultSymbol() {
        if (this.tradingMode.equalsIgnoreCase("EXCHANGE") || this.tradingMode.equalsIgnoreCase("MARGIN") || !(this.tradingMode.equalsIgnoreCase("FUTURES") || this.tradingMode.equalsIgnoreCase("FUT_USDC") || this.tradingMode.equalsIgnoreCase("FUT_COIN_M"))) {
            return "BTC-USDT";
        }
        return "XBTUSDTM";
    }

    /**
     * Decided on the raw quoteCurrency, not on getTradingQuoteCurrency, so a quanto quote currency
     * is not considered.
     */
    public boolean hasFiatQuoteCurrency() {
        return LongFormat.isFiatCurrency(this.quoteCurrency);
    }

    public String getMarket() {
        return this.market;
    }

    public void setAllowedAmountLot(double allowedAmountLot) {
        this.allowedAmountLot = allowedAmountLot;
    }
}
