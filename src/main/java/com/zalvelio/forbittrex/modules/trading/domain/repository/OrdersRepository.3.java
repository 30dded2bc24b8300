/*
 * Holds the trading state for one exchange connection: open orders, order book maps, balances,
 * sockets, Rx subscriptions and a poll timer, with a static field for a shared instance.
 * refreshReferenceTicker chooses a ticker pair from the trading mode that ApiKeyProvider reports.
 * It fetches that pair through getTicker on an I/O thread and hands the result to applyTicker on
 * the main thread, passing null when the call fails. applyOrderBookUpdate merges depth messages
 * into ask and bid maps keyed by price text. Package-level static helpers read and set private
 * fields and call private methods, so other code in the package can drive reconnects, order checks
 * and book updates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import androidx.core.util.Pair;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderBookUpdateResponse;

import app.cache.ApiKeyProvider;
import storage.FileCache;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import util.LongFormat;
import util.Logger;
import util.RequestContext;

public class OrdersRepository {

    /**
     * Key length in characters, returned by getApiKeyLength; the field is static but not final, so
     * any code in the class can reassign it.
     */
    private static int API_KEY_LENGTH = 24;
    private static int API_SECRET_LENGTH = 36;
    private static OrdersRepository instance;
    private ArrayList openOrders;
    private ArrayList listeners;
    /**
     * Raw-typed map that getBookIndex returns directly, so callers work on this same instance.
     */
    private HashMap bookIndex;
    private WebSocket publicSocket;
    private WebSocket privateSocket;
    private Subscription tickerSubscription;
    private Subscription socketSubscription;
    private Subscription balanceSubscription;
    private Timer pollTimer;
    private String currentSymbol;
    /**
     * Concurrent map, so balance entries can be read and written from the I/O and main threads
     * without outside locking; getBalanceCache hands out the live map.
     */
    private ConcurrentHashMap balanceCache;
    private ConcurrentHashMap futuresSymbolsByBase;
    private long serverTimeOffset;
    private FuturesBalanceResponse futuresBalance;
    private Context appContext = null;
    /**
     * The quoted 'Z' is printed as a literal letter, not as a zone offset, and the formatter uses
     * the default time zone unless one is set on it.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Month abbreviation plus two-digit day, both in the default locale; SimpleDateFormat keeps
     * mutable state, so sharing one instance across threads needs outside coordination.
     */
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * The format follows RequestContext.instance.locale, so the decimal separator depends on that
     * locale.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    /**
     * Same pattern as isoDateFormat but held as a separate formatter instance.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String accountId = null;
    /**
     * Starts at 0 and is read by other package code through getLastRequestTime.
     */
    private long lastRequestTime = 0L;
    /**
     * Created with the object, so getBalanceListeners returns a list rather than null unless the
     * field is reassigned.
     */
    private ArrayList balanceListeners = new ArrayList<>();
    private FavoriteItem selectedFavorite = null;
    private boolean initialized = false;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor prefsEditor = null;
    boolean apiKeysAreValid = false;
    boolean balanceLoaded = false;
    String statusMessage = "";
    private boolean privateConnected = false;
    private boolean futuresMode = false;
    private KucoinApi kucoinApi;
    private KucoinApi orderApi;
    private KucoinApi publicApi;

    /**
     * Callbacks for an order's lifecycle, handed to checkOrderStatus through callCheckOrderStatus.
     */
    public interface OrderStatusListener {
        void onOrderCreated(OrderDetailResponse order);

        void onOrderUpdated(OrderDetailResponse order);

        void onOrderFinished(OrderDetailResponse order);
    }

    /**
     * Reads the field once into a local, then nulls it after cancelling, so a second call does
     * nothing. A cancelled Timer drops its pending tasks and cannot be scheduled again, so polling
     * needs a new Timer.
     */
    private void cancelPollTimer() {
        Timer timer = pollTimer;
        if (timer != null) {
            timer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Static setters let other package code assign private fields directly, with no checks on the
     * values.
     */
    static void setTickerSubscription(OrdersRepository repository, Subscription subscription) {
        repository.tickerSubscription = subscription;
    }

    static void setAccountId(OrdersRepository repository, String accountId) {
        repository.accountId = accountId;
    }

    static void setPrivateConnected(OrdersRepository repository, boolean connected) {
        repository.privateConnected = connected;
    }

    static void setFuturesMode(OrdersRepository repository, boolean futuresMode) {
        repository.futuresMode = futuresMode;
    }

    static void setPublicSocket(OrdersRepository repository, WebSocket socket) {
        repository.publicSocket = socket;
    }

    // Loads the BTC ticker for the current trading mode and hands it on (null on failure)
    private void refreshReferenceTicker() {
        try {
            // A null mode would throw at equalsIgnoreCase; the outer catch absorbs that, so no
            // ticker is requested and applyTicker is not called.
            String tradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
            boolean isExchange = tradingMode.equalsIgnoreCase("EXCHANGE");
            String baseCurrency = "BTC";
            String quoteCurrency = "USDT";
            // EXCHANGE and MARGIN keep BTC/USDT. FUTURES keeps USDT and swaps the base for
            // normalizeSymbol("BTC", "FUTURES"). Any other mode passes empty strings for both
            // currencies.
            if (!isExchange && !tradingMode.equalsIgnoreCase("MARGIN")) {
                if (tradingMode.equalsIgnoreCase("FUTURES")) {
                    baseCurrency = normalizeSymbol("BTC", "FUTURES");
                } else {
                    baseCurrency = "";
                    quoteCurrency = "";
                }
            }
            // Quote goes before base in the call. The work runs on the io scheduler and the result
            // is delivered on the main thread, so applyTicker always runs there. The Subscription
            // is not stored, so nothing here can cancel it.
            getTicker(quoteCurrency, baseCurrency, true, tradingMode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Pair>() {
                @Override
                public void onNext(Pair pair) {
                    // A null pair and a pair with a null first value both lead to
                    // applyTicker(null), the same as a stream error.
                    if (pair != null) {
                        Object first = pair.first;
                        if (first != null) {
                            OrdersRepository.applyTicker(OrdersRepository.this, (TickerResponse) first);
                            return;
                        }
                    }
                    OrdersRepository.applyTicker(OrdersRepository.this, null);
                }

                @Override
                public void onError(Throwable error) {
                    OrdersRepository.applyTicker(OrdersRepository.this, null);
                }

                @Override
                public void onCompleted() {}
            });
        } catch (Exception ignored) {}
    }

    // Applies either a single "price,side,size" change or full ask/bid lists to the book
    private void applyOrderBookUpdate(KUCOrderBookUpdateResponse response) {
        // Does nothing when the response or its data is null.
        if (response != null && response.getData() != null) {
            String change = response.getData().getChange();
            if (change != null) {
                // A change such as "0.5,buy,2" gives price "0.5", side "buy" and size 2.0, and the
                // result is bids.put("0.5", 2.0). Keys are the raw price text, so "0.5" and "0.50"
                // are separate levels. Size text that is not a number throws NumberFormatException
                // out of this method.
                String[] parts = change.split(",");
                if (parts.length >= 2) {
                    String price = parts[0];
                    String side = parts[1];
                    double size = Double.valueOf(parts[2]);
                    if (side != null) {
                        // Sides match case-insensitively: buy goes to bids, sell to asks, and any
                        // other side is ignored. A size of zero is stored as a 0.0 level rather
                        // than removing the price.
                        if (side.equalsIgnoreCase("buy")) {
                            Map map = bids;
                            if (map != null) {
                                map.put(price, size);
                            }
                        } else if (side.equalsIgnoreCase("sell")) {
                            Map map = asks;
                            if (map != null) {
                                map.put(price, size);
                            }
                        }
                    }
                }
            } else {
                // Without a change string, each entry in the asks list is read as [price, size,
                // ...]. Entries with fewer than two items are skipped, and a repeated price
                // overwrites the earlier size.
                if (asks != null && response.getData().getChanges().getAsks() != null) {
                    for (ArrayList level : (ArrayList<ArrayList>) response.getData().getChanges().getAsks()) {
                        if (level.size() >= 2) {
                            String price = (String) level.get(0);
                            double size = Double.valueOf((String) level.get(1));
                            asks.put(price, size);
                        }
                    }
                }
                // Bids are merged after asks, using the same entry rules.
                if (bids != null && response.getData().getChanges().getBids() != null) {
                    for (ArrayList level : (ArrayList<ArrayList>) response.getData().getChanges().getBids()) {
                        if (level.size() >= 2) {
                            String price = (String) level.get(0);
                            double size = Double.valueOf((String) level.get(1));
                            bids.put(price, size);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static bridges from here on give other package code access to private methods and fields of
     * a given repository; they add no checks of their own.
     */
    static void callCloseConnections(OrdersRepository repository) {
        repository.closeConnections();
    }

    /**
     * Returns the live map, not a copy.
     */
    static HashMap getBookIndex(OrdersRepository repository) {
        return repository.bookIndex;
    }

    static void callRefreshPrivateState(OrdersRepository repository) {
        repository.refreshPrivateState();
    }

    /**
     * Returns requestSymbols' Observable unsubscribed, so no request runs until the caller
     * subscribes.
     */
    static Observable callRequestSymbols(OrdersRepository repository, String market, boolean useCache) {
        return repository.requestSymbols(market, useCache);
    }

    static boolean getDemoMode(OrdersRepository repository) {
        return repository.demoMode;
    }

    static FuturesBalanceResponse getFuturesBalance(OrdersRepository repository) {
        return repository.futuresBalance;
    }

    static void callScheduleReconnect(OrdersRepository repository) {
        repository.scheduleReconnect();
    }

    static long getLastRequestTime(OrdersRepository repository) {
        return repository.lastRequestTime;
    }

    static void callUpdateOrderBook(OrdersRepository repository, Map askLevels, Map bidLevels) {
        repository.updateOrderBook(askLevels, bidLevels);
    }

    /**
     * Returns the live list, so listeners added by callers are registered on this repository.
     */
    static ArrayList getBalanceListeners(OrdersRepository repository) {
        return repository.balanceListeners;
    }

    /**
     * Forwards one trade's symbol, side, order id, price, size and time text unchanged to
     * handleTrade.
     */
    static void callHandleTrade(OrdersRepository repository, String symbol, String side, String orderId, double price, double size, String time) {
        repository.handleTrade(symbol, side, orderId, price, size, time);
    }

    static void callSubscribeChannel(OrdersRepository repository, WebSocket socket, String topic) {
        repository.subscribeChannel(socket, topic);
    }

    static long getServerTimeOffset(OrdersRepository repository) {
        return repository.serverTimeOffset;
    }

    static void callSendPing(OrdersRepository repository, WebSocket socket) {
        repository.sendPing(socket);
    }

    static boolean callShouldReconnect(OrdersRepository repository) {
        return repository.shouldReconnect();
    }

    /**
     * Exposes the same concurrent map the repository writes balances into.
     */
    static ConcurrentHashMap getBalanceCache(OrdersRepository repository) {
        return repository.balanceCache;
    }

    static void callCheckOrderStatus(OrdersRepository repository, String orderId, String symbol, String market, OrderStatusListener listener) {
        repository.checkOrderStatus(orderId, symbol, market, listener);
    }

    static void callRefreshReferenceTicker(OrdersRepository repository) {
        repository.refreshReferenceTicker();
    }

    /**
     * Lets package code feed depth messages into applyOrderBookUpdate, for example from a socket
     * callback.
     */
    static void callApplyOrderBookUpdate(OrdersRepository repository, KUCOrderBookUpdateResponse response) {
        repository.applyOrderBookUpdate(response);
    }

    static WebSocket getPrivateSocket(OrdersRepository repository) {
        return repository.privateSocket;
    }

    /**
     * Reads the current value of the static, non-final key length.
     */
    static int getApiKeyLength() {
        return API_KEY_LENGTH;
    }
}
