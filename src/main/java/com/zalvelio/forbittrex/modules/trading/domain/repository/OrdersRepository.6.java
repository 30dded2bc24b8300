/*
 * Builds market lists and order results from the exchange's public spot and futures endpoints and
 * hands them to callers as RxJava 1 Observables. Each one emits a single Pair that holds either a
 * result or a GenericError, and then completes, or it fails through onError. The spot and futures
 * branches share their steps: pick an endpoint by account or filter, map each raw ticker or
 * contract into a MarketSummaryItem, keep only the items the filters let through, and emit the
 * list. getMarketSummaries also stores each list in a map keyed by the filter string so a later
 * call can skip the network. It also records price and volume in the shared LastTradeRegistry.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarketSummariesResponse;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import util.LastTradeRegistry;
import util.RequestContext;

/**
 * The mutable state in the members shown here is the per-filter list cache reached through
 * getOrdersById, plus the application context. Work runs on whatever thread subscribes, because no
 * scheduler is applied in these methods.
 */
public class OrdersRepository {

    private ArrayList openOrders;
    private Map tickerMap;
    private Map priceMap;
    private Timer refreshTimer;
    private TickerResponse lastTicker;
    private HashMap orderCache;
    private HashMap marketCache;
    private ArrayList marketList;
    private HashMap exchangeInfoMap;
    private WebSocket webSocket;
    private Subscription tickerSubscription;
    private Subscription balanceSubscription;
    private Subscription ordersSubscription;
    private HashMap futuresInfoMap;
    private Timer pingTimer;
    private String socketToken;
    private ArrayList listeners;
    private HashMap symbolCache;
    private ConcurrentHashMap orderBookCache;
    private ConcurrentHashMap tradesCache;
    private ConcurrentHashMap positionsCache;
    private ConcurrentHashMap balancesCache;
    private ConcurrentHashMap stopOrdersCache;
    private long timeZoneOffset;
    private Map leverageMap;
    private long lastPingTime;
    private FuturesBalanceResponse futuresBalance;
    /**
     * Starts as null. getOrdersForCredentials reads it directly, so that call depends on the
     * context having been set first.
     */
    private Context appContext = null;
    /**
     * The 'Z' is a quoted literal, so this pattern prints and expects the letter Z and carries no
     * real zone offset.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Month abbreviation plus two-digit day. It is reached through getShortDateFormat to build the
     * "(...)" expiry label of dated futures contracts.
     */
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * The locale is read once, when the field is initialized, so a later change to
     * RequestContext's locale does not affect this formatter.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    /**
     * Same pattern as isoDateFormat, again with a literal 'Z' rather than an offset.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private long lastRequestTime = 0;
    private ArrayList bufferedUpdates = new ArrayList<>();
    private boolean exchangeInfoLoaded = false;
    private boolean futuresInfoLoaded = false;
    private long lastBalanceTime = 0;
    private FavoriteItem selectedFavorite = null;
    private boolean socketConnected = false;
    private SharedPreferences.Editor prefsEditor = null;
    boolean isBusy = false;
    boolean isFuturesBusy = false;

    private KucoinApi kucoinApi;

    private KucoinApi publicApi;

    private KucoinApi futuresApi;

    /**
     * Returns a cold Observable: nothing is fetched until it is subscribed, and each subscription
     * repeats the whole flow. A filter of "FUTURES" (any case) reads active futures contracts. Any
     * other value, including null or "MARGIN", reads the spot all-tickers list. Only quote
     * currencies from the tracked-asset lists are kept. The resulting list is cached under the
     * filter and emitted once, followed by onCompleted. On a bad response or a null request
     * Observable, onError(null) is raised instead.
     */
    public Observable getMarketSummaries(String baseFilter, boolean useCache, boolean showEmptyAsks) {

        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>,GenericError>>() {

            @Override
            public void call(final Subscriber<? super Pair<ArrayList<MarketSummaryItem>,GenericError>> subscriber) {

                // This runs on every subscription, before the cache lookup, so it happens even
                // when the cached list ends up being returned.
                OrdersRepository.reloadOrders(OrdersRepository.this);
                // serve the cached list for this filter when allowed
                if (useCache) {
                    // When useCache is true and a list is already cached under baseFilter,
                    // that cached list is emitted and the stream completes with no network call.
                    // The cache is filled further down and in the spot branch, and it stores empty
                    // lists too, so an earlier empty result keeps being served.
                    if (baseFilter != null && OrdersRepository.getOrdersById(OrdersRepository.this).containsKey(baseFilter)) {
                        // The cast holds because only the two puts below write to this map, and
                        // both store an ArrayList of MarketSummaryItem.
                        subscriber.onNext(new Pair<ArrayList<MarketSummaryItem>,GenericError>((ArrayList<MarketSummaryItem>)OrdersRepository.getOrdersById(OrdersRepository.this).get(baseFilter), null));
                        subscriber.onCompleted();
                        return;
                    }
                }

                // The match ignores case. A null filter skips both this branch and the cache
                // lookup, and goes to the spot request.
                if (baseFilter != null && baseFilter.equalsIgnoreCase("FUTURES"))
                {
                    // A null Observable from the API is reported through onError(null) in the
                    // outer else, not as an exception.
                    Observable obs = OrdersRepository.this.getOrderApi().getFuturesExchangeInfo("https://api-futures.kucoin.com/api/v1/contracts/active");
                    if (obs != null) {
                        obs.subscribe(new Subscriber<KUCExchangeInfoFuturesResponse>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(KUCExchangeInfoFuturesResponse response) {
                                // Anything other than a successful response with data, including a
                                // null response, leads to onError(null). No GenericError is built
                                // in that case.
                                if (response != null && response.isSuccess() && response.getData() != null) {
                                    ArrayList<MarketSummaryItem> itemsList = new ArrayList<>();
                                    // The outer loop runs over the tracked quote currencies and
                                    // the inner loop over every contract. The emitted list is
                                    // therefore grouped by pattern, in the pattern list's order,
                                    // and a pattern listed twice adds its contracts twice.
                                    ArrayList<String> symbolPatterns = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getFuturesTrackedAssets(false);
                                    for (String symbolPattern : symbolPatterns) {
                                        for (KUCExchangeInfoFuturesResponse.InfoFuturesResponseObject item : response.getData()) {
                                            // Any exception while mapping a contract, such as a
                                            // non-numeric price string, is swallowed. That
                                            // contract is left out and the loop moves on, so one
                                            // bad entry never fails the stream.
                                            try {
                                                // A contract is kept only when its quote currency
                                                // equals the pattern, ignoring case. This is
                                                // stricter than the suffix match the spot branch
                                                // uses.
                                                if (!item.getQuoteCurrency().equalsIgnoreCase(symbolPattern)) continue;
                                                MarketSummaryItem marketItem = new MarketSummaryItem();
                                                String baseCurrencyPair = item.getQuoteCurrency();
                                                // XBT is renamed to BTC so futures names line up
                                                // with the spot ticker names.
                                                String currencyPair = item.getBaseCurrency().replace("XBT","BTC");
                                                String symbol = item.getSymbol();
                                                ExchangeInfoItem info = OrdersRepository.callGetExchangeInfoItem(OrdersRepository.this, symbol, "FUTURES");
                                                // "(Perp)" is kept when no exchange info is found or
                                                // when its expiry is 0. Only a non-zero expiry is
                                                // turned into a dated label.
                                                String expiryLabel="(Perp)";
                                                String tradingMarket = "";

                                                String marketName = "";

                                                if (info != null) {
                                                    long expireDate = info.getExpireDate();
                                                    // formatContractName's result replaces the renamed
                                                    // pair, which is why the XBT to BTC replacement is
                                                    // applied again further down.
                                                    currencyPair = formatContractName(baseCurrencyPair, currencyPair, expireDate);

                                                    tradingMarket = info.getTradingMarket();
                                                    marketName = info.getMarket();
                                                    // An expiry of 0 means there is no expiry date, so
                                                    // the perpetual label stays.
                                                    if (expireDate != 0) {
                                                        try {
                                                            // just use the already initialized DateFormat object;
                                                            // the expiry is already in milliseconds
                                                            Date expiryDateObj = new Date(expireDate);

                                                            // The expiry is treated as epoch milliseconds and
                                                            // formatted with the "MMM dd" pattern, then wrapped
                                                            // in parentheses to match the "(Perp)" form. A
                                                            // formatting failure keeps "(Perp)".
                                                            expiryLabel = "(" + OrdersRepository.getShortDateFormat(OrdersRepository.this).format(expiryDateObj) + ")";
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                                marketItem.setExchangeInfo(info);
                                                // A second pass is needed because formatContractName
                                                // may return a name that still contains XBT.
                                                if (currencyPair != null) {
                                                    currencyPair = currencyPair.replace("XBT","BTC");
                                                }
                                                if (baseCurrencyPair != null) {
                                                    baseCurrencyPair.replace("XBT","BTC");
                                                }
                                                marketItem.setBaseCurrency(currencyPair);
                                                // Null-checked because tradingMarket and marketName
                                                // come from the exchange info and can be null there.
                                                marketItem.setTradingMarket(tradingMarket != null ? tradingMarket.replace("XBT","BTC"):tradingMarket);
                                                marketItem.setMarketName(marketName != null ? marketName.replace("XBT","BTC"):marketName);
                                                marketItem.setExpiryLabel(expiryLabel);
                                                marketItem.setHigh(Double.valueOf(item.getHighPrice()));
                                                marketItem.setLow(Double.valueOf(item.getLowPrice()));
                                                marketItem.setVolume(Double.valueOf(item.getVolumeOf24h()));
                                                marketItem.setLast(Double.valueOf(item.getLastTradePrice()));
                                                marketItem.setVolumeValue(Double.valueOf(item.getTurnoverOf24h()));
                                                marketItem.setPrettySymbol("");
                                                marketItem.setQuoteCurrency(symbolPattern);
                                                marketItem.setSortOrder(0);
                                                marketItem.setSortDirection(0);

                                                // The change is the last price minus the reported
                                                // price change. For example, a last price of 30000
                                                // and a priceChg of 600 gives 29400.
                                                marketItem.setChange(Double.valueOf(item.getLastTradePrice()) - Double.valueOf(item.getPriceChg()));
                                                marketItem.setCoinName("");
                                                marketItem.setBaseSymbol(currencyPair);
                                                marketItem.setCoinIcon(currencyPair);
                                                marketItem.setQuoteCurrency(symbolPattern);
                                                marketItem.setSymbol(symbol);
                                                marketItem.setFundingRate(0.00);
                                                // The fraction is scaled to a percent, so a
                                                // priceChgPct of 0.025 becomes 2.5.
                                                marketItem.setChangePercent(item.getPriceChgPct() * 100);
                                                itemsList.add(marketItem);

                                                // Price and volume are recorded only for contracts
                                                // that reached the list. The filter is passed along,
                                                // so spot and futures entries are recorded under
                                                // different filter values.
                                                LastTradeRegistry.Companion registry = LastTradeRegistry.instance;
                                                registry.recordPrice(marketItem.getKey(), marketItem.getLastPrice(), baseFilter);
                                                registry.recordVolume(marketItem.getKey(), marketItem.getVolume(), baseFilter);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }

                                    // The list is cached even when it is empty. While useCache is
                                    // true, later calls with the same filter keep returning that
                                    // empty list without fetching.
                                    OrdersRepository.getOrdersById(OrdersRepository.this).put(baseFilter, itemsList);
                                    subscriber.onNext(new Pair<ArrayList<MarketSummaryItem>, GenericError>(itemsList, null));
                                    subscriber.onCompleted();
                                }
                                else
                                    subscriber.onError(null);
                                }
                        });
                    }
                    else
                        subscriber.onError(null);

                }
                else {
                    // This branch serves every filter other than FUTURES. The MARGIN filter
                    // differs only in the isMarginTradingAllowed check below.
                    Observable obs = OrdersRepository.this.getOrderApi().getMarketSummaries("https://api.kucoin.com/api/v1/market/allTickers");
                    if (obs != null) {
                        obs.subscribe(new Subscriber<KUCMarketSummariesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(KUCMarketSummariesResponse response) {
                                if (response != null && response.isSuccess() && response.getData() != null && response.getData().getTickers() != null) {
                                    ArrayList<MarketSummaryItem> itemsList = new ArrayList<>();
                                    // The spot tracked assets are quote-currency suffixes checked
                                    // against each ticker symbol. The list is grouped by pattern,
                                    // as in the futures branch.
                                    ArrayList<String> symbolPatterns = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getSpotTrackedAssets();
                                    for (String symbolPattern : symbolPatterns) {
                                        for (KUCMarketSummariesResponse.TickerResponseObject item : response.getData().getTickers()) {
                                            try {
                                                // This is a suffix test, not an exact match. For
                                                // "ETH-USDT", the pattern "USDT" matches, and so
                                                // would any shorter tail of it.
                                                if (!item.getSymbol().endsWith(symbolPattern))
                                                    continue;

                                                MarketSummaryItem marketItem = new MarketSummaryItem();
                                                String symbol = item.getSymbol();
                                                String baseCurrencyPair = "";
                                                String currencyPair = "";
                                                // "ETH-USDT" splits into base "ETH" and quote
                                                // "USDT". A symbol without exactly one dash leaves
                                                // both as "". The item is still built, with an empty
                                                // base currency.
                                                String[] baseCurrencyPairArray = symbol.split("-");
                                                if (baseCurrencyPairArray.length == 2) {
                                                    baseCurrencyPair = baseCurrencyPairArray[0];
                                                    currencyPair = baseCurrencyPairArray[1];
                                                }

                                                marketItem.setBaseCurrency(baseCurrencyPair);
                                                marketItem.setHigh(Double.valueOf(item.getHigh()));
                                                marketItem.setLow(Double.valueOf(item.getLow()));
                                                marketItem.setVolume(Double.valueOf(item.getVol()));
                                                marketItem.setLast(Double.valueOf(item.getLast()));
                                                marketItem.setVolumeValue(Double.valueOf(item.getVolValue()));
                                                marketItem.setPrettySymbol("");
                                                // For spot tickers, bid and ask come from the buy
                                                // and sell fields. Futures items never get them.
                                                marketItem.setBid(Double.valueOf(item.getBuy()));
                                                marketItem.setAsk(Double.valueOf(item.getSell()));
                                                marketItem.setQuoteCurrency(symbolPattern);
                                                marketItem.setSortOrder(0);
                                                marketItem.setSortDirection(0);

                                                // The change is last minus changePrice. A last price
                                                // of 105 with a changePrice of 5 gives 100.
                                                marketItem.setChange(Double.valueOf(item.getLast()) - Double.valueOf(item.getChangePrice()));
                                                marketItem.setCoinName("");
                                                marketItem.setBaseSymbol(baseCurrencyPair);
                                                marketItem.setCoinIcon(baseCurrencyPair);
                                                marketItem.setQuoteCurrency(symbolPattern);
                                                marketItem.setSymbol(symbol);

                                                marketItem.setFundingRate(0.00);
                                                // The change rate is a string fraction here, so
                                                // "0.05" becomes 5.0 percent.
                                                marketItem.setChangePercent(Double.valueOf(item.getChangeRate()) * 100);

                                                ExchangeInfoItem info = OrdersRepository.callGetExchangeInfoItem(OrdersRepository.this, item.getSymbol(), "EXCHANGE");
                                                marketItem.setExchangeInfo(info);
                                                // A ticker with no exchange info is dropped and not
                                                // recorded. Under MARGIN, a ticker with info but no
                                                // margin trading is left out of the list, yet it
                                                // still reaches the registry below.
                                                if (info != null) {
                                                    if (baseFilter != null && baseFilter.equalsIgnoreCase("MARGIN")) {
                                                        if (info.isMarginTradingAllowed()) {
                                                            itemsList.add(marketItem);
                                                        }
                                                    } else
                                                        itemsList.add(marketItem);

                                                    LastTradeRegistry.Companion registry = LastTradeRegistry.instance;
                                                    registry.recordPrice(marketItem.getKey(), marketItem.getLastPrice(), baseFilter);
                                                    registry.recordVolume(marketItem.getKey(), marketItem.getVolume(), baseFilter);
                                                }
                                            } catch (Exception e1) {
                                            }
                                        }
                                    }

                                    // This cache write works like the futures one, keyed by the
                                    // filter string. A null filter is stored under a null key, but
                                    // the cache lookup above never reads it, because it requires a
                                    // non-null filter.
                                    OrdersRepository.getOrdersById(OrdersRepository.this).put(baseFilter, itemsList);
                                    subscriber.onNext(new Pair<>(itemsList, null));
                                    subscriber.onCompleted();
                                }
                                else
                                    subscriber.onError(null);
                            }
                        });
                    }
                    else
                        subscriber.onError(null);
                }
            }
        });
    }


    /**
     * The provider's isFuturesAccount flag chooses between the futures and spot account ids. The
     * chosen id and the flag are then forwarded unchanged, with isBuy and the credentials, to
     * fetchPositions, which builds the Observable that is returned.
     */
    public Observable getOrdersForCredentials(boolean isBuy,  APICredentials credentialsObject) {
        boolean isFutures = ApiKeyProvider.getInstance(appContext).isFuturesAccount();
        ApiKeyProvider provider = ApiKeyProvider.getInstance(appContext);
        int accountId = isFutures ? provider.getFuturesAccountId() : provider.getSpotAccountId();
        return fetchPositions(accountId, isFutures, isBuy, credentialsObject);
    }

    /**
     * Turns one order's detail into a single OrderHistoryResponse. The detail request is
     * subscribed only after a one-second delay. A cancelled order, or a detail pair with no
     * result, emits a pair whose first element is null, while the detail's GenericError is passed
     * through as the second element.
     */
    public Observable getOrderHistory(String symbol, String market, String orderId, boolean closedOrder, String marketType) {

        return Observable.create(new Observable.OnSubscribe<Pair<OrderHistoryResponse,GenericError>>() {

            @Override
            public void call(final Subscriber<? super Pair<OrderHistoryResponse,GenericError>> subscriber) {
                Observable obs = getOrderDetail(symbol, market, orderId, closedOrder, marketType);
                if (obs != null) {
                    // delaySubscription postpones the subscription to getOrderDetail's Observable
                    // by one second. The request itself is not made before that delay ends.
                    obs.delaySubscription(1, TimeUnit.SECONDS).subscribe(new Subscriber<Pair<OrderDetailResponse,GenericError>>() {
                        @Override
                        public void onCompleted() { }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(Pair<OrderDetailResponse, GenericError> detailResponseGenericErrorPair) {
                            // A null pair from the detail stream fails with onError(null). A
                            // non-null pair always produces exactly one onNext, even when it
                            // carries only an error.
                            if (detailResponseGenericErrorPair != null) {
                                OrderHistoryResponse accountOrder = null;

                                if (detailResponseGenericErrorPair.first != null) {
                                    OrderDetailResponse orderDetailResponse = detailResponseGenericErrorPair.first;
                                    // Cancelled orders are not mapped. The emitted pair then holds
                                    // null next to whatever error the detail carried.
                                    if (!orderDetailResponse.isCancelled()) {
                                        accountOrder = new OrderHistoryResponse();
                                        // The currency pair is filled from the symbol.
                                        accountOrder.setCurrencyPair(symbol);
                                        accountOrder.setOrderId(orderDetailResponse.getOrderId());
                                        accountOrder.setAverageOrderPrice(orderDetailResponse.getPrice());
                                        // Proceeds are quantity times price, so 2 units at 50
                                        // gives 100.
                                        accountOrder.setProceeds(orderDetailResponse.getQuantity() * orderDetailResponse.getPrice());
                                        accountOrder.setTimeInsert(orderDetailResponse.getCreatedAt());
                                    }
                                }

                                subscriber.onNext(new Pair<OrderHistoryResponse,GenericError>(accountOrder, detailResponseGenericErrorPair.second));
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
     * Passes an empty second argument to getMarkets.
     */
    public ArrayList getMarketSummaryList(String filter) {
        return this.getMarkets(filter, "");
    }

    /**
     * The subscribe callback does nothing, so a subscriber gets no item and no terminal event. The
     * two arguments are not read.
     */
    public Observable getEmptyObservable(String currencyPair, String currencyName) {
        return Observable.create(new Observable.OnSubscribe<Object>() {

            @Override
            public void call(final Subscriber<? super Object> subscriber) {
             }
        });
    }

    /**
     * Lists the markets whose quote side matches baseCurrency for one account type. accountID wins
     * when it is non-empty; otherwise the provider's default account type is used. Unlike
     * getMarketSummaries, this method does not cache, does not apply the tracked-asset lists, and
     * does not write to LastTradeRegistry. It drops any item whose last price is not positive.
     */
    public Observable getMarketSummariesByCurrency(String baseCurrency, String accountID) {
        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<MarketSummaryItem>, GenericError>> subscriber) {
                String localAccountID = (accountID != null && !accountID.isEmpty()) ? accountID: ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getDefaultAccountTypeEnum();
                // Only "FUTURES" (any case) takes the contracts request. Every other account type,
                // including a null default, reads spot tickers.
                if (localAccountID !=null && localAccountID.equalsIgnoreCase("FUTURES")) {
                    String baseCurrencyQuery = baseCurrency;
                    if (baseCurrencyQuery != null) {
                        // The margin-group labels are turned into quote currencies: "USDT-M"
                        // becomes "USDT" and "COIN-M" becomes "USD". Because the match below
                        // checks the ending, "USD" does not select "USDT" pairs.
                        if (baseCurrencyQuery.equalsIgnoreCase("USDT-M"))
                            baseCurrencyQuery = "USDT";
                        else if (baseCurrencyQuery.equalsIgnoreCase("COIN-M"))
                            baseCurrencyQuery = "USD";
                    }

                    Observable obs = getOrderApi().getFuturesMarketInfo("https://api-futures.kucoin.com/api/v1/contracts/active");
                    if (obs != null) {
                        // These copies exist because the anonymous Subscriber can only capture
                        // effectively final locals, and baseCurrencyQuery is reassigned above.
                        String finalBaseCurrency = baseCurrencyQuery;
                        String finalAccountID = localAccountID;
                        obs.subscribe(new Subscriber<KUCExchangeInfoFuturesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(KUCExchangeInfoFuturesResponse response) {
                                if (response != null && response.isSuccess() && response.getData() != null) {
                                    ArrayList<MarketSummaryItem> itemsList = new ArrayList<>();
                                    for (KUCExchangeInfoFuturesResponse.InfoFuturesResponseObject item : response.getData()) {
                                        MarketSummaryItem marketItem = new MarketSummaryItem();
                                        String symbol = item.getSymbol();
                                        String baseCurrencyPair =  item.getQuoteCurrency();
                                        String currencyPair = item.getBaseCurrency();

                                        long expireDate = 0;
                                        // A missing or empty expiry string leaves 0, which
                                        // formatContractName receives as the value for a contract
                                        // with no expiry.
                                        if (item.getExpireDate() != null && !item.getExpireDate().isEmpty()) {
                                            expireDate = Long.valueOf(item.getExpireDate());
                                        }

                                        currencyPair = formatContractName(baseCurrencyPair, currencyPair, expireDate);
                                        // When the symbol has exactly two dash-separated parts,
                                        // those parts override the formatted name. For "AAA-BBB",
                                        // the pair becomes "AAA" and the quote becomes "BBB".
                                        // Otherwise the formatted name and the contract's quote
                                        // currency stay.
                                        String[] baseCurrencyPairArray = symbol.split("-");
                                        if (baseCurrencyPairArray.length == 2) {
                                            currencyPair = baseCurrencyPairArray[0];
                                            baseCurrencyPair = baseCurrencyPairArray[1];
                                        }

                                        currencyPair = currencyPair != null ? currencyPair.replace("XBT","BTC"):currencyPair;
                                        baseCurrencyPair = baseCurrencyPair != null ? baseCurrencyPair.replace("XBT","BTC"):baseCurrencyPair;

                                        try {
                                            // If finalBaseCurrency is null, endsWith throws. The
                                            // empty catch then skips that contract, so every
                                            // contract is skipped and an empty list is emitted.
                                            if (baseCurrencyPair.endsWith(finalBaseCurrency)) {
                                                marketItem.setBaseCurrency(currencyPair);

                                                marketItem.setHigh(Double.valueOf(item.getHighPrice()));
                                                marketItem.setLow(Double.valueOf(item.getLowPrice()));
                                                marketItem.setLast(Double.valueOf(item.getLastTradePrice()));
                                                marketItem.setVolumeValue(Double.valueOf(item.getVolumeOf24h()));
                                                marketItem.setPrettySymbol("");
                                                marketItem.setSortOrder(0);
                                                marketItem.setSortDirection(0);

                                                marketItem.setChange(Double.valueOf(item.getLastTradePrice()) - Double.valueOf(item.getPriceChg()));
                                                marketItem.setCoinName("");
                                                marketItem.setBaseSymbol(currencyPair);
                                                marketItem.setQuoteCurrency(finalBaseCurrency);
                                                marketItem.setSymbol(symbol);

                                                // Exchange info is looked up with the resolved
                                                // account id rather than a fixed market kind. A null
                                                // result is still attached, and the item is not
                                                // dropped for it.
                                                ExchangeInfoItem infoItem = getExchangeItem(symbol, finalAccountID);
                                                marketItem.setExchangeInfo(infoItem);
                                                marketItem.setCoinIcon(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCoinIcon(currencyPair));

                                                marketItem.setFundingRate(0.00);
                                                marketItem.setChangePercent(item.getPriceChgPct() * 100);


                                                // Only contracts with a positive last price are
                                                // kept. Contracts with a last price of 0 are
                                                // filtered out here.
                                                if (marketItem.getLastPrice() > 0) {
                                                    itemsList.add(marketItem);
                                                }

                                            }
                                        } catch (Exception ex) { }
                                    }
                                    subscriber.onNext(new Pair<>(itemsList, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                }
                            }
                        });
                    }
                    else
                        subscriber.onError(null);
                }
                else {
                    // Both the spot fallback and any non-futures account id use the all-tickers
                    // request.
                    Observable obs = getOrderApi().getMarketSummaries("https://api.kucoin.com/api/v1/market/allTickers");
                    if (obs != null) {
                        String finalAccountID = localAccountID;
                        obs.subscribe(new Subscriber<KUCMarketSummariesResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(KUCMarketSummariesResponse response) {
                                if (response != null && response.isSuccess() && response.getData() != null && response.getData().getTickers() != null) {
                                    ArrayList<MarketSummaryItem> itemsList = new ArrayList<>();
                                    for (KUCMarketSummariesResponse.TickerResponseObject item : response.getData().getTickers()) {
                                        MarketSummaryItem marketItem = new MarketSummaryItem();
                                        String symbol = item.getSymbol();
                                            String baseCurrencyPair = "";
                                            String currencyPair = "";
                                        String[] baseCurrencyPairArray = symbol.split("-");
                                        if (baseCurrencyPairArray.length == 2) {
                                            baseCurrencyPair = baseCurrencyPairArray[0];
                                            currencyPair = baseCurrencyPairArray[1];
                                        }


                                        try {
                                            // The check uses the caller's baseCurrency as given,
                                            // because the USDT-M and COIN-M mapping applies only
                                            // to futures. A null baseCurrency throws here and the
                                            // ticker is skipped by the catch.
                                            if (currencyPair.endsWith(baseCurrency)) {
                                                ExchangeInfoItem infoItem = getExchangeItem(symbol, finalAccountID);
                                                // Tickers with no exchange info for this account are
                                                // skipped entirely, so their fields are never
                                                // parsed.
                                                if (infoItem != null) {
                                                    marketItem.setBaseCurrency(baseCurrencyPair);
                                                    marketItem.setHigh(Double.valueOf(item.getHigh()));
                                                    marketItem.setLow(Double.valueOf(item.getLow()));
                                                    marketItem.setVolume(Double.valueOf(item.getVol()));
                                                    marketItem.setLast(Double.valueOf(item.getLast()));
                                                    marketItem.setVolumeValue(Double.valueOf(item.getVolValue()));
                                                    marketItem.setPrettySymbol("");
                                                    marketItem.setBid(Double.valueOf(item.getBuy()));
                                                    marketItem.setAsk(Double.valueOf(item.getSell()));
                                                    marketItem.setSortOrder(0);
                                                    marketItem.setSortDirection(0);

                                                    marketItem.setChange(Double.valueOf(item.getLast()) - Double.valueOf(item.getChangePrice()));
                                                    marketItem.setCoinName("");
                                                    marketItem.setBaseSymbol(baseCurrencyPair);
                                                    marketItem.setQuoteCurrency(baseCurrency);
                                                    marketItem.setSymbol(symbol);
                                                    marketItem.setExchangeInfo(infoItem);

                                                    marketItem.setCoinIcon(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getCoinIcon(baseCurrencyPair));

                                                    marketItem.setFundingRate(0.00);
                                                    // The percentage is worked out from the item's own
                                                    // open and last prices, not from the ticker's change
                                                    // rate. For example, last 110 and open 100 give
                                                    // (110/100 − 1) × 100 = 10.
                                                    double perc = 0;
                                                    // The open price must be above zero, which avoids a
                                                    // division by zero. When it is not, perc stays 0.
                                                    if (marketItem.getOpenPrice() > 0)
                                                        perc = ((marketItem.getLastPrice() / marketItem.getOpenPrice()) - 1) * 100;
                                                    // If the division yields NaN, setChangePercent is
                                                    // not called and the item keeps whatever change
                                                    // percent it already has.
                                                    if (!Double.isNaN(perc)) {
                                                        marketItem.setChangePercent(perc);
                                                    }

                                                    // Only tickers with a positive last price are kept,
                                                    // as in the futures branch.
                                                    if (marketItem.getLastPrice() > 0) {
                                                        itemsList.add(marketItem);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) { }
                                    }
                                    subscriber.onNext(new Pair<>(itemsList, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                }
                            }
                        });
                    }
                    else
                        subscriber.onError(null);
                }
            }
        });
    }
}
