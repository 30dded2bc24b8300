/*
 * Fetches order data from the KuCoin spot and futures REST APIs and turns KuCoin responses into
 * the app's generic order models. It also answers lookups against cached market summaries and
 * exchange info, and imports API credentials from JSON. Most public methods return an rx
 * Observable that does its work only when subscribed and emits a Pair of result and GenericError.
 * Credentials come either from an APICredentials argument or from the ApiKeyProvider singleton
 * reached through the context field. The order book listener list decides when order book updates
 * start and stop.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderDetailResponse;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.ApiKeyProvider;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import util.Logger;
import util.RequestContext;

/**
 * Holds per-repository state that the methods below read: listener lists, market and exchange-info
 * tables keyed by symbol, timers, subscriptions and the shared date and number formats.
 */
public class OrdersRepository {
    private ArrayList orderBookListeners;
    private ArrayList tickerListeners;
    private Map marketsMap;
    private Map futuresMarketsMap;
    private Timer tickerTimer;
    private TickerResponse lastTicker;
    private Timer balanceTimer;
    private HashMap futuresMarketSummaries;
    private ArrayList balanceListeners;
    private WebSocket webSocket;
    private Subscription tickerSubscription;
    private Subscription balanceSubscription;
    private ArrayList markets;
    private HashMap marketSummaries;
    private boolean apiKeysAreValid;
    /**
     * Concurrent maps, so they can be read while update callbacks on other threads replace
     * entries.
     */
    private ConcurrentHashMap orderBooks;
    /**
     * Spot symbol table; hasExchangeInfo answers both EXCHANGE and MARGIN lookups from it, and
     * getAmountDecimals uses it for every non-futures type.
     */
    private ConcurrentHashMap exchangeInfo;
    /**
     * Futures counterpart of exchangeInfo, consulted only when the market type is FUTURES.
     */
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap futuresOrderBooks;
    private ConcurrentHashMap tickers;
    private long timeOffset;
    private Map precisions;
    /**
     * Starts null; every ApiKeyProvider.getInstance call here passes this value, so it has to be
     * assigned before those lookups run.
     */
    private Context context = null;
    /**
     * The trailing Z is a quoted literal, so this pattern prints a Z suffix but does not convert
     * the time to UTC by itself.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * Number formatting follows the locale held by RequestContext.instance rather than the device
     * default.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    /**
     * orderDateFormat renders the open and close dates of order details in getOrderDetailWithKeys.
     */
    private SimpleDateFormat orderDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String userId = null;
    private ArrayList pendingListeners = new ArrayList<>();
    private long lastRequestTime = 0L;
    private KucoinApi spotApi;
    private KucoinApi futuresApi;
    private KucoinApi publicApi;

    /**
     * Callback for order book pushes; it receives the latest book together with an error value in
     * one call.
     */
    public interface OrderBookListener {
        void onOrderBook(OrderBookResponse orderBook, GenericError error);
    }

    /**
     * Answers from cached market summaries only, with no network request, and completes right
     * after one emission.
     */
    public Observable getTicker(final String base, final String quote, final String marketType) {
        return Observable.create(new Observable.OnSubscribe<Pair<TickerResponse, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<TickerResponse, GenericError>> subscriber) {
                MarketSummaryItem item = null;
                // Both currencies must be non-null before any key can be built; otherwise item
                // stays null.
                if (OrdersRepository.getMarketSummaries(OrdersRepository.this) != null && base != null && quote != null) {
                    // Two keys are tried in turn: the market key built by getMarketKey, then the
                    // plain upper-cased concatenation, e.g. base "btc" and quote "usdt" give
                    // "BTCUSDT".
                    String marketKey = OrdersRepository.this.getMarketKey(base, quote, marketType);
                    String symbol = base.toUpperCase() + quote.toUpperCase();
                    if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(marketKey)) {
                        item = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(marketKey);
                    } else if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(symbol)) {
                        item = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(symbol);
                    }
                }
                // When no summary matches, a null ticker is emitted with a null error, so callers
                // must handle (null, null) as "not found".
                TickerResponse response = null;
                if (item != null) {
                    response = new TickerResponse();
                    response.setLastPrice(item.getLastPrice());
                    response.setBidPrice(item.getBidPrice());
                    response.setAskPrice(item.getAskPrice());
                    // Summaries carry no change value here, so change is fixed at 0.0.
                    response.setChange(0.0);
                }
                subscriber.onNext(new Pair<>(response, null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Convenience wrapper that passes openOnly true, empty side and status filters and no time
     * range.
     */
    public Observable getOrders(String base, String quote, boolean history, APICredentials credentials, String marketType) {
        return getFilteredOrders(base, quote, history, true, "", "", null, null, credentials, marketType);
    }

    /**
     * Removing the last listener stops order book updates; nothing happens if the list was never
     * created.
     */
    public void removeOrderBookListener(OrderBookListener listener) {
        if (orderBookListeners != null) {
            orderBookListeners.remove(listener);
            if (orderBookListeners.size() == 0) {
                stopOrderBookUpdates();
            }
        }
    }

    /**
     * Reads the cached validity flag from ApiKeyProvider first and falls back to a local check
     * only when that flag is false.
     */
    public void checkIfShouldCheckCredentialsLocally() {
        apiKeysAreValid = ApiKeyProvider.getInstance(context).areApiKeysValid();
        Logger.debug("PERFORM-TIME", "checkIfShouldCheckCredentialsLocally - API Valid: " + apiKeysAreValid);
        if (!apiKeysAreValid) {
            Logger.debug("PERFORM-TIME", "mApiKeysAreValid not valid check locally");
            String apiKey = ApiKeyProvider.getInstance(context).getApiKey();
            String secretKey = ApiKeyProvider.getInstance(context).getSecretKey();
            // The local check runs only when both the stored API key and secret are non-null and
            // non-empty; if either is missing, apiKeysAreValid stays false without further work.
            if (apiKey != null && !apiKey.isEmpty() && secretKey != null && !secretKey.isEmpty()) {
                checkCredentialsLocally();
            }
        }
    }

    /**
     * The list is cleared before adding, so it holds at most one listener, and its size is then 1
     * on every call, so each call restarts updates for the given market.
     */
    public void setOrderBookListener(String base, String quote, String marketType, OrderBookListener listener) {
        if (orderBookListeners != null) {
            orderBookListeners.clear();
            orderBookListeners.add(listener);
            if (orderBookListeners.size() == 1) {
                startOrderBookUpdates(base, quote, marketType);
            }
        }
    }

    /**
     * Explicit credentials take precedence; with null credentials the key, secret and passphrase
     * stored in ApiKeyProvider are used. Both paths request non-history open orders with an empty
     * client order id.
     */
    public Observable getOpenOrders(ExchangeInfoItem item, APICredentials credentials, String marketType) {
        if (credentials != null) {
            String apiKey = credentials.getApiKey();
            String secretKey = credentials.getSecretKey();
            String passphrase = credentials.getPassphrase();
            return fetchOpenOrders(item.getBaseCurrency(), item.getQuoteCurrency(), marketType, apiKey, secretKey, false, passphrase, "");
        }
        String apiKey = ApiKeyProvider.getInstance(context).getApiKey();
        String secretKey = ApiKeyProvider.getInstance(context).getSecretKey();
        String passphrase = ApiKeyProvider.getInstance(context).getPassphrase();
        return fetchOpenOrders(item.getBaseCurrency(), item.getQuoteCurrency(), marketType, apiKey, secretKey, false, passphrase, "");
    }

    /**
     * The work is delegated to FilteredOrdersOnSubscribe, which receives only credentials, side,
     * status, startTime, base and quote from this parameter list.
     */
    public Observable getFilteredOrders(String base, String quote, boolean history, boolean openOnly, String side, String status,
            String startTime, String endTime, APICredentials credentials, String marketType) {
        return Observable.create(new FilteredOrdersOnSubscribe(this, credentials, side, status, startTime, base, quote));
    }

    /**
     * EXCHANGE and MARGIN share the spot table and FUTURES uses the futures table; a null argument
     * or any other type yields false.
     */
    public boolean hasExchangeInfo(String symbol, String marketType) {
        if (symbol != null && marketType != null) {
            if (marketType.equalsIgnoreCase("EXCHANGE")) {
                return exchangeInfo.containsKey(symbol);
            }
            if (marketType.equalsIgnoreCase("MARGIN")) {
                return exchangeInfo.containsKey(symbol);
            }
            if (marketType.equalsIgnoreCase("FUTURES")) {
                return futuresExchangeInfo.containsKey(symbol);
            }
        }
        return false;
    }

    /**
     * A null or empty market type is replaced by the one stored in ApiKeyProvider before the
     * symbol is built, so the stored type also decides which table is searched.
     */
    public int getAmountDecimals(String base, String quote, double amount, String marketType) {
        if (marketType == null || marketType.isEmpty()) {
            marketType = ApiKeyProvider.getInstance(context).getMarketType();
        }
        String symbol = getExchangeSymbol(base, quote, marketType);
        // Stays 0 when the relevant table is null or has no item for the symbol.
        int decimals = 0;
        // Only FUTURES selects the futures table; every other value, including MARGIN or a
        // still-null type, searches the spot table under EXCHANGE.
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUTURES");
                if (item != null) {
                    decimals = item.getDecimals();
                }
            }
        } else if (exchangeInfo != null) {
            ExchangeInfoItem item = findExchangeInfo(symbol, "EXCHANGE");
            if (item != null) {
                decimals = item.getDecimals();
            }
        }
        return decimals;
    }

    /**
     * Lazily builds the open-order request; OpenOrdersOnSubscribe receives base, quote, history,
     * market type and the three credential strings.
     */
    public Observable fetchOpenOrders(String base, String quote, String marketType, String apiKey, String secretKey, boolean history,
            String passphrase, String clientOrderId) {
        return Observable.create(new OpenOrdersOnSubscribe(this, base, quote, history, marketType, apiKey, secretKey, passphrase));
    }

    /**
     * Same as getOrderDetailWithKeys, but always signs with the credentials stored in
     * ApiKeyProvider and passes no client order id.
     */
    public Observable getOrderDetail(String currency, String market, String orderId, boolean closedOrder, String marketType) {
        return getOrderDetailWithKeys(currency, market, orderId, closedOrder, marketType, ApiKeyProvider.getInstance(context).getApiKey(),
                ApiKeyProvider.getInstance(context).getSecretKey(), ApiKeyProvider.getInstance(context).getPassphrase(), null);
    }

    public void disconnect() {
        closeConnections();
    }

    /**
     * Parses a JSON credential payload, restores QR-encoded keys, then logs in through
     * loginWithKeys; this method itself does not write the keys to ApiKeyProvider.
     */
    public Observable importCredentials(String json) {
        boolean valid = false;
        String apiKey = "";
        String secretKey = "";
        try {
            JSONObject object = new JSONObject(json);
            boolean fromQr = false;
            // The presence checks scan the raw JSON text, so a word that appears only inside a
            // value also passes; getString then throws JSONException for a missing key, which the
            // catch turns into valid staying false.
            if (json.contains("comment")) {
                String comment = object.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    fromQr = true;
                }
            }
            if (json.contains("apiKey") && json.contains("secretKey")) {
                apiKey = object.getString("apiKey");
                secretKey = object.getString("secretKey");
                // Undoes the QR form by moving the last 6 characters to the front and then
                // reversing, e.g. "ABCDEFGHIJ" becomes "EFGHIJABCD" and then "DCBAJIHGFE". Keys
                // must be at least 6 characters long, otherwise substring throws an exception that
                // the JSONException catch does not handle.
                if (fromQr) {
                    // QR codes carry the keys rotated and reversed
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer keyBuffer = new StringBuffer(apiKey);
                    keyBuffer.reverse();
                    apiKey = keyBuffer.toString();
                    // The secret uses the same steps with an 8-character rotation, so it must be
                    // at least 8 characters long.
                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer secretBuffer = new StringBuffer(secretKey);
                    secretBuffer.reverse();
                    secretKey = secretBuffer.toString();
                }
                valid = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A malformed or incomplete payload yields an Observable that emits FALSE with an empty
        // GenericError.
        if (!valid) {
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {
                @Override
                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                    subscriber.onNext(new Pair<>(Boolean.FALSE, new GenericError()));
                }
            });
        }
        return loginWithKeys(apiKey, secretKey);
    }

    public int getPriceDecimals(String base, String quote, double amount) {
        return 0;
    }

    /**
     * Lists open orders across all symbols; AllOpenOrdersOnSubscribe receives only the market type
     * and the three credential strings.
     */
    public Observable fetchAllOpenOrders(String base, String quote, String marketType, String apiKey, String secretKey, boolean history,
            String passphrase, String clientOrderId) {
        return Observable.create(new AllOpenOrdersOnSubscribe(this, marketType, secretKey, apiKey, passphrase));
    }

    /**
     * Fetches one order and maps it into OrderDetailResponse. The request is signed as HMAC-SHA256
     * in Base64 over timestamp + "GET" + path, where the path excludes the host, e.g.
     * "<timestamp>GET/api/v1/orders/123".
     */
    public Observable getOrderDetailWithKeys(final String currency, final String market, final String orderId, boolean closedOrder,
            final String marketType, final String apiKey, final String secretKey, final String passphrase, String clientOrderId) {
        return Observable.create(new Observable.OnSubscribe<Pair<OrderDetailResponse, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<OrderDetailResponse, GenericError>> subscriber) {
                // An empty or null market skips the request entirely and emits (null, null) below.
                if (market != null && !market.isEmpty()) {
                    String type;
                    // An explicit market type wins; otherwise the type stored in ApiKeyProvider is
                    // used.
                    if (marketType != null && !marketType.isEmpty()) {
                        type = marketType;
                    } else {
                        type = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getMarketType();
                    }
                    // EXCHANGE and MARGIN take the spot branch further down and FUTURES takes this
                    // one; other type values reach the return without emitting.
                    if (!type.equalsIgnoreCase("EXCHANGE") && !type.equalsIgnoreCase("MARGIN")) {
                        if (type.equalsIgnoreCase("FUTURES")) {
                            // The timestamp is local milliseconds shifted by the server offset,
                            // written as a decimal string, and the same string is both signed and
                            // sent.
                            String timestamp = Long.valueOf(System.currentTimeMillis()
                                    + OrdersRepository.getServerTimeOffset(OrdersRepository.this)).toString();
                            String id = orderId;
                            // replace removes every "STOP" in the id, not just the prefix, e.g.
                            // "STOP123" becomes "123"; futures still query the regular orders path
                            // afterwards.
                            if (id.startsWith("STOP")) {
                                id = id.replace("STOP", "");
                            }
                            String path = "/api/v1/orders/" + id;
                            String url = "https://api-futures.kucoin.com/api/v1/orders/" + id;
                            String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET" + path, secretKey);
                            Observable observable = OrdersRepository.this.getApiService(true)
                                    .getFuturesOrderDetail(apiKey, signature, timestamp, passphrase, url);
                            // If the API service yields no observable, the subscriber is failed
                            // with a null throwable.
                            if (observable != null) {
                                observable.subscribe(new Subscriber<KUCFuturesOrderDetailResponse>() {
                                    @Override
                                    public void onNext(KUCFuturesOrderDetailResponse response) {
                                        OrderDetailResponse detail = null;
                                        GenericError error;
                                        if (response != null && response.getData() != null) {
                                            KUCFuturesOrderDetailResponse.DataResponseObject data = response.getData();
                                            String status = data.getStatus();
                                            detail = new OrderDetailResponse();
                                            detail.setOrderId(data.getId());
                                            detail.setSide(data.getSide());
                                            detail.setCurrency(currency);
                                            detail.setMarket(market);
                                            detail.setType(data.getType());
                                            // Sizes and prices are parsed with Double.valueOf, so
                                            // these fields must be numeric strings. Remaining
                                            // amount is size minus dealt size, e.g. size 10 with 4
                                            // dealt leaves 6.
                                            double size = Double.valueOf(data.getSize());
                                            double remaining = size - Double.valueOf(data.getDealSize());
                                            detail.setAmount(size);
                                            detail.setAmountRemaining(remaining);
                                            double price = Double.valueOf(data.getPrice());
                                            double limitPrice = Double.valueOf(data.getPrice());
                                            double orderSize = Double.valueOf(data.getSize());
                                            double dealValue = Double.valueOf(data.getDealValue());
                                            double dealSize = Double.valueOf(data.getDealSize());
                                            // fully filled orders report the average fill price
                                            detail.setPrice(dealSize == orderSize && dealValue > 0.0
                                                    && dealSize > 0.0 ? dealValue / dealSize : price);
                                            detail.setLimitPrice(limitPrice);
                                            try {
                                                // creation time is given in nanoseconds
                                                long millis = Long.valueOf(data.getCreatedAt()) / 1000000L;
                                                Date date = new Date(millis);
                                                detail.setOpenDate(OrdersRepository.getOrderDateFormat(OrdersRepository.this).format(date));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // A close date is set only for status "done", and
                                                // endAt is used as milliseconds without scaling.
                                                if (status != null && status.equalsIgnoreCase("done")) {
                                                    long endMillis = Long.valueOf(data.getEndAt());
                                                    Date date = new Date(endMillis);
                                                    detail.setCloseDate(OrdersRepository.getOrderDateFormat(OrdersRepository.this).format(date));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Only status "open" marks the order open,
                                            // case-insensitively; every other status marks it
                                            // closed.
                                            if (status != null && status.equalsIgnoreCase("open")) {
                                                detail.setOpen(true);
                                            } else {
                                                detail.setOpen(false);
                                            }
                                            if (data.isCancelExist()) {
                                                detail.setCancelled(true);
                                            } else {
                                                detail.setCancelled(false);
                                            }
                                            error = null;
                                        } else {
                                            error = new GenericError();
                                            error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                                    .getString(R.string.get_detail_order_error));
                                        }
                                        subscriber.onNext(new Pair<>(detail, error));
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Transport failures are passed straight through to the
                                        // outer subscriber.
                                        subscriber.onError(e);
                                    }

                                    @Override
                                    public void onCompleted() {}
                                });
                            } else {
                                subscriber.onError(null);
                            }
                        }
                    } else {
                        // Spot and margin share this branch; a leading "STOP" selects the
                        // stop-order endpoint instead of the orders endpoint.
                        String timestamp = Long.valueOf(System.currentTimeMillis()
                                + OrdersRepository.getServerTimeOffset(OrdersRepository.this)).toString();
                        String id = orderId;
                        boolean stopOrder;
                        // As in the futures branch, replace strips every "STOP" occurrence from
                        // the id.
                        if (id.startsWith("STOP")) {
                            id = id.replace("STOP", "");
                            stopOrder = true;
                        } else {
                            stopOrder = false;
                        }
                        String path;
                        String url;
                        if (stopOrder) {
                            path = "/api/v1/stop-order/" + id;
                            url = "https://api.kucoin.com/api/v1/stop-order/" + id;
                        } else {
                            path = "/api/v1/orders/" + id;
                            url = "https://api.kucoin.com/api/v1/orders/" + id;
                        }
                        // The signed path must match the URL path exactly, including the
                        // stop-order segment chosen above.
                        String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET" + path, secretKey);
                        Observable observable = OrdersRepository.this.getApiService(true)
                                .getOrderDetail(apiKey, signature, timestamp, passphrase, url);
                        if (observable != null) {
                            observable.subscribe(new Subscriber<KUCOrderDetailResponse>() {
                                @Override
                                public void onNext(KUCOrderDetailResponse response) {
                                    OrderDetailResponse detail = null;
                                    GenericError error;
                                    if (response != null && response.getData() != null) {
                                        KUCOrderDetailResponse.OrderDetailResponseObject data = response.getData();
                                        detail = new OrderDetailResponse();
                                        detail.setOrderId(data.getId());
                                        detail.setSide(data.getSide());
                                        detail.setCurrency(currency);
                                        detail.setMarket(market);
                                        detail.setType(data.getType());
                                        double size = Double.valueOf(data.getSize());
                                        detail.setAmount(size);
                                        // For spot orders the remaining amount is the size less
                                        // the filled part; an empty dealSize counts as 0.0.
                                        detail.setAmountRemaining(size - (data.getDealSize() != null && !data.getDealSize().isEmpty() ? Double.valueOf(data.getDealSize()) : 0.0));
                                        double price;
                                        double limitPrice;
                                        // An empty or missing price becomes 0.0 for both the
                                        // reported price and the limit price.
                                        if (data.getPrice() != null && !data.getPrice().isEmpty()) {
                                            price = Double.valueOf(data.getPrice());
                                            limitPrice = Double.valueOf(data.getPrice());
                                        } else {
                                            price = 0.0;
                                            limitPrice = 0.0;
                                        }
                                        // Unlike dealSize and dealFunds, the order size has no
                                        // empty-string fallback and must parse.
                                        double orderSize = Double.valueOf(data.getSize());
                                        double dealFunds;
                                        if (data.getDealFunds() != null && !data.getDealFunds().isEmpty()) {
                                            dealFunds = Double.valueOf(data.getDealFunds());
                                        } else {
                                            dealFunds = 0.0;
                                        }
                                        double dealSize;
                                        if (data.getDealSize() != null && !data.getDealSize().isEmpty()) {
                                            dealSize = Double.valueOf(data.getDealSize());
                                        } else {
                                            dealSize = 0.0;
                                        }
                                        // fully filled orders report the average fill price
                                        detail.setPrice(dealSize == orderSize && dealFunds > 0.0
                                                && dealSize > 0.0 ? dealFunds / dealSize : price);
                                        detail.setLimitPrice(limitPrice);
                                        try {
                                            // createdAt is treated as milliseconds here, and the
                                            // close date is set to that same creation time.
                                            Date date = new Date(data.getCreatedAt());
                                            detail.setOpenDate(OrdersRepository.getOrderDateFormat(OrdersRepository.this).format(date));
                                            detail.setCloseDate(OrdersRepository.getOrderDateFormat(OrdersRepository.this).format(date));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        String status = data.getStatus();
                                        // An order counts as open when its status is "NEW" or,
                                        // failing that, when it is flagged active.
                                        if (status != null && status.equalsIgnoreCase("NEW")) {
                                            detail.setOpen(true);
                                        } else if (data.isActive()) {
                                            detail.setOpen(true);
                                        } else {
                                            detail.setOpen(false);
                                        }
                                        if (data.isCancelExist()) {
                                            detail.setCancelled(true);
                                        } else {
                                            detail.setCancelled(false);
                                        }
                                        error = null;
                                    } else {
                                        // Missing data is reported as a null detail plus the
                                        // localized error, then the stream completes.
                                        error = new GenericError();
                                        error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                                .getString(R.string.get_detail_order_error));
                                    }
                                    subscriber.onNext(new Pair<>(detail, error));
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    subscriber.onError(e);
                                }

                                @Override
                                public void onCompleted() {}
                            });
                        } else {
                            subscriber.onError(null);
                        }
                    }
                    return;
                }
                subscriber.onNext(new Pair<>(null, null));
                subscriber.onCompleted();
            }
        });
    }

    public void reset() {}

    /**
     * Same parsing and QR restoration as importCredentials, but for a numbered account, with the
     * keys stored before logging in.
     */
    public Observable importAccountCredentials(String json, int account) {
        boolean valid = false;
        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        try {
            JSONObject object = new JSONObject(json);
            boolean fromQr = false;
            if (json.contains("comment")) {
                String comment = object.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    fromQr = true;
                }
            }
            if (json.contains("apiKey") && json.contains("secretKey")) {
                apiKey = object.getString("apiKey");
                secretKey = object.getString("secretKey");
                if (fromQr) {
                    // QR codes carry the keys rotated and reversed
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer keyBuffer = new StringBuffer(apiKey);
                    keyBuffer.reverse();
                    apiKey = keyBuffer.toString();
                    secretKey = secretKey.substring(secretKey.length() - 8) + secretKey.substring(0, secretKey.length() - 8);
                    StringBuffer secretBuffer = new StringBuffer(secretKey);
                    secretBuffer.reverse();
                    secretKey = secretBuffer.toString();
                    // The passphrase is read only from QR payloads; for other payloads it stays
                    // the empty string.
                    passphrase = object.getString("passphrase");
                }
                valid = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An invalid payload emits a null result with an empty GenericError, rather than FALSE as
        // in importCredentials.
        if (!valid) {
            return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {
                @Override
                public void call(Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                }
            });
        }
        // Key, secret and passphrase are written under the given account index before
        // loginWithKeysAndPassphrase runs, so they stay stored whatever the login outcome.
        ApiKeyProvider.getInstance(context).setApiKey(apiKey, account);
        ApiKeyProvider.getInstance(context).setSecretKey(secretKey, account);
        ApiKeyProvider.getInstance(context).setPassphrase(passphrase, account);
        return loginWithKeysAndPassphrase(apiKey, secretKey, passphrase, account);
    }
}
