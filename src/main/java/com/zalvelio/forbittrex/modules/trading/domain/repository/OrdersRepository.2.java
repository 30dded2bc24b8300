/*
 * Opens private order-update websockets for a spot market ("EXCHANGE") or a futures market
 * ("FUTURES"). Each parsed frame becomes an OrderDetailResponse that is pushed to every registered
 * OrderDetailCallback. Connection health is written per market into the map returned by
 * getSymbolIndex: true on connect or on a data message, false on disconnect, an error frame or a
 * stream error. Futures orders reported done or filled first go through a signed, delayed REST
 * lookup of recent fills, and the fill price found there becomes the order's average price before
 * listeners hear of the fill. Static setters at the end let the anonymous handlers and other code
 * write private fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.SharedPreferences;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderFillsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderSocketUpdateResponse;
import java.util.concurrent.ConcurrentHashMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import org.json.JSONObject;

import network.OkHttpClientFactory;
import app.cache.ApiKeyProvider;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import util.LongFormat;

/**
 * Keeps the repository's caches, sockets, subscriptions, timers and flags as instance fields. The
 * anonymous socket handlers below reach this state through static methods that take the repository
 * as their first argument, not through direct field access.
 */
public class OrdersRepository {
    private static int API_KEY_LENGTH = 24;
    private ArrayList openOrders;
    private ArrayList orderHistory;
    private Map bidLevels;
    private Map askLevels;
    private Timer refreshTimer;
    private TickerResponse lastTicker;
    private Timer pollTimer;
    private HashMap symbolIndex;
    private HashMap bookIndex;
    private ArrayList bufferedUpdates;
    private HashMap cachedOrders;
    private WebSocket publicSocket;
    /**
     * Set through setFuturesSocket when the futures order socket reports it is connected, and then
     * handed to onSocketOpened.
     */
    private WebSocket futuresSocket;
    private Subscription socketSubscription;
    /**
     * Holds the subscription to the spot ("EXCHANGE") order socket. The spot disconnect handler
     * unsubscribes whatever getBalanceSubscription returns, so a second spot subscribe call
     * overwrites this field and leaves the earlier subscription reachable only through its own
     * stream.
     */
    private Subscription balanceSubscription;
    /**
     * Holds the subscription to the futures order socket. The futures disconnect handler
     * unsubscribes whatever getTickerSubscription returns.
     */
    private Subscription tickerSubscription;
    private HashMap orderCache;
    private Timer reconnectTimer;
    /**
     * Receivers of order events. Each handler checks what getListeners returns for null, then
     * iterates it in order and hands the same OrderDetailResponse instance to each receiver.
     */
    private ArrayList listeners;
    private HashMap balancesByCurrency;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap exchangeInfoMap;
    private ConcurrentHashMap futuresSymbolsByBase;
    private ConcurrentHashMap balanceCache;
    private ConcurrentHashMap balanceMap;
    private ConcurrentHashMap futuresInfoMap;
    private long serverTimeOffset;
    private FuturesBalanceResponse futuresBalance;
    /**
     * The trailing Z is quoted literal text, not a zone designator, so the formatter reads and
     * writes times in whatever time zone it is set to.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Two fraction digits and no zone suffix, so it only matches strings in exactly that shape.
     */
    private SimpleDateFormat isoShortDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private ArrayList balanceListeners = new ArrayList<>();
    /**
     * Written from outside through setConnecting.
     */
    private boolean connecting = false;
    /**
     * Written from outside through setExchangeInfoLoaded.
     */
    private boolean exchangeInfoLoaded = false;
    private long lastSyncTime = 0L;
    private FavoriteItem selectedFavorite = null;
    private boolean initialized = false;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Read by ensureConnected. While it is true, no new exchange-info request is started.
     */
    boolean isBusy = false;
    boolean balancesLoaded = false;
    boolean futuresEnabled = false;
    private KucoinApi kucoinApi;
    private KucoinApi futuresApi;
    private KucoinApi publicApi;

    /**
     * Receives order state changes from the private sockets. Which callback fires depends on the
     * order status.
     */
    public interface OrderDetailCallback {
        /**
         * Fires for a spot "canceled" update and a futures "cancel" or "canceled" update, with the
         * cancelled flag already set on the order.
         */
        void onOrderCancelled(OrderDetailResponse order);

        /**
         * For futures, this fires only after the fills lookup finds the order with a positive fill
         * price. By then the average price holds that fill price, and for inverse contracts the
         * filled value is set as well.
         */
        void onOrderFilled(OrderDetailResponse order);

        /**
         * Fires for an "open" update on either market, with the open flag already set on the
         * order.
         */
        void onOrderOpened(OrderDetailResponse order);
    }

    /**
     * Requests exchange info only when hasMarketData reports nothing and isBusy is false. Whether
     * repeated calls during a load are suppressed depends on isBusy being set while that load
     * runs.
     */
    private void ensureConnected() {
        if (!hasMarketData() && !isBusy) {
            requestExchangeInfoLocally();
        }
    }

    /**
     * market selects the branch by a case-insensitive match on "EXCHANGE" or "FUTURES"; any other
     * value opens nothing. Both branches append the token to baseUrl, open the socket on a freshly
     * built OkHttp client, and store the subscription where that branch's disconnect handler can
     * unsubscribe it. The market string is also the key written into the getSymbolIndex map, so
     * state for "exchange" and "EXCHANGE" lands under different keys.
     */
    private void subscribeOrderSocket(String baseUrl, String token, final String market, final OrderDetailCallback listener) {
        if (market.equalsIgnoreCase("EXCHANGE")) {
            // The token is appended as the token query parameter of the socket URL.
            String url = baseUrl + "?token=" + token;
            // The subscribe frame is built once, before connecting, and sent from the connected
            // handler. Its id is the current time in milliseconds.
            JSONObject msg = new JSONObject();
            try {
                msg.put("id", System.currentTimeMillis());
                msg.put("type", "subscribe");
                msg.put("topic", "/spotMarket/tradeOrders");
                // privateChannel is stored as the string "true", so the JSON carries a quoted
                // value rather than a boolean.
                msg.put("privateChannel", "true");
            } catch (Exception e) {
            }
            final String jsonMsg = msg.toString();
            Request request = new Request.Builder().get().url(url).build();
            // Each call builds its own client, so sockets opened by separate calls do not share
            // one.
            OkHttpClient client = OkHttpClientFactory.clientBuilder().build();
            try {
                // The socket is opened when the observable is subscribed. Events then arrive as
                // connected, string-message and disconnected notifications to the handler below.
                RxWebSockets openWebSockets = new RxWebSockets(client, request);
                this.balanceSubscription = openWebSockets.webSocketObservable().subscribe(new Action1<RxEvent>() {
                    public void call(RxEvent event) {
                        KUCOrderSocketUpdateResponse orderSocketUpdateResponse;
                        try {
                            // On disconnect the handler ends its own subscription and marks the
                            // market down. Nothing here reconnects.
                            if (event instanceof RxEventDisconnected) {
                                if (OrdersRepository.getBalanceSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getBalanceSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                            } else if (event instanceof RxEventConnected) {
                                // The sender is stored before handleSocketMessage is called,
                                // because that call reads the socket back through
                                // getPrivateSocket. Reversing the two lines would send the
                                // subscribe frame through whatever socket was stored before.
                                OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, true);
                                RxEventConnected connected = (RxEventConnected) event;
                                OrdersRepository.setPrivateSocket(OrdersRepository.this, connected.sender());
                                OrdersRepository repository = OrdersRepository.this;
                                OrdersRepository.handleSocketMessage(repository, OrdersRepository.getPrivateSocket(repository), jsonMsg);
                            } else if (event instanceof RxEventStringMessage) {
                                // Every text frame is parsed into a KUCOrderSocketUpdateResponse.
                                // A frame that fails to parse is logged and skipped, and the
                                // market state is left as it was.
                                String str = ((RxEventStringMessage) event).message();
                                try {
                                    orderSocketUpdateResponse = new Gson().fromJson(str, new TypeToken<KUCOrderSocketUpdateResponse>() {
                                    }.getType());
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    return;
                                }
                                try {
                                    if (orderSocketUpdateResponse == null) {
                                        if (orderSocketUpdateResponse.getType() != null && orderSocketUpdateResponse.getType().equalsIgnoreCase("error")) {
                                            OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                                        }
                                    } else if (orderSocketUpdateResponse.getType() != null && orderSocketUpdateResponse.getType().equalsIgnoreCase("error")) {
                                        OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                                    } else if (!(orderSocketUpdateResponse.getType() == null || orderSocketUpdateResponse.getData() == null || !orderSocketUpdateResponse.getType().equalsIgnoreCase("message"))) {
                                        // Each data frame marks the market up again, so a later
                                        // valid message undoes an earlier error flag.
                                        OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, true);
                                        final KUCOrderSocketUpdateResponse.DataResponseObject data = orderSocketUpdateResponse.getData();
                                        final String symbol = data.getSymbol();
                                        String baseCurrency = "";
                                        String quoteCurrency = "";
                                        final OrderDetailResponse orderDetail = new OrderDetailResponse();
                                        orderDetail.setOrderId(data.getOrderId());
                                        orderDetail.setClientOrderId(data.getClientOid());
                                        orderDetail.setMarketType(market);
                                        orderDetail.setSymbol(symbol);
                                        orderDetail.setSide(data.getSide());
                                        // Uses price if present, otherwise matchPrice, otherwise
                                        // 0. For example, a null price with matchPrice "25.5"
                                        // gives 25.5.
                                        double price = 0.0d;
                                        if (data.getPrice() != null) {
                                            price = Double.valueOf(data.getPrice()).doubleValue();
                                        } else if (data.getMatchPrice() != null) {
                                            price = Double.valueOf(data.getMatchPrice()).doubleValue();
                                        }
                                        orderDetail.setPrice(price);
                                        // A missing or non-numeric size throws here, and the outer
                                        // catch then drops the whole update without notifying any
                                        // listener.
                                        orderDetail.setQuantity(Double.valueOf(data.getSize()));
                                        orderDetail.setExecutedQuantity(data.getFilledSize() != null ? Double.valueOf(data.getFilledSize()).doubleValue() : 0.0d);
                                        // The average price is set equal to the chosen price. The
                                        // spot branch does no fills lookup, so it keeps that
                                        // value.
                                        orderDetail.setAveragePrice(price);
                                        try {
                                            // Both times are divided by 1,000,000, so
                                            // 1700000000123456789 becomes 1700000000123. A failure
                                            // here is only logged, and the order is still
                                            // dispatched without those times.
                                            orderDetail.setTime(String.valueOf(data.getOrderTime() / 1000000L));
                                            orderDetail.setUpdateTime(String.valueOf(data.getTs() / 1000000L));
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                        }
                                        // "BTC-USDT" splits into base "BTC" and quote "USDT". A
                                        // null symbol, or any split that does not yield exactly
                                        // two parts, leaves both currencies empty.
                                        String[] parts = symbol != null ? symbol.split("-") : null;
                                        if (parts != null && parts.length == 2) {
                                            baseCurrency = parts[0];
                                            quoteCurrency = parts[1];
                                        }
                                        orderDetail.setQuoteCurrency(quoteCurrency);
                                        orderDetail.setBaseCurrency(baseCurrency);
                                        // The order type comes only from the price: a price above
                                        // 0 makes it LIMIT, and 0 makes it MARKET. str is reused
                                        // here and no longer holds the frame text.
                                        if (price > 0.0d) {
                                            str = "LIMIT";
                                        } else {
                                            str = "MARKET";
                                        }
                                        orderDetail.setOrderType(str);
                                        // Called only after all the fields above are set, so
                                        // whatever it derives is computed from the finished order.
                                        orderDetail.updateDerivedFields();
                                        String type = data.getType();
                                        if (type != null) {
                                            // Listeners tell states apart by which callback fires:
                                            // "open" goes to onOrderOpened, "canceled" to
                                            // onOrderCancelled, and "done" or "match" to
                                            // onOrderFilled. Any other type is dropped. Keep this
                                            // mapping in step with the listeners.
                                            if (type.equalsIgnoreCase("open")) {
                                                // The single orderDetail instance goes to every
                                                // listener, so a listener that changes it affects
                                                // the listeners after it.
                                                orderDetail.setOpen(true);
                                                if (OrdersRepository.getListeners(OrdersRepository.this) != null) {
                                                    Iterator it = OrdersRepository.getListeners(OrdersRepository.this).iterator();
                                                    while (it.hasNext()) {
                                                        ((OrderDetailCallback) it.next()).onOrderOpened(orderDetail);
                                                    }
                                                }
                                            } else if (type.equalsIgnoreCase("canceled")) {
                                                orderDetail.setCancelled(true);
                                                if (OrdersRepository.getListeners(OrdersRepository.this) != null) {
                                                    Iterator it2 = OrdersRepository.getListeners(OrdersRepository.this).iterator();
                                                    while (it2.hasNext()) {
                                                        ((OrderDetailCallback) it2.next()).onOrderCancelled(orderDetail);
                                                    }
                                                }
                                            } else if (type.equalsIgnoreCase("done") || type.equalsIgnoreCase("match")) {
                                                orderDetail.setCancelled(false);
                                                orderDetail.setOpen(false);
                                                if (OrdersRepository.getListeners(OrdersRepository.this) != null) {
                                                    Iterator it3 = OrdersRepository.getListeners(OrdersRepository.this).iterator();
                                                    while (it3.hasNext()) {
                                                        ((OrderDetailCallback) it3.next()).onOrderFilled(orderDetail);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                }
                            }
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    // A stream error marks the market down. The subscription field is not cleared
                    // here.
                    public void call(Throwable error) {
                        OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                    }
                });
            } catch (Exception e2) {
            }
        } else if (market.equalsIgnoreCase("FUTURES")) {
            // Same URL shape as the spot branch, but no subscribe frame is built; the connected
            // socket is handed to onSocketOpened instead.
            final String url = baseUrl + "?token=" + token;
            Request request = new Request.Builder().get().url(url).build();
            OkHttpClient client = OkHttpClientFactory.clientBuilder().build();
            try {
                RxWebSockets openWebSockets = new RxWebSockets(client, request);
                this.tickerSubscription = openWebSockets.webSocketObservable().subscribe(new Action1<RxEvent>() {
                    public void call(RxEvent event) {
                        KUCOrderSocketUpdateResponse orderSocketUpdateResponse;
                        try {
                            if (event instanceof RxEventDisconnected) {
                                if (OrdersRepository.getTickerSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getTickerSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                            } else if (event instanceof RxEventConnected) {
                                OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, true);
                                RxEventConnected connected = (RxEventConnected) event;
                                // The socket is stored before onSocketOpened is called, because
                                // that call receives it back through getFuturesSocket.
                                OrdersRepository.setFuturesSocket(OrdersRepository.this, connected.sender());
                                OrdersRepository repository = OrdersRepository.this;
                                OrdersRepository.onSocketOpened(repository, OrdersRepository.getFuturesSocket(repository));
                            } else if (event instanceof RxEventStringMessage) {
                                String str = ((RxEventStringMessage) event).message();
                                try {
                                    orderSocketUpdateResponse = new Gson().fromJson(str, new TypeToken<KUCOrderSocketUpdateResponse>() {
                                    }.getType());
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    return;
                                }
                                try {
                                    if (orderSocketUpdateResponse == null) {
                                        if (orderSocketUpdateResponse.getType() != null && orderSocketUpdateResponse.getType().equalsIgnoreCase("error")) {
                                            OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                                        }
                                    } else if (orderSocketUpdateResponse.getType() != null && orderSocketUpdateResponse.getType().equalsIgnoreCase("error")) {
                                        OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                                    } else if (!(orderSocketUpdateResponse.getType() == null || orderSocketUpdateResponse.getData() == null || !orderSocketUpdateResponse.getType().equalsIgnoreCase("message"))) {
                                        OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, true);
                                        final KUCOrderSocketUpdateResponse.DataResponseObject data = orderSocketUpdateResponse.getData();
                                        final String symbol = data.getSymbol();
                                        // Contract details are looked up by symbol for the futures
                                        // market. When none is found, the update is dropped
                                        // silently, even though the market was just marked up.
                                        ExchangeInfoItem exchangeInfoItem = OrdersRepository.findExchangeInfo(OrdersRepository.this, symbol, "FUTURES");
                                        if (exchangeInfoItem != null) {
                                            // These values are captured as final locals so the
                                            // delayed fills callback can still read them after
                                            // this handler has returned.
                                            final boolean isInverse = exchangeInfoItem.isInverse();
                                            final long lastTradeDate = exchangeInfoItem.getLastTradeDate();
                                            final String baseAsset = exchangeInfoItem.getBaseAsset();
                                            final String quoteAsset = exchangeInfoItem.getQuoteAsset();
                                            final String contractName = OrdersRepository.this.formatContractName(baseAsset, quoteAsset, lastTradeDate);
                                            if (quoteAsset != null) {
                                                quoteAsset.replace("XBT", "BTC");
                                            }
                                            // Replaces "XBT" with "BTC" only in the display
                                            // copies; symbol itself keeps the exchange's spelling.
                                            String displayBaseAsset = baseAsset != null ? baseAsset.replace("XBT", "BTC") : baseAsset;
                                            String displayContractName = contractName != null ? contractName.replace("XBT", "BTC") : contractName;
                                            final OrderDetailResponse orderDetail = new OrderDetailResponse();
                                            orderDetail.setOrderId(data.getOrderId());
                                            orderDetail.setClientOrderId(data.getClientOid());
                                            orderDetail.setMarketType(market);
                                            orderDetail.setQuoteCurrency(displayBaseAsset);
                                            orderDetail.setBaseCurrency(displayContractName);
                                            orderDetail.setSymbol(symbol);
                                            orderDetail.setSide(data.getSide());
                                            String status = data.getType();
                                            // An order counts as stop only when orderType is
                                            // "stop", compared ignoring case.
                                            boolean isSl = data.getOrderType() != null && data.getOrderType().equalsIgnoreCase("stop");
                                            double sl = 0.0d;
                                            double price = 0.0d;
                                            // Stop orders take sl from stopPrice and price from
                                            // orderPrice. Other orders take price from price only
                                            // when it is non-empty. For example, stopPrice "30000"
                                            // with a null orderPrice gives sl 30000 and price 0.
                                            if (isSl) {
                                                sl = data.getStopPrice() != null ? Double.valueOf(data.getStopPrice()).doubleValue() : 0.0d;
                                                price = data.getOrderPrice() != null ? Double.valueOf(data.getOrderPrice()).doubleValue() : 0.0d;
                                            } else if (data.getPrice() != null && !data.getPrice().isEmpty()) {
                                                price = Double.valueOf(data.getPrice()).doubleValue();
                                            }
                                            orderDetail.setPrice(price);
                                            orderDetail.setStopPrice(sl);
                                            orderDetail.setQuantity(Double.valueOf(data.getSize()));
                                            orderDetail.setExecutedQuantity(data.getFilledSize() != null ? Double.valueOf(data.getFilledSize()).doubleValue() : 0.0d);
                                            orderDetail.setAveragePrice(price);
                                            try {
                                                // The order time falls back in turn: orderTime
                                                // divided by 1,000,000, then createdAt used as is
                                                // without scaling, then ts divided by 1,000,000. For
                                                // example, an orderTime of 0 with a createdAt of
                                                // 1700000000000 gives 1700000000000.
                                                long time = data.getOrderTime() / 1000000L;
                                                if (time == 0) {
                                                    time = data.getCreatedAt();
                                                }
                                                if (time == 0) {
                                                    time = data.getTs() / 1000000L;
                                                }
                                                orderDetail.setTime(String.valueOf(time));
                                                orderDetail.setUpdateTime(String.valueOf(data.getTs() / 1000000L));
                                            } catch (Exception e3) {
                                                e3.printStackTrace();
                                            }
                                            // A stop order with a price above 0 becomes
                                            // STOP_LOSS_LIMIT and one with price 0 becomes
                                            // STOP_LOSS; other orders become LIMIT or MARKET by
                                            // price. In the stop example above, this gives
                                            // STOP_LOSS.
                                            if (isSl) {
                                                if (price > 0.0d) {
                                                    str = "STOP_LOSS_LIMIT";
                                                } else {
                                                    str = "STOP_LOSS";
                                                }
                                            } else if (price > 0.0d) {
                                                str = "LIMIT";
                                            } else {
                                                str = "MARKET";
                                            }
                                            orderDetail.setOrderType(str);
                                            orderDetail.updateDerivedFields();
                                            // "down" becomes "<=" and "up" becomes ">="; any other
                                            // value leaves the stop condition unset.
                                            String stop = data.getStop();
                                            if (stop != null) {
                                                String stopText = "";
                                                if (stop.equalsIgnoreCase("down")) {
                                                    stopText = "<=";
                                                } else if (stop.equalsIgnoreCase("up")) {
                                                    stopText = ">=";
                                                }
                                                if (!stopText.isEmpty()) {
                                                    orderDetail.setStopCondition(stopText);
                                                }
                                            }
                                            if (status != null) {
                                                // Same mapping as the spot branch: "open" goes to
                                                // onOrderOpened, "cancel" or "canceled" to
                                                // onOrderCancelled. "done" or "filled" reaches
                                                // onOrderFilled only through the fills lookup below.
                                                if (status.equalsIgnoreCase("open")) {
                                                    orderDetail.setOpen(true);
                                                    if (OrdersRepository.getListeners(OrdersRepository.this) != null) {
                                                        Iterator it = OrdersRepository.getListeners(OrdersRepository.this).iterator();
                                                        while (it.hasNext()) {
                                                            ((OrderDetailCallback) it.next()).onOrderOpened(orderDetail);
                                                        }
                                                    }
                                                } else if (status.equalsIgnoreCase("cancel") || status.equalsIgnoreCase("canceled")) {
                                                    orderDetail.setCancelled(true);
                                                    if (OrdersRepository.getListeners(OrdersRepository.this) != null) {
                                                        Iterator it2 = OrdersRepository.getListeners(OrdersRepository.this).iterator();
                                                        while (it2.hasNext()) {
                                                            ((OrderDetailCallback) it2.next()).onOrderCancelled(orderDetail);
                                                        }
                                                    }
                                                } else if (status.equalsIgnoreCase("done") || status.equalsIgnoreCase("filled")) {
                                                    orderDetail.setCancelled(false);
                                                    orderDetail.setOpen(false);
                                                    // Fetch the recent fills to get the actual fill price of this order
                                                    String apiKey = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiKey();
                                                    String apiSecret = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiSecret();
                                                    String passphrase = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiPassphrase();
                                                    // The current millis plus the server clock offset;
                                                    // the same string is both signed and sent as the
                                                    // timestamp.
                                                    String timestamp = OrdersRepository.this.getAdjustedTimestamp();
                                                    // The signed text is the timestamp, the method and
                                                    // the path joined with no separators, with no query
                                                    // and no body. The path must match the request URL's
                                                    // path exactly.
                                                    String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET" + "/api/v1/recentFills", apiSecret);
                                                    // If the provider returns no observable, the filled
                                                    // event is never delivered for this update.
                                                    Observable<KUCFuturesOrderFillsResponse> observable = OrdersRepository.this.getProvider(true).getFuturesOrderFills(apiKey, signature, timestamp, passphrase, "https://api-futures.kucoin.com/api/v1/recentFills");
                                                    if (observable != null) {
                                                        // The request is sent one second after subscribing.
                                                        // Errors are ignored, and a fill that is not yet in
                                                        // the list is not retried, so in either case
                                                        // onOrderFilled does not fire for this update.
                                                        observable.delaySubscription(1L, TimeUnit.SECONDS).subscribe(new Subscriber<KUCFuturesOrderFillsResponse>() {
                                                            public void onCompleted() {
                                                            }

                                                            public void onError(Throwable error) {
                                                            }

                                                            public void onNext(KUCFuturesOrderFillsResponse response) {
                                                                // The order id comes from the captured socket data
                                                                // and is matched ignoring case against each fill in
                                                                // the response.
                                                                String orderId = data.getOrderId();
                                                                if (response != null && response.getData() != null) {
                                                                    Iterator it = response.getData().iterator();
                                                                    while (it.hasNext()) {
                                                                        KUCFuturesOrderFillsResponse.OrdersResponseObject order = (KUCFuturesOrderFillsResponse.OrdersResponseObject) it.next();
                                                                        if (order.getOrderId().equalsIgnoreCase(orderId)) {
                                                                            // Both strings are parsed as doubles. A parse
                                                                            // failure thrown from onNext is routed to the empty
                                                                            // onError, so no callback fires.
                                                                            double filledValue = Double.valueOf(order.getValue()).doubleValue();
                                                                            double price = Double.valueOf(order.getPrice()).doubleValue();
                                                                            // Only inverse contracts get a filled value, and its
                                                                            // currency is formatted from the order's base
                                                                            // currency field.
                                                                            if (isInverse) {
                                                                                String valueCurrency = LongFormat.format(orderDetail.getBaseCurrency());
                                                                                orderDetail.setFilledValue(filledValue);
                                                                                orderDetail.setFilledValueCurrency(valueCurrency);
                                                                            }
                                                                            // A fill price of 0 or less leaves the average price
                                                                            // unchanged and sends no event.
                                                                            if (price > 0.0d) {
                                                                                orderDetail.setAveragePrice(price);
                                                                                if (OrdersRepository.getListeners(OrdersRepository.this) != null) {
                                                                                    Iterator it2 = OrdersRepository.getListeners(OrdersRepository.this).iterator();
                                                                                    while (it2.hasNext()) {
                                                                                        ((OrderDetailCallback) it2.next()).onOrderFilled(orderDetail);
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Returns after the first matching fill, whether or
                                                                            // not an event was sent; later fills of the same
                                                                            // order are not read.
                                                                            return;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                }
                            }
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    public void call(Throwable error) {
                        OrdersRepository.getSymbolIndex(OrdersRepository.this).put(market, false);
                    }
                });
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Static, so the futures connected handler can store its sender in this private field.
     */
    static void setFuturesSocket(OrdersRepository repository, WebSocket socket) {
        repository.futuresSocket = socket;
    }

    /**
     * Static setter for lastTicker, taking the repository as its first argument.
     */
    static void setLastTicker(OrdersRepository repository, TickerResponse response) {
        repository.lastTicker = response;
    }

    /**
     * Static setter for exchangeInfoLoaded, taking the repository as its first argument.
     */
    static void setExchangeInfoLoaded(OrdersRepository repository, boolean loaded) {
        repository.exchangeInfoLoaded = loaded;
    }

    /**
     * Static setter for the connecting flag, taking the repository as its first argument.
     */
    static void setConnecting(OrdersRepository repository, boolean value) {
        repository.connecting = value;
    }

}
