/*
 * Drives order-book loading and account readiness for trading on the exchange.
 * subscribeAccountStatus turns a credentials check into the ready flag. loadOrderBook fetches one
 * full snapshot and passes fresh ask and bid maps to applyBookMaps. connectSocket opens a level2
 * websocket whose updates are buffered until the snapshot is marked loaded and are forwarded after
 * that. Requests run on the io scheduler and results arrive on the Android main thread, where
 * repository state is written, and the static accessors give inner subscribers and package classes
 * access to private fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;
import okhttp3.Request;
import org.json.JSONObject;

/**
 * Members of OrdersRepository.java that no job of the app reaches; moved out of the class, out of
 * the build.
 */
public class OrdersRepository {
    /**
     * connectSocket calls onReady(true) with each update it buffers while the snapshot is still
     * missing.
     */
    public interface BooleanCallback {
        void onReady(boolean ready);
    }

    /**
     * On every failure path in this class the book is null and the error is a new GenericError.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse response, GenericError error);
    }

    /**
     * Read through getCachedOrders.
     */
    private ArrayList cachedOrders;
    private Map balanceMap;
    private TickerResponse lastTicker;
    /**
     * No favorite is selected until one is assigned.
     */
    private FavoriteItem selectedFavorite = null;
    /**
     * Written through setFuturesBalance.
     */
    private FuturesBalanceResponse futuresBalance;

    /**
     * Checks the account only when both key and secret are present and non-empty. Errors from the
     * observable are ignored, so ready keeps its previous value.
     */
    private void subscribeAccountStatus() {
        String key = ApiKeyProvider.getInstance(appContext).getApiKey();
        String secret = ApiKeyProvider.getInstance(appContext).getApiSecret();
        if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) return;

        // checkAccounts may return null, and then nothing is subscribed and ready stays unchanged.
        Observable balanceObservable = checkAccounts();

        if (balanceObservable != null) {
            // The main-thread observer means setReady and runOrdersRefresh run on the UI thread.
            balanceObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object o) {
                    // Each item is expected to be a Pair of ready flag and error.
                    Pair<Boolean, GenericError> result = (Pair) o;

                    // Success means a non-null flag with no error, and the flag itself becomes the
                    // ready state.
                    if (result != null && result.first != null && result.second == null) {
                        setReady(OrdersRepository.this, result.first);
                        return;
                    }

                    // A Pair whose flag and error are both null falls through both checks and
                    // changes nothing.
                    if (result != null && result.second != null) {
                        // A nonce error triggers a refresh instead of marking the keys invalid
                        if (result.second.getMessage().contains("nonce")) {
                            runOrdersRefresh(OrdersRepository.this);
                        } else {
                            setReady(OrdersRepository.this, false);
                        }
                    }
                }
            });
        }
    }


    /**
     * Resetting the factory first makes getRetrofit return a Retrofit built on a new client.
     */
    private void recreateApi() {
        OkHttpClientFactory.getInstance().reset();
        // kucoinApi is rebuilt from that new Retrofit, so calls made through it after this use the
        // new client.
        kucoinApi = OkHttpClientFactory.getInstance().getRetrofit().create(KucoinApi.class);
    }

    /**
     * Loads a full order book snapshot. kuMarketCode wins when it is non-empty; otherwise the
     * stored market type decides. FUTURES uses the public unsigned snapshot; every other market
     * uses the signed v3 level2 request.
     */
    private void loadOrderBook(String base, String quote, String kuMarketCode) {
        // The choice ignores case, so a kuMarketCode of "futures" takes the FUTURES branch, while
        // null or "" falls back to the stored market type.
        String selectedMarket = kuMarketCode != null && !kuMarketCode.isEmpty() ? kuMarketCode : ApiKeyProvider.getInstance(appContext).getMarketType();
        String symbol = buildSymbol(base, quote);

        if (selectedMarket.equalsIgnoreCase("FUTURES")) {
            // With symbol S the url ends in "snapshot?symbol=S"; the symbol is inserted as is,
            // with no URL encoding.
            String url = String.format("https://api-futures.kucoin.com/api/v1/level2/snapshot?symbol=%1$s", symbol);
            Observable<KUCOrderBookResponse> observable = getMarketApi().getOrderBook(url);

            // A null observable ends the call with no request sent and no listener told.
            if (observable == null) return;

            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object o) {
                    KUCOrderBookResponse resp = (KUCOrderBookResponse) o;
                    // A response without data is ignored, so the book already shown stays as it
                    // is.
                    if (resp == null || resp.getData() == null) {
                        return;
                    }
                    // Each level is keyed by its first element, the price, and maps to its second
                    // element parsed as a Double. For example, ["30000.1","0.5"] becomes "30000.1"
                    // -> 0.5. Entries with fewer than two elements are skipped, and a repeated
                    // price overwrites the earlier size.
                    Map askSizes = new HashMap();
                    Map bidSizes = new HashMap();
                    if (resp.getData().getAsks() != null) {
                        // Keys are the price values as they arrive and are never parsed, so
                        // "30000.10" and "30000.1" become two separate entries.
                        for (ArrayList data : (ArrayList<ArrayList>) resp.getData().getAsks()) {
                            if (data.size() > 1) {
                                askSizes.put(data.get(0), Double.valueOf((String) data.get(1)));
                            }
                        }
                    }

                    if (resp.getData().getBids() != null) {
                        for (ArrayList data : (ArrayList<ArrayList>) resp.getData().getBids()) {
                            if (data.size() > 1) {
                                bidSizes.put(data.get(0), Double.valueOf((String) data.get(1)));
                            }
                        }
                    }
                    // The freshly built maps are handed over whole, on the main thread, instead of
                    // merging into the existing book.
                    applyBookMaps(OrdersRepository.this, askSizes, bidSizes);
                }
            });
        } else {
            // Any exception while reading credentials, signing or subscribing is caught here, and
            // the method then returns with no listener told.
            try {
                String key = ApiKeyProvider.getInstance(appContext).getApiKey();
                String secret = ApiKeyProvider.getInstance(appContext).getApiSecret();
                String passphrase = ApiKeyProvider.getInstance(appContext).getApiPassphrase();

                // This branch needs all three credentials, unlike the futures branch, which sends
                // no credentials; when any one is missing, each listener gets a null book and a
                // new GenericError and no request is sent.
                if (key == null || key.isEmpty() || secret == null || secret.isEmpty() || passphrase == null || passphrase.isEmpty()) {
                    if (listeners != null) {
                        for (Object obj : listeners) {
                            ((OrderBookCallback) obj).onOrderBook(null, new GenericError());
                        }
                    }
                    return;
                }
                // The one timestamp string is used both inside the signature and as a request
                // argument, so both carry the same value.
                String timestamp = getAdjustedTimestamp();
                // An empty or null symbol drops the query entirely, from both the signed string
                // and the url, so the two stay consistent.
                String paramString = symbol != null && !symbol.isEmpty() ? "?symbol=" + symbol : "";
                // The string to sign is timestamp, method, path and query joined with no
                // separators. For example, with paramString "?symbol=X" it is timestamp +
                // "GET/api/v3/market/orderbook/level2?symbol=X". The path and query here must
                // match the url built below character for character.
                String signature = hmacSha256Base64(timestamp + "GET" + "/api/v3/market/orderbook/level2" + paramString, secret);

                String url = "https://api.kucoin.com/api/v3/market/orderbook/level2" + paramString;

                // The key, signature, timestamp and passphrase travel with the call; the url is
                // passed whole, not built from a base path.
                Observable<KUCOrderBookResponse> observable = getSignedApi(true).getPrivateOrderBook(key, signature, timestamp, passphrase, url);

                if (observable == null) return;

                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        KUCOrderBookResponse resp = (KUCOrderBookResponse) o;
                        if (resp == null || resp.getData() == null) {
                            return;
                        }
                        // The same level parsing as the futures branch: a price maps to its size,
                        // short entries are skipped, and a repeated price keeps the last size.
                        Map askSizes = new HashMap();
                        Map bidSizes = new HashMap();
                        if (resp.getData().getAsks() != null) {
                            for (ArrayList data : (ArrayList<ArrayList>) resp.getData().getAsks()) {
                                if (data.size() > 1) {
                                    askSizes.put(data.get(0), Double.valueOf((String) data.get(1)));
                                }
                            }
                        }

                        if (resp.getData().getBids() != null) {
                            for (ArrayList data : (ArrayList<ArrayList>) resp.getData().getBids()) {
                                if (data.size() > 1) {
                                    bidSizes.put(data.get(0), Double.valueOf((String) data.get(1)));
                                }
                            }
                        }
                        // Called on the main thread, like the futures branch.
                        applyBookMaps(OrdersRepository.this, askSizes, bidSizes);
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    static ArrayList getCachedOrders(OrdersRepository repository) {
        return repository.cachedOrders;
    }

    /**
     * Returns the repository's own map, not a copy.
     */
    static HashMap getSymbolIndex(OrdersRepository repository) {
        return repository.symbolIndex;
    }

    /**
     * Returns false only when all five flags are true. The connecting flag must also be set for
     * loading to count as finished.
     */
    private boolean hasPendingLoads() {
        // Example: with every flag true except futuresEnabled, the result is true, so loading
        // still counts as pending.
        return !apiKeysAreValid ||
                !connecting ||
                !exchangeInfoLoaded ||
                !balancesLoaded ||
                !futuresEnabled;
    }

    /**
     * These accessors return the live field values, which may be null before the related work has
     * started.
     */
    static Subscription getBalanceSubscription(OrdersRepository repository) {
        return repository.balanceSubscription;
    }

    static Subscription getTickerSubscription(OrdersRepository repository) {
        return repository.tickerSubscription;
    }

    static WebSocket getSocket(OrdersRepository repository) {
        return repository.socket;
    }


    /**
     * Obtains a connection token from the public endpoint that matches the market code, then opens
     * a websocket to the first instance server and subscribes to level2 updates for the symbol. A
     * null or unrecognised code leaves the endpoint as an empty string.
     */
    private void connectSocket(String base, String quote, String kuMarketCode, BooleanCallback callback) {
        String endpoint = "";

        if (kuMarketCode != null) {
            if (kuMarketCode.equalsIgnoreCase("EXCHANGE") || kuMarketCode.equalsIgnoreCase("MARGIN")) {
                // Both EXCHANGE and MARGIN use the same public endpoint
                endpoint = "https://api.kucoin.com/api/v1/bullet-public";
            } else if (kuMarketCode.equalsIgnoreCase("FUTURES")) {
                // FUTURES uses a different public endpoint
                endpoint = "https://api-futures.kucoin.com/api/v1/bullet-public";
            }
        }

        // The request is made even when endpoint is still empty.
        Observable<KUCSocketInfoResponse> observable = getMarketApi().getSocketInfo(endpoint);
        if (observable == null) return;
        // Every callback below runs on the main thread.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            // When the token request fails, every listener receives a null book with a
            // GenericError before the ticker cache is refreshed.
            @Override
            public void onError(Throwable e) {
                if (getListeners(OrdersRepository.this) != null) {
                    for (Object listener : getListeners(OrdersRepository.this)) {
                        ((OrderBookCallback) listener).onOrderBook(null, new GenericError());
                    }
                }
                // The ticker cache is refreshed only after all listeners have been told of the
                // failure.
                refreshTickerCache(OrdersRepository.this);
            }

            @Override
            public void onNext(Object o) {
                KUCSocketInfoResponse response = (KUCSocketInfoResponse) o;
                // When no instance server is returned, nothing further happens, and neither the
                // callback nor the listeners are told.
                if (response == null || response.getData() == null || response.getData().getInstanceServers() == null || response.getData().getInstanceServers().isEmpty())
                    return;
                String token = response.getData().getToken();

                // Only the first listed server is used, and the token travels as a query
                // parameter.
                String socketUrl = ((KUCSocketInfoResponse.InstanceServersResponseObject) response.getData().getInstanceServers().get(0)).getEndpoint() + "?token=" + token;

                // The symbol is built the same way as in loadOrderBook, so the socket topic and
                // the snapshot name the same market.
                String symbol = buildSymbol(base, quote);
                JSONObject obj = new JSONObject();
                try {
                    // The current time in milliseconds serves as the message id, so successive
                    // subscribe requests carry different ids.
                    obj.put("id", System.currentTimeMillis());
                    obj.put("type", "subscribe");
                    // Futures contracts subscribe to the contractMarket topic; EXCHANGE and MARGIN
                    // share the spot topic.
                    if (kuMarketCode.equalsIgnoreCase("FUTURES")) {
                        obj.put("topic", "/contractMarket/level2:" + symbol);
                    } else {
                        obj.put("topic", "/market/level2:" + symbol);
                    }
                } catch (Exception ignore) {
                }

                // The subscribe message is serialized once and reused on every connected event of
                // this observable.
                String message = obj.toString();
                // A plain GET to the tokenized url, which RxWebSockets uses to open the websocket.
                Request request = new Request.Builder().get().url(socketUrl).build();
                OkHttpClient webSocketClient;
                // With the alternate client enabled, a new OkHttpClient is built for each
                // connection; otherwise the shared client is reused.
                if (UserSession.getInstance(appContext).isAlternateClientEnabled()) {
                    webSocketClient = OkHttpClientFactory.newClientBuilder().build();
                } else {
                    webSocketClient = OkHttpClientFactory.getClient();
                }

                try {
                    // The Subscription from RxWebSockets is stored through
                    // setOrderBookSubscription; the error handler below drops stream errors.
                    setOrderBookSubscription(OrdersRepository.this, new RxWebSockets(webSocketClient, request).webSocketObservable()
                            .subscribe(event -> {
                                try {

                                    // A disconnect ends the stored order book subscription;
                                    // nothing reconnects from here.
                                    if (event instanceof RxEventDisconnected) {
                                        if (socketSubscription != null) {
                                            socketSubscription.unsubscribe();
                                        }
                                    } else if (event instanceof RxEventConnected) {
                                        // The socket is recorded before the subscribe message is
                                        // sent, because handleSocketMessage is given the socket
                                        // field rather than the event's sender.
                                        setConnectedSocket(OrdersRepository.this, ((RxEventConnected) event).sender());
                                        handleSocketMessage(OrdersRepository.this, socket, message);
                                    } else if (event instanceof RxEventStringMessage) {
                                        String msg = ((RxEventStringMessage) event).message();
                                        // Each frame is parsed with a new Gson; JSON that cannot
                                        // be read throws and is dropped by the surrounding catch.
                                        Type type = new TypeToken<KUCOrderBookUpdateResponse>() {
                                        }.getType();
                                        KUCOrderBookUpdateResponse update = new Gson().fromJson(msg, type);
                                        // Frames that do not parse to a payload with data are
                                        // dropped without being buffered or applied.
                                        if (update == null || update.getData() == null) return;
                                        // Updates arriving before the snapshot is loaded are buffered
                                        if (!isSnapshotLoaded(OrdersRepository.this)) {
                                            getPendingUpdates(OrdersRepository.this).add(update);
                                            // The callback fires for every buffered update, not
                                            // just the first, so onReady(true) can run many times
                                            // per connection.
                                            if (callback != null) callback.onReady(true);
                                        } else {
                                            // After the snapshot, each update is forwarded and
                                            // then the current asks and bids maps are passed to
                                            // applyBookMaps, so the book is redrawn once per
                                            // frame.
                                            forwardOrderBookUpdate(OrdersRepository.this, update);
                                            applyBookMaps(OrdersRepository.this, getAsks(OrdersRepository.this), getBids(OrdersRepository.this));
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                            }, error -> {
                            }));
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Writes the flag straight into the field, so inner subscribers can change it through the
     * instance.
     */
    static void setReady(OrdersRepository repository, boolean ready) {
        repository.ready = ready;
    }

    /**
     * Cancels the refresh timer, then runs refreshSubscriptions once after 45000 ms (45 s). It
     * runs on the Timer's own thread, not the main thread.
     */
    private void scheduleReload() {
        cancelRefreshTimer();
        // A new Timer is made on every call, because a Java Timer that has been cancelled cannot
        // schedule again.
        reloadTimer = new Timer();
        reloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // refreshSubscriptions runs on the Timer's thread, so anything it touches that
                // belongs to the UI must be posted to the main thread by its callers.
                refreshSubscriptions();
            }
        }, 45000);
    }

    /**
     * Replaces the stored futures balance outright, and null is accepted.
     */
    static void setFuturesBalance(OrdersRepository repository, FuturesBalanceResponse futuresBalance) {
        repository.futuresBalance = futuresBalance;
    }

    /**
     * Stores the time of the last request as given, with no check on its value.
     */
    static void setLastRequestTime(OrdersRepository repository, long lastRequestTime) {
        repository.lastRequestTime = lastRequestTime;
    }
}
