/*
 * Wraps trading-account work behind RxJava Observables: importing API credentials from JSON,
 * cancelling an order with a signed request, closing a list of positions, refreshing a shared
 * market-summary cache and estimating an order's cost. Stored credentials and the account type
 * come from the ApiKeyProvider singleton for appContext; the public entry points read them and
 * hand them to overloads that take apiKey, secret and passphrase explicitly. Most failures are
 * emitted through onNext, either as null or as a Pair whose second element is a GenericError, so
 * callers must inspect each emitted value rather than rely on onError. The observables built with
 * Observable.create do their work again on each subscription.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCCancelOrderResponse;
import app.cache.ApiKeyProvider;
import java.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import util.LongFormat;

/**
 * Holds the app context, API clients, caches and a preferences editor. appContext and prefsEditor
 * start as null, so saveStoredValue needs prefsEditor set beforehand.
 */
public class OrdersRepository  {

    private Context appContext = null;
    private KucoinApi alternateApi;
    private ArrayList listeners;
    /**
     * The 'Z' is a quoted literal, so formatting appends the letter Z rather than a real offset,
     * and values are rendered in the formatter's own time zone.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private KucoinApi kucoinApi;

    private KucoinApi publicApi;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * When true, refreshMarketSummaries returns at once without fetching.
     */
    boolean balanceLoaded = false;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap exchangeInfoMap;
    private HashMap orderCache;
    private HashMap accountCache;
    private long serverTimeOffset;

    /**
     * Fetches the ticker for the stored account type on an IO thread and merges each item, keyed
     * by symbol, into the exchange info cache on the main thread. Errors, and any exception while
     * setting up the call, are swallowed, so the caller gets no signal that a refresh failed.
     */
    public void refreshMarketSummaries() {
        try {

            if (balanceLoaded) {
                return;
            }

            fetchTicker(ApiKeyProvider.getInstance(appContext).getAccountType(), false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Pair>() {
                @Override
                public void onNext(Pair pair) {
                    // pair.first is cast to a list of MarketSummaryItem; pair.second is not read.
                    if (pair != null && pair.first != null) {
                        ArrayList<MarketSummaryItem> items = (ArrayList<MarketSummaryItem>) pair.first;
                        if (items != null) {
                            for (MarketSummaryItem item : items) {
                                String symbol = item.getSymbol();
                                // For a symbol already cached, only the volume is copied onto the
                                // cached object and that object is kept, so fields set on it
                                // earlier survive; a new symbol is stored exactly as received.
                                if (getExchangeInfoCache(OrdersRepository.this).containsKey(symbol)) {
                                    MarketSummaryItem exchangeItem = (MarketSummaryItem) getExchangeInfoCache(OrdersRepository.this).get(symbol);
                                    exchangeItem.setVolume(item.getVolume());
                                    // Reassigning item makes the put below store the existing
                                    // cached instance with the new volume rather than the fresh
                                    // item.
                                    item = exchangeItem;
                                }
                                getExchangeInfoCache(OrdersRepository.this).put(symbol, item);
                            }
                        }
                    }
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Parses a credentials JSON, stores key, secret and passphrase under accountIndex and returns
     * the observable from getBalanceWithCredentials for them. Without a comment equal to qr_web,
     * ignoring case, the passphrase stays empty. The contains checks look at the raw JSON text, so
     * a value that merely contains a key name passes them; getString then throws JSONException for
     * the absent key, which is caught and leads to the error result.
     */
    public Observable loadApiCredentials(String credentialsJson, int accountIndex) {

        String decodedApiKey = "";
        String decodedSecret = "";
        String decodedPassphrase = "";

        int isValid = 0;

        try {

            JSONObject credentialsJsonObject = new JSONObject(credentialsJson);

            String comment = "";
            int isQrWeb = 0;

            if (credentialsJson.contains("comment")) {
                comment = credentialsJsonObject.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    isQrWeb = 1;
                }
            }

            if (credentialsJson.contains("apiKey") && credentialsJson.contains("secretKey")) {

                decodedApiKey = credentialsJsonObject.getString("apiKey");
                decodedSecret = credentialsJsonObject.getString("secretKey");

                if (isQrWeb == 1) {
                    // For qr_web input the key is rotated right by six characters and then
                    // reversed, and the secret the same way with eight. For example abcdefgh
                    // rotated by six becomes cdefghab, and reversed bahgfedc. A key shorter than
                    // six or a secret shorter than eight characters makes substring throw
                    // StringIndexOutOfBoundsException, which is not a JSONException and so leaves
                    // this method.
                    decodedApiKey = decodedApiKey.substring(decodedApiKey.length() - 6) + decodedApiKey.substring(0, decodedApiKey.length() - 6);
                    StringBuffer temp = new StringBuffer(decodedApiKey);
                    decodedApiKey = temp.reverse().toString();
                    decodedSecret = decodedSecret.substring(decodedSecret.length() - 8) + decodedSecret.substring(0, decodedSecret.length() - 8);
                    temp = new StringBuffer(decodedSecret);
                    decodedSecret = temp.reverse().toString();
                    decodedPassphrase = credentialsJsonObject.getString("passphrase");
                }
                isValid = 1;
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }

        // The error observable emits one Pair of null and a GenericError and never calls
        // onCompleted; nothing is stored in that case.
        if (isValid == 0) {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                }
            });
        }

        // The values are saved before the balance call is made, so they stay stored even when the
        // returned observable later reports a failure.
        ApiKeyProvider.getInstance(appContext).saveApiKey(decodedApiKey, accountIndex);
        ApiKeyProvider.getInstance(appContext).saveSecretKey(decodedSecret, accountIndex);
        ApiKeyProvider.getInstance(appContext).savePassphrase(decodedPassphrase, accountIndex);
        return getBalanceWithCredentials(decodedApiKey, decodedSecret, decodedPassphrase, accountIndex);
    }

    /**
     * Builds a cancel URL and a signed request path from the order id, the account type and
     * whether the id marks a stop order, then sends them through cancelApi.cancelOrder. It emits a
     * CancelOrderResponse on success and null on most failures. accountType falls back to the
     * stored account type when null or empty. The secret used for signing is the one passed in, so
     * apiKey, secret and passphrase must belong to the same account.
     */
    public Observable cancelOrder(String symbol, String market, String orderId, boolean isStop, String accountType, String apiKey, String secret, String passphrase, String marketType) {

        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {

                String accountTypeValue = (accountType != null && !accountType.isEmpty()) ? accountType : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getAccountType();
                String timestamp = getAdjustedTimestamp();
                String clientOrderId = orderId;

                // A STOP prefix marks a stop order, and replace removes every occurrence of STOP
                // from the id, not only the prefix.
                boolean isStopOrder = clientOrderId.startsWith("STOP");
                if (isStopOrder) {
                    clientOrderId = clientOrderId.replace("STOP", "");
                }

                // The futures test is made on the original orderId, STOP prefix included.
                boolean isFuturesSymbol = LongFormat.isFuturesSymbol(orderId);

                String url = "";

                String requestPath = "";

                if (isFuturesSymbol) {

                    // For EXCHANGE or MARGIN accounts the order is addressed by its client id, as
                    // the paths name; stop orders use the query-string form.
                    if (accountTypeValue.equalsIgnoreCase("EXCHANGE") || accountTypeValue.equalsIgnoreCase("MARGIN")) {
                        if (isStopOrder) {
                            requestPath = "/api/v1/stop-order/cancelOrderByClientOid?clientOid=" + clientOrderId;
                        } else {

                            requestPath = "/api/v1/order/client-order/" + clientOrderId;
                        }

                    } else {
                        // For other account types the id is read as slot and number: _PTA is
                        // removed, text before the last underscore is slotId and the remaining
                        // digits become oId. For example ABC_12 gives slotId ABC and oId 12; a
                        // tail that is not an integer leaves oId at 0.
                        String orderIdSafe = clientOrderId.replace("_PTA", "");
                        int lastSeparatorIndex = orderIdSafe.lastIndexOf("_");
                        if (lastSeparatorIndex != -1) {
                            String slotId = orderIdSafe.substring(0, lastSeparatorIndex);
                            orderIdSafe = orderIdSafe.replace(slotId, "");
                            orderIdSafe = orderIdSafe.replace("_", "");
                            int oId = 0;
                            try {
                                oId = Integer.valueOf(orderIdSafe);
                            } catch (Exception err) {
                            }
                            // The id sent to the server becomes what resolveOrderId returns for
                            // the original orderId and oId, and that id is saved against slotId
                            // and oId. Ids without an underscore skip this and keep the
                            // STOP-stripped id.
                            clientOrderId = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).resolveOrderId(orderId, oId);
                            ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).saveClientOid(slotId, clientOrderId, oId);
                        }

                        // An empty id ends the call with a null emission and no onCompleted,
                        // before anything is signed or sent.
                        if (clientOrderId.isEmpty()) {
                            subscriber.onNext(null);
                            return;
                        }

                        if (isStopOrder) {
                            requestPath = "/api/v1/orders/" + clientOrderId;
                        } else {
                            requestPath = "/api/v1/orders/" + clientOrderId;
                        }
                    }

                    // The host follows the same split as the path: the api host for EXCHANGE or
                    // MARGIN, the api-futures host for any other account type.
                    if (accountTypeValue.equalsIgnoreCase("EXCHANGE") || accountTypeValue.equalsIgnoreCase("MARGIN")) {
                        if (isStopOrder) {
                            url = "https://api.kucoin.com/api/v1/stop-order/cancelOrderByClientOid?clientOid=" + clientOrderId;
                        } else {

                            url = "https://api.kucoin.com/api/v1/order/client-order/" + clientOrderId;
                        }
                    } else {
                        if (isStopOrder) {
                            url = "https://api-futures.kucoin.com/api/v1/orders/" + clientOrderId;
                        } else {
                            url = "https://api-futures.kucoin.com/api/v1/orders/" + clientOrderId;
                        }
                    }

                } else {

                    // For ids that are not futures symbols, EXCHANGE or MARGIN accounts put the id
                    // straight into the path, stop orders under /api/v1/stop-order; other account
                    // types use /api/v1/orders for both kinds.
                    if (accountTypeValue.equalsIgnoreCase("EXCHANGE") || accountTypeValue.equalsIgnoreCase("MARGIN")) {
                        if (isStopOrder) {

                            requestPath = "/api/v1/stop-order/" + clientOrderId;
                        } else {

                            requestPath = "/api/v1/orders/" + clientOrderId;
                        }
                    } else {

                        if (isStopOrder) {
                            requestPath = "/api/v1/orders/" + clientOrderId;
                        } else {
                            requestPath = "/api/v1/orders/" + clientOrderId;
                        }
                    }

                    if (accountTypeValue.equalsIgnoreCase("EXCHANGE") || accountTypeValue.equalsIgnoreCase("MARGIN")) {
                        if (isStopOrder) {
                            url = "https://api.kucoin.com/api/v1/stop-order/" + clientOrderId;
                        } else {
                            url = "https://api.kucoin.com/api/v1/orders/" + clientOrderId;
                        }

                    } else {
                        if (isStopOrder) {
                            url = "https://api-futures.kucoin.com/api/v1/orders/" + clientOrderId;
                        } else {
                            url = "https://api-futures.kucoin.com/api/v1/orders/" + clientOrderId;
                        }

                    }
                }

                // The signature covers timestamp + "DELETE" + requestPath with no body, so
                // requestPath must stay the path (and query) of url without the host. The two are
                // built in parallel branches below, so a change to one URL must be made to the
                // other as well.
                String request = timestamp + "DELETE" + requestPath;

                String sign = hmacSha256Base64(request, secret);

                final KucoinApi cancelApi = getApiClient(true);

                Observable cancelObservable = cancelApi.cancelOrder(apiKey, sign, timestamp, passphrase, url);
                // A null observable from the client is reported through onError(null), the only
                // place in this method that calls onError.
                if (cancelObservable != null) {
                    // Copied into a final local because the anonymous subscriber below can only
                    // capture effectively final variables, and clientOrderId is reassigned above.
                    final String finalClientOrderId = clientOrderId;
                    cancelObservable.subscribe(new Subscriber<KUCCancelOrderResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A transport error becomes a null emission without onCompleted.
                            subscriber.onNext(null);
                        }

                        @Override
                        public void onNext(KUCCancelOrderResponse kucCancelOrderResponse) {
                            // Only a response whose isSuccess() is true completes the stream. The
                            // cancel is then recorded with OrderEventTracker when both
                            // isCacheActive and isTrackingEnabled are true; this runs after
                            // onCompleted, so subscribers see the result first.
                            if (kucCancelOrderResponse != null && kucCancelOrderResponse.isSuccess()) {

                                CancelOrderResponse response = new CancelOrderResponse();
                                subscriber.onNext(response);
                                subscriber.onCompleted();

                                if (ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).isCacheActive()) {
                                    if (ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).isTrackingEnabled()) {
                                        OrderEventTracker.forContext(getAppContext(OrdersRepository.this)).recordCancelled(finalClientOrderId);
                                    }
                                }
                                return;
                            }
                            subscriber.onNext(null);
                        }
                    });
                } else {
                    subscriber.onError(null);
                }
            }
        });
    }

    /**
     * Hands its three arguments, in order, together with the stored API key, secret and
     * passphrase, to the six-argument placeOrder and returns that observable.
     */
    public Observable getOrders(String limitPrice, String takeProfitPrice, boolean postOnly) {

        String accountType = ApiKeyProvider.getInstance(appContext).getAccountType();
        return placeOrder(limitPrice, takeProfitPrice, postOnly, ApiKeyProvider.getInstance(appContext).getApiKeyValue(), ApiKeyProvider.getInstance(appContext).getSecretKeyValue(), ApiKeyProvider.getInstance(appContext).getPassphraseValue());
    }

    /**
     * Stores amount as its String.valueOf text under key_subKey; for example key BTC, subKey limit
     * and 0.5 give the entry BTC_limit with value 0.5. commit writes synchronously on the calling
     * thread.
     */
    public void saveStoredValue(String key, String subKey, double amount) {
        String storeKey = key + "_" + subKey;
        String strAmt = String.valueOf(amount);

        prefsEditor.putString(storeKey, strAmt);
        prefsEditor.commit();
    }

    /**
     * Needs apiKey, secretKey and passphrase to appear in the JSON text. Input not marked qr_web
     * is stored at once with an empty passphrase and marked valid, with no request made; qr_web
     * input is unscrambled as in loadApiCredentials and passed to validateCredentials. A missing
     * key or malformed JSON gives Pair(false, GenericError).
     */
    public Observable importCredentialsWithPassphrase(String credentialsJson) {

        String decodedApiKey = "";
        String decodedSecret = "";
        String decodedPassphrase = "";

        int isValid = 0;

        try {

            JSONObject credentialsJsonObject = new JSONObject(credentialsJson);

            String comment = "";
            int isQrWeb = 0;

            if (credentialsJson.contains("comment")) {
                comment = credentialsJsonObject.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    isQrWeb = 1;
                }
            }

            if (credentialsJson.contains("apiKey") && credentialsJson.contains("secretKey") && credentialsJson.contains("passphrase")) {

                decodedApiKey = credentialsJsonObject.getString("apiKey");
                decodedSecret = credentialsJsonObject.getString("secretKey");

                if (isQrWeb == 0) {

                    ApiKeyProvider.getInstance(appContext).storeApiKey(decodedApiKey);
                    ApiKeyProvider.getInstance(appContext).storeSecretKey(decodedSecret);
                    ApiKeyProvider.getInstance(appContext).storePassphrase("");

                    ApiKeyProvider.getInstance(appContext).markApiKeysValid(true);

                    // On each subscription this emits Pair(true, null) and then calls
                    // setApiKeysAreValid(false) on the instance from getInstanceWithContext; it
                    // never calls onCompleted.
                    return Observable.create(new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(Subscriber subscriber) {
                            subscriber.onNext(new Pair<>(true, null));
                            OrdersRepository.getInstanceWithContext(getAppContext(OrdersRepository.this)).setApiKeysAreValid(false);
                        }
                    });
                }

                // Errors while decoding the QR keys are ignored and the keys are used as they are
                try {
                    // The passphrase is read only after both rotations, so an exception in either
                    // leaves decodedPassphrase empty while isValid is still set. If only the
                    // secret's rotation fails, the key is already transformed and the secret is
                    // used raw.
                    decodedApiKey = decodedApiKey.substring(decodedApiKey.length() - 6) + decodedApiKey.substring(0, decodedApiKey.length() - 6);
                    StringBuffer temp = new StringBuffer(decodedApiKey);
                    decodedApiKey = temp.reverse().toString();
                    decodedSecret = decodedSecret.substring(decodedSecret.length() - 8) + decodedSecret.substring(0, decodedSecret.length() - 8);
                    temp = new StringBuffer(decodedSecret);
                    decodedSecret = temp.reverse().toString();
                    decodedPassphrase = credentialsJsonObject.getString("passphrase");
                } catch (Exception e) {

                }
                isValid = 1;
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }

        // Unlike loadApiCredentials, the error Pair carries false rather than null as its first
        // element.
        if (isValid == 0) {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    subscriber.onNext(new Pair<>(false, new GenericError()));
                }
            });
        }
        return validateCredentials(decodedApiKey, decodedSecret, decodedPassphrase);
    }

    /**
     * Delegates with an empty first argument and -1 as the third.
     */
    public String buildClientOrderId(String symbol) {
        return buildClientOrderId("", symbol, -1);
    }

    /**
     * Uses the stored API key, secret and passphrase for closeAllPositions.
     */
    public Observable closePositions(ArrayList items, String accountType) {

        if (accountType == null || accountType.isEmpty()) {
            ApiKeyProvider.getInstance(appContext).getAccountType();
        }
        return closeAllPositions(items, accountType, ApiKeyProvider.getInstance(appContext).getApiKeyValue(), ApiKeyProvider.getInstance(appContext).getSecretKeyValue(), ApiKeyProvider.getInstance(appContext).getPassphraseValue());
    }

    public Observable placeOrder(String accountType, String takeProfit, boolean postOnly, String apiKey, String secret, String passphrase) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {

            }
        });
    }

    /**
     * Parses like loadApiCredentials. Input not marked qr_web is written with the Raw store
     * methods and marked validated, and the result emits Pair(true, null) followed by
     * setBalanceEnabled(false), with no network call. qr_web input is unscrambled and checked
     * through fetchFuturesAccount. A missing key or malformed JSON gives Pair(false,
     * GenericError).
     */
    public Observable importCredentials(String credentialsJson) {

        String decodedApiKey = "";
        String decodedSecret = "";
        String decodedPassphrase = "";

        int isValid = 0;

        try {

            JSONObject credentialsJsonObject = new JSONObject(credentialsJson);

            String comment = "";
            int isQrWeb = 0;

            if (credentialsJson.contains("comment")) {
                comment = credentialsJsonObject.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    isQrWeb = 1;
                }
            }

            if (credentialsJson.contains("apiKey") && credentialsJson.contains("secretKey")) {

                decodedApiKey = credentialsJsonObject.getString("apiKey");
                decodedSecret = credentialsJsonObject.getString("secretKey");

                if (isQrWeb == 1) {
                    // Same rotation and reversal as in loadApiCredentials, with the same exception
                    // for keys shorter than six or secrets shorter than eight characters.
                    decodedApiKey = decodedApiKey.substring(decodedApiKey.length() - 6) + decodedApiKey.substring(0, decodedApiKey.length() - 6);
                    StringBuffer temp = new StringBuffer(decodedApiKey);
                    decodedApiKey = temp.reverse().toString();
                    decodedSecret = decodedSecret.substring(decodedSecret.length() - 8) + decodedSecret.substring(0, decodedSecret.length() - 8);
                    temp = new StringBuffer(decodedSecret);
                    decodedSecret = temp.reverse().toString();
                    decodedPassphrase = credentialsJsonObject.getString("passphrase");
                } else {
                    ApiKeyProvider.getInstance(appContext).storeApiKeyRaw(decodedApiKey);
                    ApiKeyProvider.getInstance(appContext).storeSecretKeyRaw(decodedSecret);
                    ApiKeyProvider.getInstance(appContext).storePassphraseRaw("");
                    ApiKeyProvider.getInstance(appContext).markApiKeysValidated(true);

                    return Observable.create(new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(Subscriber subscriber) {
                            subscriber.onNext(new Pair<>(true, null));
                            OrdersRepository.getInstanceWithContext(getAppContext(OrdersRepository.this)).setBalanceEnabled(false);
                        }
                    });

                }

                isValid = 1;
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }

        if (isValid == 0) {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    subscriber.onNext(new Pair<>(false, new GenericError()));
                }
            });
        }

        return fetchFuturesAccount(decodedApiKey, decodedSecret, decodedPassphrase);
    }

    /**
     * Builds one closePosition observable per item, zips them and emits a single
     * CloseAllPositionsResponse only when every resulting Pair has a null second element. Any
     * error Pair, a null zipped list, an error from any request or an exception during setup gives
     * null instead, always followed by onCompleted. Because zip waits for every request, n items
     * take at least n−1 seconds. Each item must be a ClosePositionRequest, or the cast throws
     * inside the try and the caller gets null.
     */
    public Observable closeAllPositions(final ArrayList items, final String accountType, String apiKey, String secret, String passphrase) {

        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {

                try {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions");

                    final CompositeSubscription subs = new CompositeSubscription();

                    List<Observable<Pair>> positions = new ArrayList<>();

                    // Requests are spaced one second apart
                    int iter = 0;
                    for (Object item : items) {
                        // Item k, counting from 0, is subscribed after k × 1000 ms, so the third
                        // starts after 2000 ms; nothing runs until groupedPositions is subscribed
                        // below.
                        Observable cpos = closePosition((ClosePositionRequest) item).delaySubscription(iter * 1000, TimeUnit.MILLISECONDS);
                        positions.add(cpos);
                        iter++;
                    }

                    Observable groupedPositions = Observable.zip(positions, new FuncN<ArrayList>() {
                        @Override
                        public ArrayList call(Object... args) {

                            ArrayList results = new ArrayList();
                            for (Object arg : args) {
                                // zip passes results in the order of the positions list, so
                                // results[i] belongs to items[i].
                                Pair pair = (Pair) arg;
                                results.add(pair);
                            }
                            return results;
                        }
                    });

                    // The zip runs on an IO thread and results arrive on the main thread; subs
                    // holds the subscription so that onError can unsubscribe it.
                    subs.add(groupedPositions.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList>() {
                        @Override
                        public void onNext(ArrayList response) {

                            if (response != null) {
                                for (Pair pair : (ArrayList<Pair>) response) {

                                    // The first Pair carrying an error ends the whole call with
                                    // null, even if other positions did close.
                                    if (pair.second != null) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                        return;
                                    }
                                }

                                CloseAllPositionsResponse result = new CloseAllPositionsResponse();
                                subscriber.onNext(result);
                                subscriber.onCompleted();

                                return;
                            }

                            subscriber.onNext(null);
                            subscriber.onCompleted();

                            return;
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {

                            GenericError err = new GenericError();
                            if (e instanceof HttpException) {
                            }

                            // Every request error is reported as null followed by onCompleted, the
                            // same signal a rejected position gives.
                            subscriber.onNext(null);
                            subscriber.onCompleted();

                            subs.unsubscribe();
                        }
                    }));
                } catch (Exception e) {
                    // Setup failures, such as a failed cast, are logged and recorded in
                    // Crashlytics before the null result.
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions Exception");
                    FirebaseCrashlytics.getInstance().recordException(e);

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public Observable placeOrderByAmount(double size, String accountType, String closeForward) {

        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {

            }
        });
    }

    public void clearState() {
    }

    /**
     * Hands the order values to placeOpenOrderWithDetails together with the stored API key, secret
     * and passphrase, and null and -1 as the last two arguments.
     */
    public Observable placeOpenOrder(OpenOrderResponse request, double size, double openPrice, double takeProfitPrice, double closePrice, double stopLossPrice, double leverage, double margin, String accountType) {

        if (accountType == null || accountType.isEmpty()) {
            ApiKeyProvider.getInstance(appContext).getAccountType();
        }
        return placeOpenOrderWithDetails(request, size, openPrice, takeProfitPrice, closePrice, stopLossPrice, leverage, margin, accountType, ApiKeyProvider.getInstance(appContext).getApiKeyValue(), ApiKeyProvider.getInstance(appContext).getSecretKeyValue(), ApiKeyProvider.getInstance(appContext).getPassphraseValue(), null, -1);
    }

    public String getOrderId(String accountType, String symbol, String balance, boolean postOnly) {
        return "";
    }

    /**
     * Returns closePrice / extraValue times amountValue, plus a taker fee on closePrice ×
     * amountValue counted twice, once per side of the trade. entryPrice only feeds
     * convertQuantity, so it changes the result only through amountValue.
     */
    public double calculateOrderCost(String amount, String side, String orderType, double price, double margin, double currentPrice, double closePrice, double extraValue, String category) {
        // Entry price with a 1% margin over the higher of the given and current price
        double entryPrice = price > 0 ? Math.max(price, currentPrice) * 1.01 : currentPrice * 1.01;
        // For example price 100 and currentPrice 105 give an entryPrice of 106.05; a price of zero
        // or below uses currentPrice alone, which here also gives 106.05.
        double takerFee = getTakerFee(amount, side, orderType);
        double amountValue = convertQuantity(entryPrice, amount, side, orderType);
        // For example, closePrice 100, extraValue 10, amountValue 2 and takerFee 0.001 give
        // 100/10*2 + 2*100*0.001*2 = 20.4. An extraValue of 0 gives Infinity or NaN, because this
        // is double division.
        return closePrice / extraValue * amountValue + 2.0 * closePrice * takerFee * amountValue;
    }
}
