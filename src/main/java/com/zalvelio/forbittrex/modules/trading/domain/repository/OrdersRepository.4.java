/*
 * Keeps a live order book for one market and turns it into sorted, depth-limited bid and ask lists
 * for registered callbacks. startOrderBookUpdates calls loadOrderBook and connectSocket, and once
 * the socket reports ready it fetches a snapshot: a public request when the stored account type is
 * FUTURES, a signed request otherwise. The snapshot's price levels go into the shared askLevels
 * and bidLevels maps. Socket updates buffered earlier are replayed only when their sequence is
 * newer than the snapshot's, and applyBookMaps then receives both maps. buildOrderBook sorts
 * levels, sums running totals and notifies every listener, while failures reach listeners as a
 * null book with a GenericError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.os.Bundle;
import app.cache.ApiKeyProvider;
import app.FileCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCSocketInfoResponse;
import java.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import okhttp3.WebSocket;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import utils.AnalyticsLogger;
import util.LongFormat;
import util.RequestContext;

/**
 * Holds its shared instance in the static instance field; each request here observes on
 * AndroidSchedulers.mainThread(), so the subscriber bodies that change the book maps run on the
 * main thread.
 */
public class OrdersRepository {
    private static OrdersRepository instance;
    private static int API_SECRET_LENGTH = 36;
    private static int API_KEY_LENGTH = 24;
    /**
     * Holds OrderBookCallback entries; every built book and every snapshot failure goes to each of
     * them. It may be null, and each loop over it checks for that first.
     */
    private ArrayList listeners;
    private Context appContext = null;
    private SimpleDateFormat isoShortDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String accountId = null;
    private long serverTimeOffset;
    private long lastRequestTime = 0L;
    private long lastOrderTime;
    private long lastSyncTime = 0L;
    private boolean futuresMode = false;
    private KucoinApi publicApi;
    private KucoinApi alternateApi;
    private KucoinApi kucoinApi;
    private ArrayList openOrders2;
    /**
     * Holds KUCOrderBookUpdateResponse socket updates. A snapshot replays only those whose
     * sequence is greater than its own, and this code leaves them in the list after replay.
     */
    private ArrayList bufferedUpdates;
    private HashMap orderCache;
    private HashMap balanceMap;
    /**
     * Keyed by the price string exactly as received, with the size as a Double. A snapshot
     * overwrites levels with the same key but leaves other keys in place until resetSnapshot
     * clears the map.
     */
    private Map bidLevels;
    private Map askLevels;
    private Map askMap;
    private HashMap bookIndex;
    private Subscription balanceSubscription;
    private Subscription tickerSubscription;
    private Subscription socketSubscription;
    private Map balanceMap3;
    private ConcurrentHashMap futuresInfoMap;
    private ConcurrentHashMap exchangeInfoMap;
    private ConcurrentHashMap exchangeItems;
    /**
     * Both flags are reset to false by resetSnapshot and at the start of startOrderBookUpdates.
     * Once exchangeInfoLoaded is true, the socket-ready callback returns without fetching a
     * snapshot.
     */
    private boolean connecting = false;
    private boolean exchangeInfoLoaded = false;
    private boolean initialized2 = false;
    boolean bookLoaded = false;
    boolean bookReady = false;
    /**
     * Uses the locale held by RequestContext.instance. The cast requires that locale's number
     * instance to be a DecimalFormat.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    private ConcurrentHashMap balanceCache;

    /**
     * Sends a JSON ping whose id is the current time in milliseconds. A null socket is skipped,
     * and any exception from building or sending the message is caught and goes no further.
     */
    private void sendPing(WebSocket socket) {
        if (socket != null) {
            try {
                JSONObject pingMessage = new JSONObject();
                pingMessage.put("id", System.currentTimeMillis());
                pingMessage.put("type", "ping");
                socket.send(pingMessage.toString());
            } catch (Exception e) {

            }
        }
    }

    // Requests a private socket token for the spot and the futures account and opens a socket for each
    private void fetchSocketTokens() {
        ArrayList<String> modes = new ArrayList<>();
        modes.add("EXCHANGE");
        modes.add("FUTURES");

        // Each mode gets its own request. type is final so the anonymous subscriber can hand it to
        // openSocket.
        for (final String type : modes) {
            // Only EXCHANGE selects the spot host; every other value selects the futures host, and
            // the path is the same for both.
            String baseUrl = type.equalsIgnoreCase("EXCHANGE")?
                    "https://api.kucoin.com" :
                    "https://api-futures.kucoin.com";
            String path = "/api/v1/bullet-private";
            String url = baseUrl + path;
            // Credentials and the timestamp are read again on each pass, so each mode's signature
            // uses its own timestamp.
            String apiKey = ApiKeyProvider.getInstance(appContext).getApiKey();
            String secret = ApiKeyProvider.getInstance(appContext).getApiSecret();
            String passphrase = ApiKeyProvider.getInstance(appContext).getPassphrase();
            String timestamp = getAdjustedTimestamp();
            String method;
            if (type.equalsIgnoreCase("EXCHANGE")) {
                method = "POST";
            } else if (type.equalsIgnoreCase("MARGIN")) {
                method = "POST";
                path = "/api/v1/bullet-private";
            } else { // FUTURES
                method = "POST";
            }
            // The signature payload is timestamp, method and path joined with no separators and no
            // body.
            String payload = timestamp + method + path;
            String sign = hmacSha256Base64(payload, secret);

            // Passes the full URL to getPrivateApi(true). A null observable means no request is
            // made for this mode.
            Observable<KUCSocketInfoResponse> observable = getPrivateApi(true)
                    .getPrivateSocketInfo(apiKey, sign, timestamp, passphrase, url);
            if (observable != null) {
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<KUCSocketInfoResponse>() {
                            // Completion and errors are ignored, so a failed token request opens
                            // no socket for that mode and reports nothing.
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(KUCSocketInfoResponse response) {
                                // Needs data and a non-empty instance server list; only the first
                                // server's endpoint is used, together with the token.
                                if (response != null && response.getData() != null && response.getData().getInstanceServers() != null
                                        && !response.getData().getInstanceServers().isEmpty()) {
                                    String token = response.getData().getToken();
                                    String endpoint = ((KUCSocketInfoResponse.InstanceServersResponseObject) response.getData()
                                            .getInstanceServers().get(0)).getEndpoint();
                                    // The mode string is passed through to openSocket unchanged,
                                    // with null as the last argument.
                                    openSocket(OrdersRepository.this, endpoint, token, type, null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Sends the text as given; a null socket makes this do nothing.
     */
    private void sendMessage(WebSocket socket, String message) {
        if (socket != null) {
            socket.send(message);
        }
    }

    private void releaseResources() {
    }

    /**
     * True once the static instance field has been assigned.
     */
    public static boolean isInstantiated() {
        return instance != null;
    }

    private double unitPrice(String base, String quote) {
        return Double.valueOf("1");
    }

    /**
     * Drops the socket subscription and all book state, so the next snapshot starts from empty
     * maps. bufferedUpdates, askLevels and bidLevels are cleared with no null check, so they must
     * already exist.
     */
    private void resetSnapshot() {
        if (socketSubscription != null) {
            socketSubscription.unsubscribe();
        }

        bufferedUpdates.clear();

        askLevels.clear();
        bidLevels.clear();
        connecting = false;
        exchangeInfoLoaded = false;
    }
    /**
     * loadOrderBook runs first, then connectSocket, whose ready callback fetches the snapshot.
     * Both flags are cleared first so that a true exchangeInfoLoaded left from an earlier run does
     * not make that callback return early.
     */
    private void startOrderBookUpdates(
            final String baseCurrency, final String quoteCurrency,
            final String marketType) {
        connecting = false;
        exchangeInfoLoaded = false;

        loadOrderBook(baseCurrency, quoteCurrency, marketType);

        connectSocket(baseCurrency, quoteCurrency, marketType,
                new BooleanCallback() {
                    @Override
                    public void onReady(boolean ready) {
                        // The ready argument is never read; only exchangeInfoLoaded decides
                        // whether the snapshot is fetched.
                        if (!exchangeInfoLoaded) {
                            setFuturesStarted(OrdersRepository.this, true);
                        }
                        else {
                            return;
                        }
                        final OrdersRepository ordersRepository = OrdersRepository.this;
                        Context context = getAppContext(ordersRepository);
                        String accountType = ApiKeyProvider.getInstance(context).getMarketType();
                        final String symbolName = buildSymbol(baseCurrency, quoteCurrency);
                        // The account type stored in ApiKeyProvider picks the branch, not the
                        // marketType argument. It must not be null, and any value other than
                        // FUTURES takes the signed spot path.
                        if (accountType.equalsIgnoreCase("FUTURES")) {
                            String url = "https://api-futures.kucoin.com/api/v1/level2/snapshot?symbol=%1$s";
                            // The %1$s placeholder is replaced by symbolName, so the request asks
                            // for that one symbol's snapshot.
                            url = String.format(url, symbolName);
                            Observable<KUCOrderBookResponse> observable = getPublicApi().getOrderBook(url);
                            if (observable != null) {
                                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                                        subscribe(new Subscriber<KUCOrderBookResponse>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // A transport error sends a null book with a
                                                // GenericError to each listener, then
                                                // refreshTickerCache runs.
                                                if (listeners != null) {
                                                    for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                                        listener.onOrderBook(null, new GenericError());
                                                    }
                                                }
                                                refreshTickerCache(OrdersRepository.this);
                                            }

                                            @Override
                                            public void onNext(KUCOrderBookResponse response) {
                                                if (response != null && response.getData() != null) {
                                                    // Levels are first gathered into local maps and then
                                                    // merged with putAll, so prices missing from this
                                                    // snapshot keep their earlier sizes.
                                                    Map asks = new HashMap();
                                                    Map bids = new HashMap();
                                                    // collect the price levels by price
                                                    if (response.getData().getAsks() != null) {
                                                        for (ArrayList list : (ArrayList<ArrayList>) response.getData().getAsks()) {
                                                            // Each level is a list of price then size; shorter
                                                            // rows are skipped. The price stays a string key and
                                                            // only the size is parsed to a double.
                                                            if (list.size() > 1) {
                                                                String price = (String) list.get(0);
                                                                double size = Double.valueOf((String) list.get(1));
                                                                asks.put(price, size);
                                                            }
                                                        }
                                                    }
                                                    if (response.getData().getBids() != null) {
                                                        for (ArrayList list : (ArrayList<ArrayList>) response.getData().getBids()) {
                                                            if (list.size() > 1) {
                                                                String price = (String) list.get(0);
                                                                double size = Double.valueOf((String) list.get(1));
                                                                bids.put(price, size);
                                                            }
                                                        }
                                                    }
                                                    askLevels.putAll(asks);
                                                    bidLevels.putAll(bids);
                                                    if (bufferedUpdates != null) {
                                                        for (KUCOrderBookUpdateResponse pendingUpdate : (ArrayList<KUCOrderBookUpdateResponse>) bufferedUpdates) {
                                                            // Example: with a snapshot sequence of 500 and
                                                            // buffered updates 499, 501 and 502, only 501 and
                                                            // 502 are forwarded, in buffer order. Each buffered
                                                            // update must carry non-null data.
                                                            if (pendingUpdate.getData().getSequence() > response.getData().getSequence()) {
                                                                forwardOrderBookUpdate(OrdersRepository.this, pendingUpdate);
                                                            }
                                                        }
                                                    }
                                                    // Runs after the replay, so the maps passed on
                                                    // already include the newer updates. setSpotStarted
                                                    // is reached only when a snapshot has been applied.
                                                    applyBookMaps(OrdersRepository.this, askLevels, bidLevels);
                                                    setSpotStarted(OrdersRepository.this, true);
                                                } else {
                                                    // A null response or null data is reported to
                                                    // listeners exactly like a transport error.
                                                    if (listeners != null) {
                                                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                                            listener.onOrderBook(null, new GenericError());
                                                        }
                                                    }
                                                    refreshTickerCache(OrdersRepository.this);
                                                }
                                            }
                                        });
                            }
                        } else {

                            String apiKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                            String apiSecret = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                            String passphrase = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();
                            // Listeners receive an error, and no request is sent, when any of key,
                            // secret or passphrase is null or empty.
                            if (apiKey==null || apiKey.isEmpty() ||
                                    apiSecret==null || apiSecret.isEmpty() ||
                                    passphrase==null || passphrase.isEmpty()) {
                                    if (listeners != null) {
                                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                            listener.onOrderBook(null, new GenericError());
                                        }
                                    }
                                    return;
                            }
                            // The payload is timestamp + GET + path + query. The same query string
                            // is appended to the URL, so the signed text matches the path that is
                            // requested.
                            String timestamp = getAdjustedTimestamp();
                            String method = "GET";
                            String path = "/api/v3/market/orderbook/level2";
                            // A null or empty symbol drops the query from both the signature and
                            // the URL.
                            String paramString = (symbolName!=null && !symbolName.isEmpty()) ? "?symbol=" + symbolName : "";
                            String sign = timestamp + method + path + paramString;
                            sign = hmacSha256Base64(sign, apiSecret);
                            String url = "https://api.kucoin.com" + path + paramString;
                            Observable<KUCOrderBookResponse> observable = getPrivateApi(true).
                                    getPrivateOrderBook(apiKey ,sign, timestamp, passphrase, url);
                            if (observable != null) {
                                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                                        subscribe(new Subscriber<KUCOrderBookResponse>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                if (listeners != null) {
                                                    for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                                        listener.onOrderBook(null, new GenericError());
                                                    }
                                                }
                                                refreshTickerCache(OrdersRepository.this);
                                            }

                                            @Override
                                            public void onNext(KUCOrderBookResponse response) {
                                                if (response != null && response.getData() != null) {
                                                    // collect the price levels by price
                                                    if (response.getData().getAsks() != null) {
                                                        for (ArrayList list : (ArrayList<ArrayList>) response.getData().getAsks()) {
                                                            if (list.size() > 1) {
                                                                String price = (String) list.get(0);
                                                                double size = Double.valueOf((String) list.get(1));
                                                                // Unlike the futures branch, this branch writes
                                                                // levels straight into askLevels and bidLevels as
                                                                // they are read.
                                                                askLevels.put(price, size);
                                                            }
                                                        }
                                                    }
                                                    if (response.getData().getBids() != null) {
                                                        for (ArrayList list : (ArrayList<ArrayList>) response.getData().getBids()) {
                                                            if (list.size() > 1) {
                                                                String price = (String) list.get(0);
                                                                double size = Double.valueOf((String) list.get(1));
                                                                bidLevels.put(price, size);
                                                            }
                                                        }
                                                    }
                                                    // Uses the same replay rule as the futures branch:
                                                    // only updates whose sequence is greater than the
                                                    // snapshot's are forwarded.
                                                    if (bufferedUpdates != null) {
                                                        for (KUCOrderBookUpdateResponse pendingUpdate : (ArrayList<KUCOrderBookUpdateResponse>) bufferedUpdates) {
                                                            if (pendingUpdate.getData().getSequence() > response.getData().getSequence()) {
                                                                forwardOrderBookUpdate(OrdersRepository.this, pendingUpdate);
                                                            }
                                                        }
                                                    }
                                                    applyBookMaps(OrdersRepository.this, askLevels, bidLevels);
                                                    setSpotStarted(OrdersRepository.this, true);
                                                } else {
                                                    if (listeners != null) {
                                                        for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                                                            listener.onOrderBook(null, new GenericError());
                                                        }
                                                    }
                                                    refreshTickerCache(OrdersRepository.this);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    /**
     * Receives either a built book with a null error, or a null book with a GenericError.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse orderBookResponse, GenericError genericError);
    }

    public interface BooleanCallback {
        void onReady(boolean ready);
    }

    // add the log event of the trade done
    private void logTradeEvent(String marketType, String quoteCurrency, String baseCurrency, double quantity, double total, String orderType) {
        // A null or unmatched market type keeps the trade_exchange name. Example: base ABC, quote
        // XYZ and FUTURES log trade_futures with the symbol ABC-XYZ.
        String eventName = "trade_exchange";
        if (marketType!=null && marketType.equalsIgnoreCase("EXCHANGE")) {
            eventName = "trade_exchange";
        } else if (marketType!=null && marketType.equalsIgnoreCase("MARGIN")) {
            eventName = "trade_margin";
        } else if (marketType!=null && marketType.equalsIgnoreCase("FUTURES")) {
            eventName = "trade_futures";
        }
        String symbol = baseCurrency + "-" + quoteCurrency;
        Bundle parameters = new Bundle();
        parameters.putString("symbol", symbol);
        parameters.putDouble("amount", quantity);  // Amount of the trade
        parameters.putDouble("total", total); // Total value
        parameters.putString("type", orderType);
        AnalyticsLogger.logEvent(appContext, eventName, parameters);
    }

    /**
     * Orders OrderBookItem objects by price, lowest first. Equal prices compare as 0, and since
     * Collections.sort is stable they keep their existing order.
     */
    public class AscendingPriceComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareAscending((OrderBookItem) first, (OrderBookItem) second);
        }

        public int compareAscending(OrderBookItem first, OrderBookItem second) {
            if (first.getPrice() < second.getPrice()) {
                return -1;
            } else {
                return first.getPrice() > second.getPrice() ? 1 : 0;
            }
        }
    }

    /**
     * Orders items by price, highest first, with equal prices comparing as 0.
     */
    public class DescendingPriceComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareDescending((OrderBookItem) first, (OrderBookItem) second);
        }

        public int compareDescending(OrderBookItem first, OrderBookItem second) {
            if (first.getPrice() > second.getPrice()) {
                return -1;
            } else {
                return first.getPrice() < second.getPrice() ? 1 : 0;
            }
        }
    }

    /**
     * Turns the price maps into sorted items with running totals and sends them to every listener.
     * Levels with a size of 0 or less are dropped, and nothing is sent when either side ends up
     * empty.
     */
    private void buildOrderBook(Map asks, Map bids) {
        OrderBookResponse orderBookResponse = new OrderBookResponse();
        ArrayList<OrderBookItem> allAskItems = new ArrayList<>();
        ArrayList<OrderBookItem> bidItems = new ArrayList<>();
        if (asks != null) {
            for (Map.Entry<String, Double> entry : (Set<Map.Entry>) asks.entrySet()) {
                String strPrice = entry.getKey();
                Double baseQty = entry.getValue();
                if (baseQty > 0.0) {

                    OrderBookItem item = new OrderBookItem();
                    item.setPriceText(strPrice);
                    // Keeps the original price text for display and the parsed double for sorting
                    // and for the price limit.
                    item.setPrice(Double.valueOf(strPrice));
                    item.setQuantity(baseQty);
                    allAskItems.add(item);
                }
            }
        }

        if (bids != null) {
            for (Map.Entry<String, Double> entry : (Set<Map.Entry>) bids.entrySet()) {
                String strPrice = entry.getKey();
                Double baseQty = entry.getValue();
                if (baseQty > 0.0) {

                    OrderBookItem item = new OrderBookItem();
                    item.setPriceText(strPrice);
                    item.setPrice(Double.valueOf(strPrice));
                    item.setQuantity(baseQty);
                    bidItems.add(item);
                }
            }
        }
        if (bidItems.size()>0 && allAskItems.size()>0) {
            // sort by price
            Collections.sort(allAskItems, new AscendingPriceComparator());
            Collections.sort(bidItems, new DescendingPriceComparator());

            // accumulate the quantities of up to 101 highest bids
            ArrayList<OrderBookItem> displayedBids = new ArrayList<>();
            ArrayList<OrderBookItem> askItems = new ArrayList<>();
            // Covers indices 0 to at most 100, so up to 101 bids are used; a single bid gives a
            // lastIndex of 0.
            int lastIndex = Math.min(bidItems.size()-1, 100);
            float aggregate = 0;
            for (int i = 0; i <= lastIndex; i++) {
                OrderBookItem storedItem = bidItems.get(i);
                aggregate += storedItem.getQuantity();
                storedItem.setTotal(aggregate);
                displayedBids.add(storedItem);
            }
            // Reversed so the lowest shown bid comes first and the highest bid, which has the
            // smallest total, comes last. Example: bids 100 (2), 99 (1) and 97 (4) get totals 2, 3
            // and 7 and are shown as 97, 99, 100.
            Collections.reverse(displayedBids);

            // keep the asks as far above the mid price as the lowest shown bid lies below it
            double highestBid = bidItems.get(0).getPrice();
            double lowestBid = displayedBids.get(0).getPrice();
            double midPrice = (allAskItems.get(0).getPrice() + highestBid) / 2.0;
            // Continuing the example with a lowest ask of 101: mid = (101 + 100) / 2 = 100.5 and
            // maxAskPrice = 100.5 + (100.5 - 97) = 104. The limit equals lowest ask + highest bid
            // - lowest shown bid, so it is never below the lowest ask, which is always kept.
            double maxAskPrice = midPrice + (midPrice - lowestBid);
            aggregate = 0;
            // Asks are ascending, so the first price above the limit ends the loop. With asks 101,
            // 103 and 106 the first two are kept and 106 stops it, and their totals run upward
            // from the lowest ask.
            for (int i = 0; i < allAskItems.size(); i++) {
                OrderBookItem askItem = allAskItems.get(i);
                if (askItem.getPrice() <= maxAskPrice) {
                    aggregate += askItem.getQuantity();
                    askItem.setTotal(aggregate);
                    askItems.add(askItem);
                }
                else {
                    break;
                }
            }

            orderBookResponse.setAsks(askItems);
            orderBookResponse.setBids(displayedBids);

            if (listeners != null) {
                for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                    listener.onOrderBook(orderBookResponse, null);
                }
            }
        }
    }

    /**
     * Stops the balance and ticker subscriptions, skipping any that are null. It then empties
     * balanceMap, which must already exist.
     */
    private void cancelSubscriptions() {
        if (balanceSubscription != null) {
            balanceSubscription.unsubscribe();
        }
        if (tickerSubscription != null) {
            tickerSubscription.unsubscribe();
        }
        balanceMap.clear();
    }

}
