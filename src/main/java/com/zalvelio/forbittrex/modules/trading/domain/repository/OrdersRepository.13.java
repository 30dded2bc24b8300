/*
 * Builds order-entry choices (execution flags, time-in-force, price types, order types) and sends
 * signed KuCoin requests for trade-account balances and futures margin deposits. Each request
 * Observable does its work at subscribe time: it resolves the API key, secret and passphrase, gets
 * a timestamp from getAdjustedTimestamp, signs timestamp + method + path (+ body) with
 * hmacSha256Base64, then subscribes to the matching KucoinApi call. The shown HTTP callbacks turn
 * failures into GenericError values followed by onCompleted, so callers read outcomes from onNext
 * rather than from onError. Order-type lists are filtered from OrderTypes.TYPES by trading mode
 * and by the OCO switch in ApiKeyProvider.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import app.cache.ApiKeyProvider;
import app.cache.UserSession;
import java.util.concurrent.ConcurrentHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import network.NetworkMonitor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import translation.TranslationService;
import util.LongFormat;
import utils.OrderTypes;
import utils.UserStateManager;

public class OrdersRepository {

    private Context appContext = null;

    private ArrayList openOrders;

    private HashMap accountCache;

    private FavoriteItem selectedFavorite = null;

    private boolean initialized = false;

    private ConcurrentHashMap exchangeItems;

    /**
     * Checked for null by getOrderTypes in FUTURES mode; when it is null, that mode returns an
     * empty list because the futures branch has no fallback.
     */
    private ConcurrentHashMap futuresInfoMap;

    private ConcurrentHashMap balanceMap;

    private ConcurrentHashMap orderMap;

    private WebSocket socket;

    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * Number formatting follows the locale held in UserStateManager.LocaleSettings.defaultLocale,
     * not the device default.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(UserStateManager.LocaleSettings.defaultLocale);

    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private long lastTimestamp = 0L;

    private SharedPreferences prefs = null;

    private SharedPreferences.Editor prefsEditor = null;

    private KucoinApi kucoinApi;

    private KucoinApi publicApi;

    private KucoinApi privateApi;

    /**
     * Returns optional flags in a fixed order: POST_ONLY, TIME_IN_FORCE, REDUCE_ONLY,
     * STOP_TRIGGER_TYPE, each only when its condition holds. For example, a spot limit order that
     * is neither stop-loss/OCO nor trailing stop gets POST_ONLY and TIME_IN_FORCE only, while a
     * market-like order gets neither of those two.
     */
    public ArrayList getOrderExecutionFlags(KTOrderRequest orderRequest) {
        ArrayList executionOptions = new ArrayList();
        // The request must carry an info item: isFuturesMode is called on it unguarded, so a null
        // item throws a NullPointerException.
        ExchangeInfoItem item = orderRequest.getInfoItem();

        if(!orderRequest.isMarketLike() && !orderRequest.isStopLossOrOco()) {
            executionOptions.add(UserStateManager.ExecutionFlag.POST_ONLY);
        }

        // A trailing stop that is not market-like still gets POST_ONLY above but not TIME_IN_FORCE
        // here.
        if (!orderRequest.isMarketLike() && !orderRequest.isTrailingStop()) {
            executionOptions.add(UserStateManager.ExecutionFlag.TIME_IN_FORCE);
        }

        // Futures orders offer REDUCE_ONLY only while market parameters are disabled; spot and
        // margin items never get it.
        if(item.isFuturesMode() && !orderRequest.isMarketParametersEnabled()) {
            executionOptions.add(UserStateManager.ExecutionFlag.REDUCE_ONLY);
        }

        if(item.isFuturesMode() && orderRequest.isTriggerType()) {
            executionOptions.add(UserStateManager.ExecutionFlag.STOP_TRIGGER_TYPE);
        }
        return executionOptions;
    }

    public HashMap buildParamsMap(ExchangeInfoItem item) {
        HashMap map = new HashMap();
        return map;
    }

    /**
     * Each subscription re-reads the keys, takes a new timestamp and signs again, so resubscribing
     * sends a fresh request. Every path through the HTTP callbacks emits one Pair of (balances,
     * error), with exactly one side non-null on success, then completes.
     */
    public Observable getAccountBalances(int keyIndex, boolean isMargin, boolean ignoreZeros, String symbolFilter, APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<ExchangeBalanceResponse, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ExchangeBalanceResponse, GenericError>> subscriber) {

                String apiKey = null;
                String apiSecret = null;
                String apiPassphrase = null;

                KucoinApi api = null;

                // Explicit credentials take precedence over stored keys; createApi builds the
                // client from them, and a null client ends the stream with a blank error before
                // any request.
                if (apiCredentials != null) {
                    apiKey = apiCredentials.getApiKey();
                    apiSecret = apiCredentials.getApiSecret();
                    apiPassphrase = apiCredentials.getPassphrase();

                    api = createApi(apiCredentials);

                    if (api == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // Stored keys come from the margin slot or the regular slot for keyIndex,
                    // depending on isMargin.
                    if(isMargin) {
                        apiKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getMarginApiKey(keyIndex);
                        apiSecret = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getMarginApiSecret(keyIndex);
                        apiPassphrase = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getMarginApiPassphrase(keyIndex);
                    } else {
                        apiKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiKey(keyIndex);
                        apiSecret = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(keyIndex);
                        apiPassphrase = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiPassphrase(keyIndex);
                    }
                    // The stored-keys path always uses the shared client from getApi(true),
                    // whichever slot the keys came from.
                    api = getApi(true);
                }

                // This check runs after both branches, so explicit credentials with an empty key
                // also stop here with ERROR_CODE_1002 before signing.
                if(LongFormat.isEmpty(apiKey)) {
                    // No api key set
                    GenericError error = new GenericError("ERROR_CODE_1002");
                    subscriber.onNext(new Pair(null, error));
                    subscriber.onCompleted();
                    return;
                }

                // One timestamp value is used both in the signed text and in the header argument,
                // so the two always match.
                String tsStr = getAdjustedTimestamp();

                // The signed method, path and query must equal those of endPointUrl below;
                // changing one without the other makes the signature cover a different request.
                String urlToSign = tsStr + "GET/api/v1/accounts?type=trade";
                String signature = hmacSha256Base64(urlToSign, apiSecret);

                String endPointUrl = "https://api.kucoin.com/api/v1/accounts" + "?type=trade";

                // Key, signature, timestamp and passphrase are passed positionally to getAccounts,
                // so their order must match that method's parameters.
                Observable<KUCBalanceResponse> observable = api.getAccounts(apiKey, signature, tsStr, apiPassphrase, endPointUrl);

                if (observable != null) {
                    observable
                            .subscribe(new Subscriber<KUCBalanceResponse>() {
                                @Override
                                public void onCompleted() { }

                                @Override
                                public void onError(Throwable e) {
                                    // Starts as a GenericError with no message; non-HTTP failures
                                    // and body-parsing failures are emitted in this state.
                                    GenericError errorItem = new GenericError();
                                    try {
                                        if(e instanceof HttpException){
                                            retrofit2.HttpException error = (retrofit2.HttpException)e;
                                            // A 429 status skips body parsing and yields
                                            // ERROR_CODE_0429 with the localized rate-limit text.
                                            if(error.code() == 429) {
                                                errorItem = new GenericError("ERROR_CODE_0429");
                                                errorItem.setMessage(getAppContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text));
                                            } else {
                                                // The error body is parsed as JSON and its "msg"
                                                // field read; a missing body, invalid JSON or absent
                                                // "msg" throws into the catch below, which still
                                                // emits the current errorItem.
                                                JSONObject jObject  = new JSONObject(error.response().errorBody().string());
                                                String message = jObject.getString("msg");

                                                // A timestamp complaint is emitted and completed
                                                // before syncServerTime runs. The early return keeps
                                                // the later message checks from overwriting it.
                                                if(message != null && message.contains("KC-API-TIMESTAMP")) {
                                                    // Timestamp rejected by the server: reset the nonce
                                                    errorItem = new GenericError();
                                                    errorItem.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error)
                                                            + " (nonce)");
                                                    subscriber.onNext(new Pair(null, errorItem));
                                                    subscriber.onCompleted();
                                                    syncServerTime();
                                                    return;
                                                } else if(message != null && (message.contains("KC-API-KEY") || message.contains("KC-API-SIGN") || message.contains("KC-API-PASSPHRASE"))) {
                                                    errorItem = new GenericError();
                                                    errorItem.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                    subscriber.onNext(new Pair(null, errorItem));
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                                // The activation message is replaced by the
                                                // localized margin-account text; any other server
                                                // message, such as a balance complaint, is passed
                                                // through unchanged.
                                                if(message != null && message.contains("To activate trading")) {
                                                    errorItem.setMessage(getAppContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                                } else {
                                                    errorItem.setMessage(message);
                                                }

                                            }

                                        }
                                    } catch(Exception ex) {
                                        // The error built so far is emitted below
                                    }
                                    // Single emission point for the 429 case, the pass-through
                                    // message case and every exception caught above.
                                    subscriber.onNext(new Pair(null, errorItem));
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onNext(KUCBalanceResponse kucBalanceResponse) {
                                    ExchangeBalanceResponse response = null;
                                    GenericError error = null;

                                    // A null response or null data list yields (null, blank
                                    // GenericError) rather than an empty balance list.
                                    if (kucBalanceResponse != null && kucBalanceResponse.getData() != null) {
                                        response = new ExchangeBalanceResponse();

                                        ArrayList<CurrencyBalanceItem> balanceItems = new ArrayList<>();

                                        // The data list is cast unchecked to ArrayList of
                                        // AccountInfoResponseObject; each entry is parsed on its
                                        // own so one bad entry does not drop the others.
                                        for (KUCBalanceResponse.AccountInfoResponseObject accountInfo: (ArrayList<KUCBalanceResponse.AccountInfoResponseObject>) kucBalanceResponse.getData()) {
                                            try {
                                                // Balance and holds are parsed from strings and
                                                // summed only for filtering. For example, balance
                                                // "1.5" and holds "0.5" give 2.0 and are kept; "0"
                                                // and "0" give 0.0 and are dropped when ignoreZeros
                                                // is true. A null or non-numeric value throws and
                                                // the catch skips just that entry.
                                                Double balance = Double.valueOf(accountInfo.getBalance());
                                                Double holds = Double.valueOf(accountInfo.getHolds());
                                                Double totalBalance = balance + holds;
                                                if(totalBalance > 0 || !ignoreZeros) {
                                                    CurrencyBalanceItem item = new CurrencyBalanceItem();
                                                    // The long currency name is looked up by the
                                                    // currency code through CurrenciesRepository.
                                                    item.setCurrencyLong(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this)).getCurrencyName(accountInfo.getCurrency()));
                                                    item.setCurrency(accountInfo.getCurrency());
                                                    // Stores available and the raw balance figure; holds
                                                    // are not stored on the item, so balance here
                                                    // excludes holds.
                                                    item.setAvailable(Double.valueOf(accountInfo.getAvailable()));
                                                    item.setBalance(Double.valueOf(accountInfo.getBalance()));
                                                    balanceItems.add(item);
                                                }
                                            } catch(Exception ex) {
                                                // DO nothing
                                            }
                                        }

                                        response.setItems(balanceItems);
                                        // Source name and timestamp come from ApiKeyProvider, not
                                        // from the HTTP response.
                                        response.setSource(ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getSourceName("EXCHANGE"));
                                        response.setTimestamp(ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getTimestamp());
                                    } else {
                                        error = new GenericError();
                                    }
                                    // On success the Pair is (response, null); on missing data it
                                    // is (null, error).
                                    subscriber.onNext(new Pair(response, error));
                                    subscriber.onCompleted();
                                }
                            });
                } else {
                    subscriber.onError(null);
                }
            }
        });
    }


    /**
     * Always signs with the stored futures key, secret and passphrase. The stream emits null on
     * success or a GenericError on failure, then completes, so subscribers must treat a null item
     * as success.
     */
    public Observable depositMargin(double amount, boolean isIsolated, String symbol, boolean clearCache) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(final Subscriber<? super GenericError> subscriber) {
                String apiKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getFuturesApiKey();
                String apiSecret = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getFuturesApiSecret();
                String apiPassphrase = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getFuturesApiPassphrase();
                // new BigDecimal(double) takes the exact binary value, and HALF_DOWN then keeps 10
                // places, so 0.123456789049 becomes 0.1234567890. The text is plain digits with a
                // point, without grouping or trailing zeros (1000 gives "1000").
                String amountStr = new BigDecimal(amount).setScale(10, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
                // A new eight-character random bizNo is drawn on each subscription, so
                // resubscribing sends a different value.
                String bizNo = LongFormat.randomString(8);
                JSONObject object = new JSONObject();
                String payload = "";
                // Exceptions from put are swallowed; the payload is then whatever fields were
                // added before the failure.
                try {
                    object.put("symbol", symbol);
                    object.put("margin", amountStr);
                    object.put("bizNo", bizNo);
                } catch(Exception ex) {
                    // do nothing
                }
                // This exact string is both signed and sent as the body, so any change must apply
                // to both uses.
                payload = object.toString().replace("\n", "");
                String endPoint = "/api/v1/position/margin/deposit-margin";
                String tsStr = getAdjustedTimestamp();
                // The signed path excludes the host; the host is prepended only to the URL passed
                // to post.
                String signature = hmacSha256Base64(tsStr + "POST" + endPoint + payload, apiSecret);
                // The body is sent with media type application/json, to the futures host rather
                // than the spot host used for balances.
                Observable<KUCAPIResponseBaseObject> orderObservable = getApi(true).post(apiKey, signature, tsStr, apiPassphrase, "https://api-futures.kucoin.com" + endPoint, RequestBody.create(MediaType.parse("application/json"), payload));
                if (orderObservable != null) {
                    orderObservable
                            .subscribe(new Subscriber<KUCAPIResponseBaseObject>() {
                                @Override
                                public void onCompleted() { }

                                @Override
                                public void onError(Throwable e) {
                                    GenericError errorItem = new GenericError();
                                    // Connectivity is checked first: when offline, the
                                    // connection-error text is emitted whatever the exception
                                    // type, and no body parsing happens.
                                    if(!NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected()) {
                                        // API exception cause no internet connection
                                        errorItem.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                        subscriber.onNext(errorItem);
                                        subscriber.onCompleted();
                                        return;
                                    }
                                    // HTTP errors read "msg" from the JSON body and try to
                                    // translate it from English into the user's language from
                                    // UserSession.
                                    if(e instanceof HttpException){
                                        try {
                                            retrofit2.HttpException error = (retrofit2.HttpException)e;
                                            JSONObject jObject = new JSONObject(error.response().errorBody().string());
                                            String text = jObject.getString("msg");
                                            String language = UserSession.getInstance(getAppContext(OrdersRepository.this)).getLanguage();
                                            // Three outcomes reach the subscriber: a translation
                                            // error or null observable emits the original text; a
                                            // null or empty translation also falls back to the
                                            // original; otherwise the translated text is used.
                                            Observable<String> observable = TranslationService.getInstance(getAppContext(OrdersRepository.this)).translate(text, "en", language);
                                            if(observable != null) {
                                                observable.subscribe(new Subscriber<String>() {
                                                    @Override
                                                    public void onError(Throwable e) {
                                                        errorItem.setMessage(text);
                                                        subscriber.onNext(errorItem);
                                                        subscriber.onCompleted();
                                                    }

                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onNext(String aString) {
                                                        String translateMessage = "";
                                                        if(aString != null && !aString.isEmpty()) {
                                                            translateMessage = aString;
                                                        } else {
                                                            translateMessage = text;
                                                        }
                                                        errorItem.setMessage(translateMessage);
                                                        subscriber.onNext(errorItem);
                                                        subscriber.onCompleted();
                                                    }
                                                });
                                            } else {
                                                errorItem.setMessage(text);
                                                subscriber.onNext(errorItem);
                                                subscriber.onCompleted();
                                            }
                                        } catch(Exception ex) {
                                            // A body that fails to parse emits the blank errorItem
                                            // with no message.
                                            subscriber.onNext(errorItem);
                                            subscriber.onCompleted();
                                        }
                                    } else {
                                        // Non-HTTP failures, such as a timeout, emit a
                                        // GenericError with no message.
                                        subscriber.onNext(errorItem);
                                        subscriber.onCompleted();
                                    }
                                }

                                @Override
                                public void onNext(KUCAPIResponseBaseObject kucapiResponseBaseObject) {
                                    GenericError error = null;
                                    // A null response gives a blank error; a response whose
                                    // isSuccess is false carries the server msg; a successful
                                    // response emits null.
                                    if(kucapiResponseBaseObject == null) {
                                        error = new GenericError();
                                    } else if(!kucapiResponseBaseObject.isSuccess()) {
                                        error = new GenericError();
                                        error.setMessage(kucapiResponseBaseObject.getMsg());
                                    }
                                    subscriber.onNext(error);
                                    subscriber.onCompleted();
                                }
                            });
                } else {
                    // When post returns null, a blank error is emitted so the subscriber still
                    // completes.
                    subscriber.onNext(new GenericError());
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Returns GTC, IOC and FOK in that order for every item and order; neither argument is read.
     */
    public ArrayList getTimeInForceOptions(ExchangeInfoItem item, KTOrderRequest order) {
        ArrayList<UserStateManager.TimeInForceType> options = new ArrayList();
        options.add(UserStateManager.TimeInForceType.GTC);
        options.add(UserStateManager.TimeInForceType.IOC);
        options.add(UserStateManager.TimeInForceType.FOK);
        return options;
    }

    /**
     * Matches OrderTypes.TYPES against the item's own list case-insensitively, keeping TYPES order
     * but adding the item's spelling. For example, if TYPES were LIMIT then MARKET and the item
     * listed "market", the result would be just "market". A null selectedItem returns an empty
     * list, since the fallback sits inside the null check.
     */
    public ArrayList getAvailableOrderTypes(ExchangeInfoItem selectedItem) {
        String[] ORDER_TYPES = OrderTypes.TYPES;

        ArrayList types = new ArrayList();

        // OCO is offered only when the global OCO switch is on and the item is in exchange mode;
        // the no-argument getInstance is used here, unlike the context form elsewhere.
        boolean ocoOrderAllowed = ApiKeyProvider.getInstance().isOcoEnabled() && selectedItem != null && selectedItem.isExchangeMode();

        if(selectedItem != null) {
            String tradingMode = selectedItem.getTradingMode();
            // FUTURES and the default branch filter the same way; only MARGIN excludes
            // TAKE_PROFIT, TAKE_PROFIT_LIMIT and OCO.
            if(tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {

                if(selectedItem.getOrderTypes() != null) {

                    for(String type: ORDER_TYPES) {
                        // The break stops after the first match, so each TYPES entry adds at most
                        // one element.
                        for(String status: (ArrayList<String>) selectedItem.getOrderTypes())   {
                            if(type.equalsIgnoreCase(status)) {
                                types.add(status);
                                break;
                            }
                        }
                    }
                }
            } else if(tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {

                if(selectedItem.getOrderTypes() != null) {

                    for(String type: ORDER_TYPES) {
                        for(String status: (ArrayList<String>) selectedItem.getOrderTypes())   {
                            if(type.equalsIgnoreCase(status) && !type.equalsIgnoreCase("TAKE_PROFIT") && !type.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !type.equalsIgnoreCase("OCO")) {
                                types.add(status);
                                break;
                            }
                        }
                    }
                }
            } else {

                if(selectedItem.getOrderTypes() != null) {

                    for(String type: ORDER_TYPES) {
                        for(String status: (ArrayList<String>) selectedItem.getOrderTypes())   {
                            if(type.equalsIgnoreCase(status)) {
                                types.add(status);
                                break;
                            }
                        }
                    }
                }

            }

            // When nothing matched, including when the item's list is null, every entry of TYPES
            // is added in all three modes, which can bring OCO back until the check below.
            if(types.isEmpty()) {
                for(String type: ORDER_TYPES) {
                    types.add(type);
                }
            }
        }
        // ArrayList.remove(Object) drops only the first element equal to "OCO" by equals.
        if(!ocoOrderAllowed) {
            types.remove("OCO");
        }
        return types;
    }

    /**
     * Uses the margin key slot when margin is enabled, otherwise the regular slot, and passes no
     * symbol filter to getAccountBalances.
     */
    public Observable fetchBalances(boolean ignoreZeros, APICredentials apiCredentials) {
        boolean marginEnabled = ApiKeyProvider.getInstance(this.appContext).isMarginEnabled();
        ApiKeyProvider provider = ApiKeyProvider.getInstance(this.appContext);
        int keyIndex = marginEnabled ? provider.getMarginKeyIndex() : provider.getKeyIndex();
        return getAccountBalances(keyIndex, marginEnabled, ignoreZeros, null, apiCredentials);
    }

    public Observable subscribeBalances(int keyIndex, boolean isMargin, boolean ignoreZeros, String symbolFilter, APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe<ExchangeBalanceResponse>() {
            @Override
            public void call(final Subscriber<? super ExchangeBalanceResponse> subscriber) {

            }
        });
    }

    /**
     * Returns LAST then MARK for every item and request; neither argument is read.
     */
    public ArrayList getPriceTypes(ExchangeInfoItem item, KTOrderRequest orderRequest) {

        ArrayList<UserStateManager.PriceType> priceTypes = new ArrayList();
        priceTypes.add(UserStateManager.PriceType.LAST);
        priceTypes.add(UserStateManager.PriceType.MARK);

        return priceTypes;
    }

    /**
     * An empty or null tradingMode falls back to the stored trading mode for the lookup key and
     * branch choice.
     */
    public ArrayList getOrderTypes(String baseSymbol, String quoteSymbol, String tradingMode) {
        String[] ORDER_TYPES = OrderTypes.TYPES;
        ArrayList types = new ArrayList();

        String mode;
        if (tradingMode != null && !tradingMode.isEmpty()) {
            mode = tradingMode;
        } else {
            mode = ApiKeyProvider.getInstance(this.appContext).getTradingMode();
        }

        String key = buildKey(baseSymbol, quoteSymbol, mode);

        // OCO depends on the tradingMode argument, not on the resolved mode, so a null or empty
        // argument disables OCO even when the stored mode is EXCHANGE.
        boolean ocoOrderAllowed = ApiKeyProvider.getInstance().isOcoEnabled() && tradingMode != null && tradingMode.equalsIgnoreCase("EXCHANGE");

        // FUTURES adds all of TYPES only when futuresInfoMap exists and findExchangeInfo finds the
        // key; with no fallback, the result can be empty.
        if (mode != null && mode.equalsIgnoreCase("FUTURES")) {
            if (this.futuresInfoMap != null) {
                ExchangeInfoItem item = findExchangeInfo(key, "FUTURES");
                if (item != null) {
                    for (String status : ORDER_TYPES) {
                        types.add(status);
                    }
                }
            }
        } else if (mode != null && mode.equalsIgnoreCase("MARGIN")) {
            // Margin lookups use the EXCHANGE info. Whether or not an item is found, this branch
            // ends with the full TYPES list because of the fallback below.
            if (this.exchangeItems != null) {
                ExchangeInfoItem item = findExchangeInfo(key, "EXCHANGE");
                if (item != null) {
                    for (String status : ORDER_TYPES) {
                        types.add(status);
                    }
                }
            }
            if (types.isEmpty()) {
                for(String type: ORDER_TYPES) {
                    types.add(type);
                }
            }
        } else {
            // The default branch matches MARGIN: found or not, the result is the full TYPES list.
            if (this.exchangeItems != null) {
                ExchangeInfoItem item = findExchangeInfo(key, "EXCHANGE");
                if (item != null) {
                    for (String status: ORDER_TYPES) {
                        types.add(status);
                    }
                }
            }

            if (types.isEmpty()) {
                for (String type : ORDER_TYPES) {
                    types.add(type);
                }
            }
        }

        // Removes only the first element exactly equal to "OCO".
        if(!ocoOrderAllowed && types.contains("OCO")) {
            types.remove("OCO");
        }

        return types;
    }

    /**
     * Returns the observable from loadExchangeInfo(true) unchanged.
     */
    public Observable fetchOrders() {
        return loadExchangeInfo(true);
    }

    /**
     * Picks the key slot the same way as fetchBalances, but returns the subscribeBalances stream
     * instead of getAccountBalances.
     */
    public Observable fetchBalancesWithCredentials(boolean ignoreZeros, APICredentials apiCredentials) {
        boolean marginEnabled = ApiKeyProvider.getInstance(this.appContext).isMarginEnabled();
        ApiKeyProvider provider = ApiKeyProvider.getInstance(this.appContext);
        int keyIndex = marginEnabled ? provider.getMarginKeyIndex() : provider.getKeyIndex();
        return subscribeBalances(keyIndex, marginEnabled, ignoreZeros, null, apiCredentials);
    }

    /**
     * Taker fee and converted quantity are both looked up per symbol pair and trading mode
     * before the formula applies.
     */
    public double calculateOrderCost(String baseSymbol, String quoteSymbol, String tradingMode, double entryPrice, double amount, double amountInUsdt, double finalLeverage, String orderType) {
        // Both lookups use the same symbol pair and tradingMode, so a wrong mode changes fee and
        // contract count together.
        double takerFee = getTakerFee(baseSymbol, quoteSymbol, tradingMode);
        // Multiplying by 1.0 leaves amount unchanged; convertQuantity turns it into the contract
        // count used as a multiplier in both terms below.
        double contracts = convertQuantity(amount * 1.0, baseSymbol, quoteSymbol, tradingMode);
        // Cost is (amountInUsdt / finalLeverage) * contracts plus 2 * amountInUsdt * takerFee *
        // contracts. For example, 100 USDT, leverage 10, 2 contracts and takerFee 0.001 give 20 +
        // 0.4 = 20.4. A leverage of 0 yields Infinity rather than an exception, since this is
        // double arithmetic.
        double cost = amountInUsdt / finalLeverage * contracts + 2.0 * amountInUsdt * takerFee * contracts;
        return cost;
    }
}
