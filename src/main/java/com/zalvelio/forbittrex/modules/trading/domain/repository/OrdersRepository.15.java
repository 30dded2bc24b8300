/*
 * Keeps cached market metadata, balances and listeners for a trading screen, and wraps signed
 * calls to the exchange's futures API in RxJava Observables. Most fetch methods return an
 * Observable whose subscribe action reads API credentials from ApiKeyProvider or from a passed
 * APICredentials, signs the request and emits a result followed by completion. Failures are
 * reported as GenericError values in onNext rather than through onError. The futures balance path
 * sends one overview request per distinct settle currency, zips the replies and stores the merged
 * balance, so repeat calls within 11 seconds can be answered from that cache. Lookups such as
 * getMaxLeverage, isFuturesEnabled and getSymbolInfo read the spot and futures info maps, and they
 * return zero, false or a bare placeholder item when a symbol is not there.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

import util.RequestContext;
import util.LongFormat;

public class OrdersRepository {
    private TickerResponse lastTicker;
    private Timer refreshTimer;
    /**
     * Holds the OrderDetailCallback listeners that addListener registers, with no duplicates.
     */
    private ArrayList openOrders;
    private WebSocket spotWebSocket;
    private WebSocket futuresWebSocket;
    private ArrayList cachedList;
    private HashMap symbolMap;
    /**
     * Gates hasApiCredentials: stored keys count only while this flag is true.
     */
    private boolean enabled;
    /**
     * Spot instrument info keyed by symbol, such as "BTC-USDT". getSymbolInfo and getMaxLeverage
     * look symbols up here for non-futures trading types.
     */
    private ConcurrentHashMap exchangeItems;
    /**
     * Futures contract info keyed by contract symbol, such as "XBTUSDTM". It is read by
     * getMaxLeverage, isFuturesEnabled, getSymbolInfo and getFuturesSymbols.
     */
    private ConcurrentHashMap futuresInfoMap;
    private ConcurrentHashMap priceMap;
    private ConcurrentHashMap positionMap;
    private long lastUpdateTime;
    private Context appContext = null;
    /**
     * Number formatting follows the locale held by RequestContext.instance, not the device
     * default.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    private SharedPreferences preferences = null;
    private KucoinApi exchangeApi;
    private KucoinApi futuresApi;
    private KucoinApi customApi;

    /**
     * Receives the three order outcomes: cancelled, filled, and removed from the detail list. Each
     * callback gets the order's detail response.
     */
    public interface OrderDetailCallback {
        void onOrderCancelled(OrderDetailResponse response);
        void onOrderFilled(OrderDetailResponse response);
        void onDetailRemoved(OrderDetailResponse response);
    }

    /**
     * Emits null when the exchange accepts the change or reports that the mode is already set, and
     * emits a GenericError otherwise. Only base, quote and marginMode shape the request.
     */
    public Observable changeMarginMode(String marginMode, String base, String quote, String settleCurrency, String positionSide, String leverage) {
        return Observable.create(new Observable.OnSubscribe() {
            // The raw OnSubscribe hands over an Object, so it is cast and forwarded to the typed
            // overload that does the work. The other Observables in this class use the same
            // pattern.
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {
                // Credentials come from the stored default key set in ApiKeyProvider, not from a
                // selected account.
                String apiKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                String privateKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                String pph = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiPassphrase();
                String symbol = buildSymbol(base, quote, "FUTURES");
                // Any value other than "CROSS", compared without regard to case, is sent as
                // "ISOLATED". For example, "cross" becomes CROSS, while "isolated" or "" becomes
                // ISOLATED.
                String mode = "CROSS";
                if (!marginMode.equalsIgnoreCase("CROSS")) {
                    mode = "ISOLATED";
                }

                JSONObject params = new JSONObject();
                try {
                    params.put("symbol", symbol);
                    params.put("marginMode", mode);
                }
                catch (Exception e) { }

                // Newlines are stripped so that the signed text matches the body bytes that are
                // actually sent.
                String body = params.toString().replace("\n", "");
                String timestamp = getAdjustedTimestamp();
                // The signature covers timestamp, method, path and body in that order, joined with
                // no separators, and is computed as HMAC-SHA256 with the API secret,
                // Base64-encoded. Changing the path or the body after this line would make the
                // signature invalid.
                String signature = hmacSha256Base64(timestamp + "POST/api/v2/position/changeMarginMode" + body, privateKey);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
                String url = "https://api-futures.kucoin.com/api/v2/position/changeMarginMode";

                Observable observable = getApi(true).postSigned(apiKey, signature, timestamp, pph, url, requestBody);
                if (observable != null) {
                    observable.subscribe(new Subscriber<KUCAPIResponseBaseObject>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            GenericError error = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    // The error body's "msg" field drives the outcome. If the body
                                    // cannot be read or parsed, the catch below leaves a
                                    // GenericError without a message.
                                    JSONObject jObjError = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                    // The exchange reports an unchanged mode as an error; treat it as success
                                    if (jObjError.getString("msg").contains("No need to change")) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                        return;
                                    }
                                    error.setMessage(jObjError.getString("msg"));
                                }
                            }
                            catch (Exception ex) {

                            }
                            subscriber.onNext(error);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(KUCAPIResponseBaseObject response) {
                            // A reply that arrives is taken as success and emits null. Only a null
                            // reply becomes a GenericError.
                            GenericError error = response == null ? new GenericError() : null;
                            subscriber.onNext(error);
                            subscriber.onCompleted();
                        }
                    });
                }
                else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * A rate stored in preferences under "base_quote" wins. For example, "BTC_USDT" stored as
     * "0.5" yields 0.5. A stored value that cannot be parsed leaves the default of 1, and a
     * missing key falls back to unitPrice.
     */
    public double getMultiplier(String base, String quote) {
        double toBaseRate = Double.valueOf("1");

        String pairKey = base + "_" + quote;

        if (preferences.contains(pairKey)) {
            try {
                String multiplier = preferences.getString(pairKey, "1");
                toBaseRate = Double.valueOf(multiplier);
            }
            catch (Exception e) { }
        }
        else {
            toBaseRate =  unitPrice(base, quote);
        }

        return  toBaseRate;
    }

    public Observable fetchFuturesBalance(int selectedAccount, boolean isFuturesAccount, boolean forceUpdate, String currency) {
        return fetchFuturesBalanceWith(selectedAccount, isFuturesAccount, forceUpdate, currency, null);
    }

    public Observable fetchFundingRate(String symbol) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {

            }
        });
    }

    /**
     * Returns 0 when the info map for the chosen market is null or has no entry for the built
     * symbol.
     */
    public int getMaxLeverage(String baseCurrency, String quoteCurrency, double amount, String tradingType) {

        int maxLeverage = 0;
        // A null or empty trading type falls back to the one stored in ApiKeyProvider.
        if (tradingType == null || tradingType.isEmpty()) {
            tradingType = ApiKeyProvider.getInstance(appContext).getTradingType();
        }

        String symbol = buildSymbol(baseCurrency, quoteCurrency, tradingType);
        if (tradingType != null && tradingType.equalsIgnoreCase("FUTURES")) {
            if (futuresInfoMap != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUTURES");
                maxLeverage = item != null ? item.getMaxLeverage() : 0;
            }
        }
        else {
            if (exchangeItems != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "EXCHANGE");
                maxLeverage = item != null ? item.getMaxLeverage() : 0;
            }
        }

        return maxLeverage;
    }

    /**
     * Each emission is a Pair of balance and error. Success carries (balance, null) and every
     * failure carries (null, error), so callers check the second element.
     */
    public Observable fetchFuturesBalanceWith(int selectedAccount, boolean isFuturesAccount, boolean forceUpdate, String currency, APICredentials cr) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {
                String apiKey = null;
                String privateKey = null;
                String pph = null;
                KucoinApi keyApi = null;

                // Passed credentials get their own API client from createApi. If none can be
                // built, the result is an error with no code.
                if (cr != null) {
                    apiKey = cr.getApiKey();
                    privateKey = cr.getApiSecret();
                    pph = cr.getPassphrase();
                    keyApi = createApi(cr);
                    if (keyApi == null) {
                        GenericError ge = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, ge));
                        subscriber.onCompleted();
                        return;
                    }
                }
                else {
                    // Without passed credentials, the account index selects either the futures key
                    // set or the regular account key set, and the shared client is used.
                    apiKey = isFuturesAccount ? ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getFuturesApiKey(selectedAccount) : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getAccountApiKey(selectedAccount);
                    privateKey = isFuturesAccount ? ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getFuturesApiSecret(selectedAccount) : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getAccountApiSecret(selectedAccount);
                    pph = isFuturesAccount ? ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getFuturesPassphrase(selectedAccount) : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getAccountPassphrase(selectedAccount);
                    keyApi = getApi(true);
                }

                // A blank key yields ERROR_CODE_1002 before any request is sent.
                if (LongFormat.isBlank(apiKey)) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                // Reuse the cached balance of the stored keys when it was refreshed less than 11
                // seconds ago, unless a refresh is forced or other credentials are passed
                double epoch = System.currentTimeMillis()/1000;
                if (!forceUpdate && cr == null && getLastSyncTime(OrdersRepository.this) > (epoch - 11)) {
                    // The cached balance gets the item list from getOrderHistory, which onNext
                    // below fills on each successful fetch.
                    getFuturesBalance(OrdersRepository.this).setBalances(getOrderHistory(OrdersRepository.this));
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(getFuturesBalance(OrdersRepository.this), null));
                    subscriber.onCompleted();
                    return;
                }

                ArrayList<String> currencyList = new ArrayList<>();

                // Settle currencies are collected once each from the values of getDepthMap. Two
                // contracts settled in USDT therefore cause a single USDT overview request.
                for (Map.Entry entry : (Set<Map.Entry>) getDepthMap(OrdersRepository.this).entrySet()) {
                    ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                    if (!currencyList.contains(item.getSettleCurrency())) {
                        currencyList.add(item.getSettleCurrency());
                    }
                }

                List<Observable<CurrencyBalanceItem>> observableList = new ArrayList<>();
                for (String settleCurrency : currencyList) {
                    observableList.add(fetchFuturesOverview(selectedAccount, settleCurrency, apiKey, privateKey, pph, keyApi));
                }

                // With no contract loaded there is nothing to zip, and an empty zip emits nothing.
                if (observableList.isEmpty()) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, new GenericError()));
                    subscriber.onCompleted();
                    return;
                }

                // zip passes one result per source in the order of observableList, and this
                // function casts each result to CurrencyBalanceItem.
                FuncN funcN = new FuncN<ArrayList<CurrencyBalanceItem>>() {
                    @Override
                    public ArrayList<CurrencyBalanceItem> call(Object... args) {
                        ArrayList<CurrencyBalanceItem> currencyBalanceItems = new ArrayList<>();
                        for (Object o : args) {
                            currencyBalanceItems.add((CurrencyBalanceItem) o);
                        }

                        return currencyBalanceItems;
                    }
                };

                // The requests run on the io scheduler, and the outcome is delivered on the
                // Android main thread.
                Observable.zip(observableList, funcN)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ArrayList<CurrencyBalanceItem>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        // HTTP 429 maps to ERROR_CODE_0429 with the localized
                                        // rate-limit message, and the body is not parsed.
                                        if (((HttpException) throwable).code() == 429) {
                                            error = new GenericError("ERROR_CODE_0429");
                                            error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                        }
                                        else {
                                            JSONObject jObjError = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                            String errorMessage = jObjError.getString("msg");
                                            // A rejected timestamp is reported as a nonce error.
                                            // syncServerTime runs only after the caller has
                                            // received the error, so a later attempt can sign with
                                            // corrected time.
                                            if (errorMessage != null && errorMessage.contains("KC-API-TIMESTAMP")) {
                                                error = new GenericError();
                                                error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.generic_data_error) + " (nonce)");
                                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                                                subscriber.onCompleted();
                                                syncServerTime();
                                                return;
                                            }
                                            else if (errorMessage != null && (errorMessage.contains("KC-API-KEY") ||
                                                    errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE"))) {
                                                error = new GenericError();
                                                error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                                                subscriber.onCompleted();
                                                return;
                                            }
                                            else if (errorMessage != null && errorMessage.contains("To activate trading")) {
                                                error.setMessage(getAppContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                            }
                                            else {
                                                error.setMessage(errorMessage);
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex) {

                                }
                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<CurrencyBalanceItem> balanceItems) {
                                FuturesBalanceResponse balance = new FuturesBalanceResponse();
                                ArrayList<CurrencyBalanceItem> currencyBalanceItems = new ArrayList<>();

                                // The list is cleared and refilled with the same non-null items as
                                // the new balance, which keeps the cache path above in step with
                                // the last fetch.
                                getOrderHistory(OrdersRepository.this).clear();
                                if (balanceItems != null) {
                                    for (CurrencyBalanceItem item : balanceItems) {
                                        if (item != null) {
                                            currencyBalanceItems.add(item);
                                            getOrderHistory(OrdersRepository.this).add(item);
                                        }
                                    }
                                }
                                balance.setBalances(currencyBalanceItems);
                                // Currency and secondary currency come from the stored settings,
                                // not from the currency argument.
                                balance.setCurrency(ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getCurrencyFor("FUTURES"));
                                balance.setSecondaryCurrency(ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getSecondaryCurrency());
                                setFuturesBalance(OrdersRepository.this, balance);
                                // A balance of other credentials leaves the cache expired, so the
                                // stored keys' next fetch does not reuse it.
                                setLastEventTime(OrdersRepository.this, cr == null ? System.currentTimeMillis()/1000 : 0);
                                subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(balance, null));
                                subscriber.onCompleted();
                            }
                        });
            }
        });
    }

    public Observable placeOrder(double volume,
                                 double price,
                                 double stopPrice,
                                 String type,
                                 String side,
                                 String symbol,
                                 String marginMode) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {

            }
        });
    }

    /**
     * Uses the selected futures account or the selected regular account, depending on which kind
     * is marked selected, and passes no currency.
     */
    public Observable fetchFuturesBalanceFor(boolean forceUpdate, APICredentials user) {
        boolean isFuturesAccount = ApiKeyProvider.getInstance(appContext).isFuturesAccountSelected();
        return fetchFuturesBalanceWith((isFuturesAccount ? ApiKeyProvider.getInstance(appContext).getSelectedFuturesAccount() : ApiKeyProvider.getInstance(appContext).getSelectedAccount()),
                isFuturesAccount, forceUpdate, null, user);
    }

    public String normalizeSymbol(String symbol, String tradingType) {
        tradingType.equalsIgnoreCase("FUTURES");
        return symbol;
    }

    public boolean supportsFuturesOrders() {
        return false;
    }

    public Observable fetchOrdersWith(int selectedAccount, boolean isFuturesAccount, boolean forceUpdate, APICredentials user) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {

            }
        });
    }

    public void stopStreaming() {

    }

    /**
     * Null listeners are ignored, and an equal listener already in the list is not added again.
     */
    public void addListener(OrderDetailCallback listener) {
        if (listener != null) {
            if (!openOrders.contains(listener)) { openOrders.add(listener); }
        }
    }

    /**
     * EXCHANGE and MARGIN both resolve to the spot "BTC-USDT" entry, and FUTURES resolves to
     * "XBTUSDTM". A null type is treated as EXCHANGE.
     */
    public ExchangeInfoItem getSymbolInfo(String tradingType) {
        ExchangeInfoItem item = new ExchangeInfoItem();
        if (tradingType == null) {
            tradingType = "EXCHANGE";
        }
        item.setMarketType(tradingType);

        // When the symbol is found, the looked-up item replaces the new one, so the market type
        // set above applies only to the placeholder. Any other type returns a placeholder with no
        // symbol.
        if (tradingType.equalsIgnoreCase("EXCHANGE")) {
            if (exchangeItems.containsKey("BTC-USDT")) {
                item = findExchangeInfo("BTC-USDT", "EXCHANGE");
            }
            else {
                item.setSymbol("BTC-USDT");
            }
        }
        else if (tradingType.equalsIgnoreCase("MARGIN")) {
            if (exchangeItems.containsKey("BTC-USDT")) {
                item = findExchangeInfo("BTC-USDT", "EXCHANGE");
            }
            else {
                item.setSymbol("BTC-USDT");
            }
        }
        else if (tradingType.equalsIgnoreCase("FUTURES")) {
            if (futuresInfoMap.containsKey("XBTUSDTM")) {
                item = findExchangeInfo("XBTUSDTM", "FUTURES");
            }
            else {
                item.setSymbol("XBTUSDTM");
            }
        }

        return item;
    }

    public boolean isTradable(String symbol) {
        return isTradableOn("", symbol);
    }

    /**
     * Chooses the account index in the same way as fetchFuturesBalanceFor.
     */
    public Observable fetchOrdersFor(boolean forceUpdate, APICredentials user) {
        boolean isFuturesAccount = ApiKeyProvider.getInstance(appContext).isFuturesAccountSelected();
        return fetchOrdersWith((isFuturesAccount ? ApiKeyProvider.getInstance(appContext).getSelectedFuturesAccount() : ApiKeyProvider.getInstance(appContext).getSelectedAccount()),
                isFuturesAccount, forceUpdate, user);
    }

    /**
     * All three stored values must be non-null and non-empty, and enabled must be true. For
     * example, a key and secret without a passphrase give false.
     */
    public boolean hasApiCredentials() {
        String apiKey = ApiKeyProvider.getInstance(appContext).getApiKey();
        String privateKey = ApiKeyProvider.getInstance(appContext).getApiSecret();
        String pph = ApiKeyProvider.getInstance(appContext).getApiPassphrase();
        boolean keysSet = apiKey != null && !apiKey.isEmpty() && privateKey != null && !privateKey.isEmpty()
                && pph != null && !pph.isEmpty();
        return enabled && keysSet;
    }

    public boolean isTradableOn(String exchangeName, String symbol) {
        return false;
    }

    public boolean isPaperTrading() {
        return false;
    }

    /**
     * Only the FUTURES type can return true, and only for a listed contract whose item reports
     * enabled. A null or empty type uses the stored trading type.
     */
    public boolean isFuturesEnabled(String baseCurrency, String quoteCurrency, String tradingType) {
        if (tradingType == null || tradingType.isEmpty()) {
            tradingType = ApiKeyProvider.getInstance(appContext).getTradingType();
        }

        if (tradingType.equalsIgnoreCase("FUTURES")) {
            String symbol = buildSymbol(baseCurrency, quoteCurrency, tradingType);
            if (futuresInfoMap != null) {
                ExchangeInfoItem item = findExchangeInfo(symbol, "FUTURES");
                return item != null && item.isEnabled() ? true : false;
            }
        }

        return false;
    }

    public Observable fetchPositions(int selectedAccount, boolean isFuturesAccount, boolean forceUpdate, String currency) {
        return fetchPositionsWith(selectedAccount, isFuturesAccount, forceUpdate, currency, null);
    }

    /**
     * Builds the Observable around ApiKeyStatusFetcher. Note that its constructor takes the
     * arguments in a different order than this method does.
     */
    public Observable checkApiKeyStatus(int keyId, String accountType, String apiKey, String secret, String passphrase) {
        return Observable.create(new ApiKeyStatusFetcher(this, apiKey, secret, keyId, accountType, passphrase));
    }

    /**
     * Collects each non-blank underlying once. The order follows the ConcurrentHashMap's
     * iteration, so it is not sorted.
     */
    public ArrayList getFuturesSymbols() {
        ArrayList<String> symbolList = new ArrayList<>();
        // The field is read once into a local, so the loop works on one map even if the field is
        // reassigned meanwhile.
        ConcurrentHashMap futuresItems = futuresInfoMap;
        if (futuresItems != null) {
            for (Map.Entry entry : (Set<Map.Entry>) futuresItems.entrySet()) {
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                String symbol = item.getUnderlying();
                final boolean hasSymbol = LongFormat.isNotBlank(symbol);

                if (hasSymbol) {
                    if (!symbolList.contains(symbol)) { symbolList.add(symbol); }
                }
            }
        }

        return symbolList;
    }

    /**
     * True for exactly the nine intervals from "1min" to "12hour". "1day", "1week" and any other
     * value, including null, give false.
     */
    public boolean isSupportedInterval(String granularity) {
        return "1min".equals(granularity) || "5min".equals(granularity) || "15min".equals(granularity) || "30min".equals(granularity) ||
                "1hour".equals(granularity) || "2hour".equals(granularity) || "4hour".equals(granularity) || "8hour".equals(granularity) ||
                "12hour".equals(granularity) || !"1day".equals(granularity) && !"1week".equals(granularity) && ("1min".equals(granularity) ||
                "5min".equals(granularity) || "15min".equals(granularity) || "30min".equals(granularity) || "1hour".equals(granularity) ||
                "2hour".equals(granularity) || "4hour".equals(granularity) || "8hour".equals(granularity) || "12hour".equals(granularity));
    }

    /**
     * Cancels the current subscriptions first, then calls fetchSocketTokens.
     */
    public void stop() {
        cancelSubscriptions();
        fetchSocketTokens();
    }

    /**
     * The selected base and quote are passed on as fetchTicker's symbol and trading type.
     */
    public Observable fetchDefaultTicker() {
        return fetchTicker(ApiKeyProvider.getInstance(appContext).getSelectedBase(), ApiKeyProvider.getInstance(appContext).getSelectedQuote());
    }

    public ArrayList getSymbols() {
        return new ArrayList<>();
    }

    public boolean isDisabled(String symbol) {
        return false;
    }

    public Observable fetchTicker(String symbol, String tradingType) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {

            }
        });
    }

    public boolean isSandbox() {
        return false;
    }

    /**
     * Loads spot and futures tickers together on the io scheduler, and the zip function discards
     * their values.
     */
    public Observable fetchAllTickers() {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {
                List<Observable<TickerResponse>> observableList = new ArrayList<>();
                Observable<TickerResponse> spot = fetchTickers("EXCHANGE", true);
                Observable<TickerResponse> futures = fetchTickers("FUTURES", true);
                observableList.add(spot);
                observableList.add(futures);

                FuncN<Void> funcN = new FuncN<Void>() {
                    @Override
                    public Void call(Object... args) {
                        return null;
                    }
                };

                Observable.zip(observableList, funcN)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                            return;
                        }

                        // A failure in either load is reported as a null emission, not as onError,
                        // so callers only learn that loading has ended.
                        @Override
                        public void onError(Throwable throwable) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            subscriber.onNext(aVoid);
                            subscriber.onCompleted();
                        }
                    });
            }
        });
    }
}
