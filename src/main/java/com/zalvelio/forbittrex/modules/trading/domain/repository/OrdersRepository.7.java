/*
 * Supplies an Android trading screen with market lists, per-market summaries, trading rules (tick
 * size, lot size, last price) and order placement for spot, margin and futures modes. Market
 * metadata sits in two concurrent maps keyed by symbol: exchangeItems for spot and margin,
 * futuresInfoMap for futures. Lookups build a key with buildSymbol and fetch entries through
 * findExchangeInfo. getMarkets, getMarketSummary, getTickSize, getLotSize and getLastPrice use the
 * mode stored in ApiKeyProvider when the caller passes no trading mode. Network work is returned
 * as RxJava 1 Observables that do nothing until subscribed, and getMarketSummary reports HTTP
 * failures as a GenericError inside the emitted Pair rather than as an error signal.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarketFuturesSummaryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarketSummaryResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import app.cache.ApiKeyProvider;
import util.LongFormat;

public class OrdersRepository {

    private Map openOrdersMap;
    private Map positionsMap;
    /**
     * Cancelled and set back to null by stopTickerTimer, so a later stop call finds null and does
     * nothing.
     */
    private Timer tickerTimer;
    private TickerResponse lastTicker;
    /**
     * Cancelled and cleared by stopBalanceTimer in the same way as tickerTimer.
     */
    private Timer balanceTimer;
    private HashMap orderBooks;
    private HashMap lastTrades;
    private HashMap marketSummaries;
    private WebSocket spotWebSocket;
    private WebSocket futuresWebSocket;
    private Subscription webSocketSubscription;
    private HashMap bufferedUpdates;
    private Timer pingTimer;
    private String webSocketToken;
    private ArrayList favoriteMarkets;
    private HashMap balances;
    private ConcurrentHashMap marginInfoMap;
    /**
     * Spot and margin metadata keyed by symbol. Margin mode reads this same map and keeps only
     * entries whose isMarginEnabled is true, so there is no separate margin map.
     */
    private ConcurrentHashMap<String, ExchangeInfoItem> exchangeItems;
    /**
     * Futures contract metadata, keyed by the symbol that buildSymbol produces in FUTURES mode;
     * getMarkets, isMarketAvailable and the price and size lookups read it when the mode is
     * FUTURES.
     */
    private ConcurrentHashMap<String, ExchangeInfoItem> futuresInfoMap;
    private ConcurrentHashMap tickerPrices;
    private ConcurrentHashMap futuresTickerPrices;
    /**
     * Handed out unchanged by loadTickers, so subscribers see whatever this map holds at
     * subscription time, including null.
     */
    private ConcurrentHashMap tickersMap;
    /**
     * Starts as null; ApiKeyProvider, CurrenciesRepository and the error-message string lookups
     * all receive it, so it must be set before those paths run.
     */
    private Context appContext = null;
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private long lastUpdateTime = 0L;
    private boolean isConnecting = false;
    private boolean isReconnecting = false;
    private long timeZoneOffset = 0L;
    private FavoriteItem currentFavorite = null;
    private SharedPreferences.Editor preferencesEditor = null;
    /**
     * Set back to false by clearLoadingFlag; the other loading and order flags are left alone by
     * that call.
     */
    boolean balanceLoaded = false;
    boolean ordersLoaded = false;
    /**
     * The five order-state flags from here down are all reset to false by createOrderObservable
     * before each new order Observable is built, so they describe only the most recent order.
     */
    boolean orderSent = false;
    boolean orderAccepted = false;
    boolean orderFilled = false;
    boolean orderRejected = false;
    boolean orderCanceled = false;
    private KucoinApi spotApi;
    private KucoinApi privateApi;
    private KucoinApi futuresApi;

    /**
     * Orders markets by market name in ascending String order; getMarkets uses it to sort its
     * result.
     */
    public class MarketItemComparator implements Comparator<MarketItem> {
        public int compareBySymbol(MarketItem item1, MarketItem item2) {
            if (item1.getMarketName() != null && item2.getMarketName() != null) {
                return item1.getMarketName().compareTo(item2.getMarketName());
            }
            // A null name sorts before any non-null name and two nulls are equal: (null, "ETH")
            // gives -1, ("ETH", null) gives 1, (null, null) gives 0.
            return item1.getMarketName() == null ? (item2.getMarketName() == null ? 0 : -1) : 1;
        }

        @Override
        public int compare(MarketItem p_lhs, MarketItem p_rhs) {
            return compareBySymbol(p_lhs, p_rhs);
        }
    }

    /**
     * Same null-first ascending order as MarketItemComparator, applied to plain strings.
     */
    public class StringComparator implements Comparator<String> {
        public int compareByText(String text1, String text2) {
            if (text1 != null && text2 != null) {
                return text1.compareTo(text2);
            }
            // For example (null, "BTC") gives -1, so null entries end up at the front of a sorted
            // list.
            return text1 == null ? (text2 == null ? 0 : -1) : 1;
        }

        @Override
        public int compare(String p_lhs, String p_rhs) {
            return compareByText(p_lhs, p_rhs);
        }
    }

    public interface TickerListener {}

    public interface OrderBookListener {}

    /**
     * Emits one Pair of (filled flag, error) built from the order detail. The flag is TRUE only
     * when the order is closed and its filled quantity (quantity minus remaining) is above zero.
     */
    public Observable isOrderPartiallyFilled(final String baseCurrency, final String marketCurrency, final String orderId, final boolean stopOrder, final String tradingMode) {
        return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                Observable<Pair> observable = getOrderDetail(baseCurrency, marketCurrency, orderId, stopOrder, tradingMode);
                if (observable != null) {
                    // The detail request is not subscribed until one second after the outer
                    // subscribe, so the fetch always starts at least that late.
                    observable.delaySubscription(1L, TimeUnit.SECONDS).subscribe(new Subscriber<Pair>() {
                        @Override
                        public void onCompleted() { }

                        @Override
                        public void onError(Throwable error) {
                            subscriber.onError(error);
                        }

                        @Override
                        public void onNext(Pair result) {
                            if (result != null) {
                                Boolean partiallyFilled = Boolean.FALSE;
                                Object first = result.first;
                                if (first != null) {
                                    OrderDetailResponse orderDetail = (OrderDetailResponse) first;
                                    // Example: quantity 10 with 4 remaining gives 6 filled. A
                                    // closed order with 0 remaining also gives 10 > 0 and so
                                    // yields TRUE, because only filled > 0 is tested.
                                    double filledQuantity = orderDetail.getQuantity() - orderDetail.getQuantityRemaining();
                                    if (orderDetail.isClosed() && filledQuantity > 0.0) {
                                        partiallyFilled = Boolean.TRUE;
                                    }
                                }
                                // The error half of the detail Pair is passed through as it is,
                                // next to the computed flag, so the caller can see both.
                                GenericError responseError = (GenericError) result.second;
                                subscriber.onNext(new Pair<>(partiallyFilled, responseError));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(null);
                            }
                        }
                    });
                } else {
                    subscriber.onError(null);
                }
            }
        });
    }

    /**
     * Returns markets whose base currency matches baseCurrency, ignoring case, for the given mode.
     * If no mode is given, the stored one is used. The result is sorted by market name.
     */
    public ArrayList getMarkets(String baseCurrency, String tradingMode) {
        ArrayList<MarketItem> list = new ArrayList<>();
        if (tradingMode == null || tradingMode.isEmpty()) {
            tradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
        }
        // Any mode other than FUTURES goes to the exchangeItems branch; MARGIN only adds a filter
        // there.
        boolean isMargin = tradingMode.equalsIgnoreCase("MARGIN");
        // In futures mode the selector "USDT-M" matches contracts whose base currency is USDT, and
        // "COIN-M" matches USD. Any other value is compared as given.
        if (tradingMode.equalsIgnoreCase("FUTURES")) {
            if (baseCurrency != null) {
                if (baseCurrency.equalsIgnoreCase("USDT-M")) {
                    baseCurrency = "USDT";
                } else if (baseCurrency.equalsIgnoreCase("COIN-M")) {
                    baseCurrency = "USD";
                }
            }
            try {
                // Entries are compared on their raw base currency, so a futures selector must
                // match the contract's own currency, after the USDT-M and COIN-M mapping above.
                for (Map.Entry<String, ExchangeInfoItem> entry : futuresInfoMap.entrySet()) {
                    ExchangeInfoItem infoItem = entry.getValue();
                    if (infoItem.getBaseCurrency().equalsIgnoreCase(baseCurrency)) {
                        MarketItem marketItem = new MarketItem();
                        long expireDate = infoItem.getExpireDate();
                        String itemBaseCurrency = infoItem.getBaseCurrency();
                        // Futures names come from buildMarketName and include the contract's
                        // expire date, unlike spot names, which are just the market currency.
                        String marketName = buildMarketName(itemBaseCurrency, infoItem.getMarketCurrency(), expireDate);
                        if (marketName != null) {
                            // XBT is shown as BTC in both the name and the stored base currency;
                            // the attached ExchangeInfoItem keeps its original value.
                            marketName = marketName.replace("XBT", "BTC");
                        }
                        if (itemBaseCurrency != null) {
                            itemBaseCurrency = itemBaseCurrency.replace("XBT", "BTC");
                        }
                        marketItem.setMarketName(marketName);
                        marketItem.setBaseCurrency(itemBaseCurrency);
                        marketItem.setExchangeInfo(infoItem);
                        list.add(marketItem);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // the map changed while iterating; keep the markets collected so far
            }
        } else {
            try {
                for (Map.Entry<String, ExchangeInfoItem> entry : exchangeItems.entrySet()) {
                    ExchangeInfoItem infoItem = entry.getValue();
                    // The match ignores case, but the item stores the caller's baseCurrency string
                    // as given, not the entry's own spelling.
                    if (infoItem.getBaseCurrency().equalsIgnoreCase(baseCurrency)) {
                        MarketItem marketItem = new MarketItem();
                        marketItem.setMarketName(infoItem.getMarketCurrency());
                        marketItem.setBaseCurrency(baseCurrency);
                        marketItem.setExchangeInfo(infoItem);
                        // In margin mode only margin-enabled entries are added. The continue skips
                        // the unconditional add below, so no entry is added twice.
                        if (isMargin) {
                            if (infoItem.isMarginEnabled()) {
                                list.add(marketItem);
                            }
                            continue;
                        }
                        list.add(marketItem);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // the map changed while iterating; keep the markets collected so far
            }
        }
        // Sorted by market name with nulls first, whatever order the map iteration produced.
        Collections.sort(list, new MarketItemComparator());
        return list;
    }

    public Observable getSummaryStub(final double amountDone, final String baseCurrency, final String marketCurrency) {
        return Observable.create(new Observable.OnSubscribe<Pair<MarketSummaryItem, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<MarketSummaryItem, GenericError>> subscriber) { }
        });
    }

    /**
     * Fetches 24-hour statistics for one market and emits a single Pair of (summary, error)
     * followed by completion. Futures mode reads the contract endpoint and every other mode reads
     * the spot stats endpoint. HTTP failures still arrive through onNext, with a null summary.
     */
    public Observable getMarketSummary(final String baseCurrency, final String quoteCurrency, final String tradingMode) {
        return Observable.create(new Observable.OnSubscribe<Pair<MarketSummaryItem, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<MarketSummaryItem, GenericError>> subscriber) {

                String apiTradingMode;
                if (tradingMode != null && !tradingMode.isEmpty()) {
                    apiTradingMode = tradingMode;
                } else {
                    apiTradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
                }

                // The symbol is built with the resolved mode, so futures and spot contracts get
                // their own symbol formats.
                String contractName = buildSymbol(baseCurrency, quoteCurrency, apiTradingMode);

                if (apiTradingMode != null && apiTradingMode.equalsIgnoreCase("FUTURES")) {

                    // https://api-futures.kucoin.com/api/v1/contracts/{symbol}

                    String url = String.format("https://api-futures.kucoin.com/api/v1/contracts/%1$s", contractName);

                    // getOrderApi supplies the HTTP client; a null Observable from it ends the
                    // outer stream through onError instead of onNext.
                    Observable<KUCMarketFuturesSummaryResponse> observable = getOrderApi().getFuturesMarketSummary(url);
                    if (observable != null) {
                        Subscriber<KUCMarketFuturesSummaryResponse> summarySubscriber = new Subscriber<KUCMarketFuturesSummaryResponse>() {
                            @Override
                            public void onCompleted() { }
                            @Override
                            public void onError(Throwable error) {
                                // A failure that is not an HTTP error, or an HTTP error whose code
                                // is 200, leaves this default GenericError with no code.
                                GenericError errorResult = new GenericError();
                                if (error instanceof HttpException) {
                                    retrofit2.HttpException httpError = (retrofit2.HttpException)error;
                                    // 429 maps to ERROR_CODE_0429 and 503 to ERROR_CODE_0503, each
                                    // with a localized message. Any other non-200 status becomes
                                    // ERROR_CODE_0000 with no message set.
                                    if (httpError.code() != 200) {
                                        if (httpError.code() == 429) {
                                            errorResult = new GenericError("ERROR_CODE_0429");
                                            errorResult.setMessage(appContext.getString(R.string.too_many_api_requests_error_text));
                                        } else if (httpError.code() == 503) {
                                            errorResult = new GenericError("ERROR_CODE_0503");
                                            errorResult.setMessage(appContext.getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            errorResult = new GenericError("ERROR_CODE_0000");
                                        }
                                    }
                                }
                                // Errors are delivered as data so that subscribers need only an
                                // onNext handler to show them.
                                subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(null, errorResult));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCMarketFuturesSummaryResponse genericResult) {
                                GenericError responseError = null;
                                MarketSummaryItem marketSummary = null;

                                // A null response or null data yields a null summary paired with
                                // an empty GenericError.
                                if (genericResult != null && genericResult.getData() != null) {
                                    marketSummary = new MarketSummaryItem();

                                    KUCMarketFuturesSummaryResponse.InfoFuturesResponseObject marketInfo = genericResult.getData();

                                    marketSummary.setMarketCurrency(quoteCurrency);
                                    marketSummary.setHigh(Double.valueOf(marketInfo.getHighPrice()));
                                    marketSummary.setLow(Double.valueOf(marketInfo.getLowPrice()));
                                    marketSummary.setVolume(Double.valueOf(marketInfo.getVolumeOf24h()));
                                    marketSummary.setLast(Double.valueOf(marketInfo.getLastTradePrice()));
                                    marketSummary.setQuoteVolume(Double.valueOf(marketInfo.getTurnoverOf24h()));
                                    marketSummary.setTimeStamp("");
                                    marketSummary.setOpenBuyOrders(0);
                                    marketSummary.setOpenSellOrders(0);
                                    // The previous-day price is derived rather than read: last 105
                                    // with a price change of 5 gives 100.
                                    marketSummary.setPrevDay(Double.valueOf(marketInfo.getLastTradePrice()) - Double.valueOf(marketInfo.getPriceChg()));
                                    marketSummary.setCreated("");
                                    marketSummary.setCurrency(quoteCurrency);
                                    marketSummary.setSymbol(marketInfo.getSymbol());
                                    marketSummary.setCurrencyLong(CurrenciesRepository.getInstance(appContext).getCurrencyName(quoteCurrency));
                                    marketSummary.setVolumeUsd(0d);
                                    marketSummary.setBaseCurrency(baseCurrency);
                                    // The futures change percent is scaled from a fraction: 0.05
                                    // becomes 5. Bid and ask are not set on this path.
                                    marketSummary.setChangePercent(marketInfo.getPriceChgPct() * 100);

                                } else {
                                    responseError = new GenericError();
                                }

                                Pair<MarketSummaryItem, GenericError> response = new Pair<>(marketSummary, responseError);
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        };

                        observable.subscribe(summarySubscriber);

                    } else {
                        subscriber.onError(null);
                    }

                } else {

                    // Spot and margin both use the spot statistics endpoint, so margin markets get
                    // spot figures.
                    String url = String.format("https://api.kucoin.com/api/v1/market/stats?symbol=%1$s", contractName);

                    Observable<KUCMarketSummaryResponse> observable = getOrderApi().getMarketSummary(url);
                    if (observable != null) {
                        Subscriber<KUCMarketSummaryResponse> summarySubscriber = new Subscriber<KUCMarketSummaryResponse>() {
                            @Override
                            public void onCompleted() { }
                            @Override
                            public void onError(Throwable error) {

                                // The status handling matches the futures branch above: 429, 503,
                                // other non-200, and a bare GenericError for everything else.
                                GenericError errorResult = new GenericError();

                                if (error instanceof HttpException) {
                                    retrofit2.HttpException httpError = (retrofit2.HttpException)error;
                                    if (httpError.code() != 200) {
                                        if (httpError.code() == 429) {
                                            errorResult = new GenericError("ERROR_CODE_0429");
                                            errorResult.setMessage(appContext.getString(R.string.too_many_api_requests_error_text));
                                        } else if (httpError.code() == 503) {
                                            errorResult = new GenericError("ERROR_CODE_0503");
                                            errorResult.setMessage(appContext.getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            errorResult = new GenericError("ERROR_CODE_0000");
                                        }
                                    }
                                }

                                subscriber.onNext(new Pair<MarketSummaryItem, GenericError>(null, errorResult));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCMarketSummaryResponse genericResult) {
                                GenericError responseError = null;
                                MarketSummaryItem marketSummary = null;

                                if (genericResult != null && genericResult.getData() != null) {

                                    marketSummary = new MarketSummaryItem();

                                    KUCMarketSummaryResponse.DataResponseObject marketInfo = genericResult.getData();

                                    marketSummary.setMarketCurrency(quoteCurrency);
                                    marketSummary.setHigh(Double.valueOf(marketInfo.getHigh()));
                                    marketSummary.setLow(Double.valueOf(marketInfo.getLow()));
                                    marketSummary.setVolume(Double.valueOf(marketInfo.getVol()));
                                    marketSummary.setLast(Double.valueOf(marketInfo.getLast()));
                                    marketSummary.setQuoteVolume(Double.valueOf(marketInfo.getVolValue()));
                                    marketSummary.setTimeStamp("");
                                    // Bid and ask come from the buy and sell fields and are filled
                                    // only on this spot path.
                                    marketSummary.setBid(Double.valueOf(marketInfo.getBuy()));
                                    marketSummary.setAsk(Double.valueOf(marketInfo.getSell()));
                                    marketSummary.setOpenBuyOrders(0);
                                    marketSummary.setOpenSellOrders(0);
                                    // prevDay = last − changePrice, the same derivation as for
                                    // futures.
                                    marketSummary.setPrevDay(Double.valueOf(marketInfo.getLast()) - Double.valueOf(marketInfo.getChangePrice()));
                                    marketSummary.setCreated("");
                                    marketSummary.setCurrency(quoteCurrency);
                                    marketSummary.setSymbol(marketInfo.getSymbol());
                                    marketSummary.setCurrencyLong(CurrenciesRepository.getInstance(appContext).getCurrencyName(quoteCurrency));
                                    // The change percent starts at 0, so a zero or negative
                                    // prevDay stores 0 instead of dividing by it.
                                    double rate = 0.0;
                                    marketSummary.setVolumeUsd(0d);
                                    marketSummary.setBaseCurrency(baseCurrency);

                                    // Example: last 105 and prevDay 100 give (1.05 − 1) × 100 = 5.
                                    if (marketSummary.getPrevDay() > 0) {
                                        rate = (marketSummary.getLast()/marketSummary.getPrevDay() - 1.0) * 100;
                                    }

                                    // A NaN rate is not stored, so the summary keeps whatever
                                    // change percent it already had.
                                    if (!Double.isNaN(rate)) {
                                        marketSummary.setChangePercent(rate);
                                    }
                                } else {
                                    responseError = new GenericError();
                                }

                                Pair<MarketSummaryItem, GenericError> response = new Pair<>(marketSummary, responseError);
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        };
                        observable.subscribe(summarySubscriber);
                    } else {
                        subscriber.onError(null);
                    }
                }
            }
        });
    }

    public void subscribeOrderBook(String baseCurrency, String marketCurrency, String tradingMode, OrderBookListener listener) {}

    /**
     * Reports whether the market can be used in the given mode. A null argument gives false. A
     * null or empty map gives true for any symbol, so the answer is only restrictive once market
     * data is loaded.
     */
    public boolean isMarketAvailable(String baseCurrency, String marketCurrency, String tradingMode) {
        // Called before the maps are read, so the membership check runs against whatever it has
        // set up.
        ensureExchangeInfo();
        if (baseCurrency != null && marketCurrency != null && tradingMode != null) {
            String symbol = buildSymbol(baseCurrency, marketCurrency, tradingMode);
            boolean isFutures = tradingMode.equalsIgnoreCase("FUTURES");
            if (isFutures) {
                // Example: with futuresInfoMap still empty, any futures pair is reported as
                // available.
                if (futuresInfoMap == null || futuresInfoMap.isEmpty() || futuresInfoMap.containsKey(symbol)) {
                    return true;
                }
            } else {
                if (exchangeItems == null || exchangeItems.isEmpty() || exchangeItems.containsKey(symbol)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList getMarketCurrencies(String baseCurrency, String tradingMode) {
        ArrayList<String> list = new ArrayList<>();
        if (!list.isEmpty()) {
            Collections.sort(list, new StringComparator());
        }
        return list;
    }

    public void clearCache() {}

    /**
     * Same as loadTickers(false).
     */
    public Observable getTickers() {
        return loadTickers(false);
    }

    public Observable getOrderHistory(String baseCurrency, String marketCurrency) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) { }
        });
    }

    /**
     * Returns the tick size string for the pair, or "" when the map for the mode is null or the
     * pair is not found. Spot and margin both look in the EXCHANGE entries.
     */
    public String getTickSize(String baseCurrency, String marketCurrency, String tradingMode) {
        if (tradingMode == null || tradingMode.isEmpty()) {
            tradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
        }
        String pair = buildSymbol(baseCurrency, marketCurrency, tradingMode);
        String tickSize = "";
        // Only FUTURES uses the futures map; MARGIN and spot both fall through to the EXCHANGE
        // lookup.
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresInfoMap != null) {
                ExchangeInfoItem infoItem = findExchangeInfo(pair, "FUTURES");
                if (infoItem != null) {
                    tickSize = infoItem.getTickSize();
                }
            }
        } else if (exchangeItems != null) {
            ExchangeInfoItem infoItem = findExchangeInfo(pair, "EXCHANGE");
            if (infoItem != null) {
                tickSize = infoItem.getTickSize();
            }
        }
        return tickSize;
    }

    public void subscribeTicker(TickerListener listener) {}

    /**
     * On each subscription it emits the current tickersMap once, paired with a null error, then
     * completes; nothing is fetched.
     */
    public Observable loadTickers(boolean forceRefresh) {
        return Observable.create(new Observable.OnSubscribe<Pair>() {
            @Override
            public void call(final Subscriber<? super Pair> subscriber) {
                // The map reference itself is emitted, so later changes to tickersMap are visible
                // to a subscriber that keeps it.
                subscriber.onNext(new Pair<>(tickersMap, null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The timer is read into a local first, then cancelled and the field cleared, so a second call
     * sees null and does nothing.
     */
    public void stopBalanceTimer() {
        Timer timer = balanceTimer;
        if (timer != null) {
            timer.cancel();
            balanceTimer = null;
        }
    }

    /**
     * Same resolution as getTickSize, but returns the lot size; "" means the mode's map is null or
     * the pair is unknown.
     */
    public String getLotSize(String baseCurrency, String marketCurrency, String tradingMode) {
        if (tradingMode == null || tradingMode.isEmpty()) {
            tradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
        }
        String pair = buildSymbol(baseCurrency, marketCurrency, tradingMode);
        String lotSize = "";
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresInfoMap != null) {
                ExchangeInfoItem infoItem = findExchangeInfo(pair, "FUTURES");
                if (infoItem != null) {
                    lotSize = infoItem.getLotSize();
                }
            }
        } else if (exchangeItems != null) {
            ExchangeInfoItem infoItem = findExchangeInfo(pair, "EXCHANGE");
            if (infoItem != null) {
                lotSize = infoItem.getLotSize();
            }
        }
        return lotSize;
    }

    /**
     * Places an order with the credentials stored in ApiKeyProvider, passing a null reference and
     * a leverage of -1 to createOrderObservable.
     */
    public Observable createOrder(final String baseCurrency, final String marketCurrency, double unitPrice, double amount, boolean buy, String type, String oid, final HashMap requestData) {
        ApiKeyProvider.getInstance(appContext).getTradingMode();
        return createOrderObservable(baseCurrency, marketCurrency, unitPrice, amount, buy, type, oid, requestData,
                ApiKeyProvider.getInstance(appContext).getApiKey(),
                ApiKeyProvider.getInstance(appContext).getApiSecret(),
                ApiKeyProvider.getInstance(appContext).getApiPassphrase(),
                null, -1);
    }

    public Observable getOpenOrdersStub(final String baseCurrency, final String marketCurrency) {
        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<String>, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<String>, GenericError>> subscriber) {

            }
        });
    }

    /**
     * Only balanceLoaded is cleared; ordersLoaded and the order-state flags keep their values.
     */
    public void clearLoadingFlag() {
        balanceLoaded = false;
    }

    /**
     * FUTURES needs a non-empty futuresInfoMap. MARGIN, spot and a null mode all need a non-empty
     * exchangeItems.
     */
    public boolean hasMarketsForMode(String tradingMode) {
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresInfoMap != null && !futuresInfoMap.isEmpty()) {
                return true;
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
            if (exchangeItems != null && !exchangeItems.isEmpty()) {
                return true;
            }
        } else {
            if (exchangeItems != null && !exchangeItems.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the numeric last price when the item has one; otherwise the string form is parsed
     * with LongFormat. A null item gives 0.
     */
    public double getItemPrice(ExchangeInfoItem item) {
        double price = 0;
        if (item != null) {
            if (item.hasLastPriceValue()) {
                price = item.getLastPriceValue();
            } else {
                price = LongFormat.parseDouble(item.getLastPrice());
            }
        }
        return price;
    }

    /**
     * Resets all five order-state flags, then wraps the order in an Observable. Buys use
     * OrderSubmitter and sells use PlaceOrderOnSubscribe, both given the same arguments.
     */
    public Observable createOrderObservable(String baseCurrency, String marketCurrency, double unitPrice, double amount, boolean buy, String type, String oid, HashMap requestData,
            String apiKey, String secretKey, String passphrase, String reference, int leverage) {
        orderSent = false;
        orderAccepted = false;
        orderFilled = false;
        orderRejected = false;
        orderCanceled = false;
        // The flags are reset when this method is called, not when the Observable is subscribed,
        // so building an order without subscribing still clears them.
        return Observable.create(buy ? new OrderSubmitter(this, amount, unitPrice, apiKey, secretKey, passphrase, baseCurrency, marketCurrency, requestData, leverage, type, oid)
                : new PlaceOrderOnSubscribe(this, amount, unitPrice, apiKey, secretKey, passphrase, baseCurrency, marketCurrency, requestData, leverage, type, oid));
    }

    /**
     * LoadMarketOnSubscribe takes marketCurrency before baseCurrency, the reverse of this method's
     * parameter order.
     */
    public Observable loadMarket(String baseCurrency, String marketCurrency, boolean forceRefresh) {
        return Observable.create(new LoadMarketOnSubscribe(this, marketCurrency, forceRefresh, baseCurrency));
    }

    /**
     * Same cancel-and-clear pattern as stopBalanceTimer, for the ticker timer.
     */
    public void stopTickerTimer() {
        Timer timer = tickerTimer;
        if (timer != null) {
            timer.cancel();
            tickerTimer = null;
        }
    }

    /**
     * Stricter than hasMarketsForMode: both the spot and futures maps must be non-empty.
     */
    public boolean hasMarketData() {
        return (exchangeItems != null && !exchangeItems.isEmpty() && futuresInfoMap != null && !futuresInfoMap.isEmpty());
    }

    /**
     * Returns the last price for the pair in the resolved mode, or 0 when the mode's map is null
     * or the pair is unknown.
     */
    public double getLastPrice(String baseCurrency, String marketCurrency, String tradingMode) {
        if (tradingMode == null || tradingMode.isEmpty()) {
            tradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
        }

        String pair = buildSymbol(baseCurrency, marketCurrency, tradingMode);

        double lastPrice = 0;

        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresInfoMap != null) {
                ExchangeInfoItem infoItem = findExchangeInfo(pair, "FUTURES");
                // A futures price counts only when the item reports a last trade price. A value of
                // "0" or below leaves the result at 0, while "123.4" gives 123.4.
                if (infoItem != null && infoItem.hasLastTradePrice()) {
                    double tradePrice = Double.valueOf(infoItem.getLastTradePrice());
                    // values of zero or less are ignored and leave the price at zero
                    if (tradePrice > 0) {
                        lastPrice = tradePrice;
                    }
                }
            }
        } else {
            if (exchangeItems != null) {

                ExchangeInfoItem infoItem = findExchangeInfo(pair, "EXCHANGE");
                if (infoItem != null) {
                    // Spot and margin take the string last price directly, with no check that it
                    // is positive.
                    lastPrice = Double.valueOf(infoItem.getLastPrice());
                }
            }
        }
        return lastPrice;
    }
}
