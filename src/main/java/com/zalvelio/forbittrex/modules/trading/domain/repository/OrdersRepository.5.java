/*
 * Holds trading-side state for an exchange account and turns stored API credentials into signed
 * balance requests, ticker lookups and socket subscriptions. Most public methods read keys and the
 * selected market from ApiKeyProvider. They then either answer from in-memory maps such as
 * exchangeItems, or build an RxJava Observable whose OnSubscribe runs the request when subscribed.
 * In the margin balance path, results reach the caller as a Pair of payload and GenericError, and
 * HTTP failures become error messages rather than stream errors. startPolling and
 * startRefreshTimer each call a stop method before creating a fresh Timer, and
 * refreshSubscriptions chooses between stopping and pinging the sockets from flags in balanceMap.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;
import favorites.FavoritesManager;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import network.FuturesApiClient;
import network.SpotApiClient;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import util.ExchangeInfoCache;
import util.LongFormat;
import util.RequestContext;

public class OrdersRepository {
    private static OrdersRepository instance = null;

    private Context appContext = null;
    private ConcurrentHashMap spotSymbolsByBase;
    private ConcurrentHashMap futuresInfoMap;
    private ConcurrentHashMap futuresSymbolsByBase;
    /**
     * Null or empty means no market data: getPrice then returns 1.0 and hasExchangeItems returns
     * false.
     */
    private ConcurrentHashMap exchangeItems;
    /**
     * Read by refreshSubscriptions under the keys "EXCHANGE" and "FUTURES"; each value must be a
     * Boolean because it is unboxed with a cast, and a missing key counts as not ready.
     */
    private HashMap balanceMap;
    private HashMap bookIndex;
    /**
     * Runs refreshMarketSummaries once startPolling has scheduled it.
     */
    private Timer pollTimer;
    private Subscription tickerSubscription;
    /**
     * Runs triggerInitialTicker once startRefreshTimer has scheduled it.
     */
    private Timer refreshTimer;
    private KucoinApi publicApi;
    private KucoinApi kucoinApi;
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * The locale is read from RequestContext when the field is initialised, so a later locale
     * change does not reach this formatter.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    private long lastRequestTime = 0L;
    private KucoinApi alternateApi;
    /**
     * Null until a ticker is stored; getLastTickerPrice reports 0.0 in that case.
     */
    private TickerResponse lastTicker;
    private FavoriteItem selectedFavorite = null;
    private Map askMap;
    private boolean initialized = false;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Pinged by refreshSubscriptions when the spot side is ready.
     */
    private WebSocket publicSocket;
    /**
     * Pinged by refreshSubscriptions when the futures side is ready.
     */
    private WebSocket futuresSocket;
    private FuturesBalanceResponse futuresBalance;
    private ArrayList openOrders;
    boolean balanceLoaded = false;
    boolean balancesLoaded = false;
    private boolean futuresMode = false;

    public void markReady() {
        balanceLoaded = true;
    }

    /**
     * A side is ready when its API key is non-empty and balanceMap holds true for it, and missing
     * when the key is present but the flag is absent or false. A side with no key is neither, so
     * it neither blocks the other nor gets pinged. For example, a spot key with EXCHANGE true and
     * no futures key pings publicSocket only, while a spot key with EXCHANGE false calls stop()
     * and pings nothing. scheduleReload runs in every case.
     */
    public void refreshSubscriptions() {
        String futureApiKey;
        String apiKey = ApiKeyProvider.getInstance(appContext).getSpotApiKey();
        // containsKey guards only against an absent key; the stored value itself must be a Boolean
        // for the cast.
        boolean spotReady = apiKey != null && !apiKey.isEmpty() &&
                balanceMap.containsKey("EXCHANGE") && (boolean) balanceMap.get("EXCHANGE");
        boolean spotMissing = apiKey != null && !apiKey.isEmpty() && !spotReady;
        futureApiKey = ApiKeyProvider.getInstance(appContext).getFuturesApiKey();
        boolean futuresReady = futureApiKey != null && !futureApiKey.isEmpty() &&
                balanceMap.containsKey("FUTURES") && (boolean) balanceMap.get("FUTURES");
        boolean futuresMissing = futureApiKey != null && !futureApiKey.isEmpty() && !futuresReady;
        // A single side holding a key without a ready flag stops everything, even when the other
        // side is ready.
        if (spotMissing || futuresMissing) {
            stop();
        } else {
            if (spotReady) sendPing(publicSocket);
            if (futuresReady) sendPing(futuresSocket);
        }
        scheduleReload();
    }

    /**
     * Sends two subscribe frames on the same socket, one for the trade-orders topic and one for
     * the advanced-orders topic. Each frame is built and sent in its own try block, so a failure
     * in the first still lets the second go out. A null socket sends nothing. Both ids come from
     * System.currentTimeMillis, so the two frames can carry the same id when sent within one
     * millisecond.
     */
    private void subscribeOrderTopics(WebSocket webSocket) {
        if (webSocket != null) {
            try {
                JSONObject subscribeObject = new JSONObject();
                subscribeObject.put("id", System.currentTimeMillis());
                subscribeObject.put("type", "subscribe");
                subscribeObject.put("topic", "/contractMarket/tradeOrders");
                subscribeObject.put("privateChannel", "true");
                webSocket.send(subscribeObject.toString());
            } catch (Exception e) {
            }
            try {
                JSONObject subscribeObject = new JSONObject();
                subscribeObject.put("id", System.currentTimeMillis());
                subscribeObject.put("type", "subscribe");
                subscribeObject.put("topic", "/contractMarket/advancedOrders");
                subscribeObject.put("privateChannel", "true");
                webSocket.send(subscribeObject.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static accessor that hands back the repository's own askMap reference rather than a copy.
     */
    static Map getAskMap(OrdersRepository repository) {
        return repository.askMap;
    }

    /**
     * The market is currencyToConvert when it is non-empty, otherwise the selected market from
     * ApiKeyProvider. The result of buildMarketSymbol becomes the base argument of
     * findExchangeItem, with currencyToConvert as the quote. With a null currencyToConvert the
     * quote is null, so resolveExchangeItem skips the pair lookup and goes straight to
     * getSymbolInfo for the market. A missing map or item yields 1.0, so a result of 1.0 may be a
     * real price or no data.
     */
    public double getPrice(String symbol, String balance, String currencyToConvert) {
        if (exchangeItems != null) {
            String market;
            if (currencyToConvert != null && !currencyToConvert.isEmpty()) {
                market = currencyToConvert;
            } else {
                market = ApiKeyProvider.getInstance(appContext).getSelectedMarket();
            }
            String tickerSymbol = buildMarketSymbol(symbol, balance, market);
            ExchangeInfoItem item = findExchangeItem(tickerSymbol, currencyToConvert, market);
            if (item != null) return Double.valueOf(item.getLastPrice()).doubleValue();
        }
        return 1.0d;
    }

    public void setBalanceEnabled(boolean enabled) {
        // no-op
    }

    /**
     * Hands the stored spot key and secret to validateApiKeys, with the selected market passed in
     * the passphrase slot.
     */
    public Observable validateSpotCredentials() {
        return validateApiKeys(
                ApiKeyProvider.getInstance(appContext).getSpotApiKey(),
                ApiKeyProvider.getInstance(appContext).getSpotApiSecret(),
                ApiKeyProvider.getInstance(appContext).getSelectedMarket()
        );
    }

    public double getLastTickerPrice() {
        TickerResponse response = lastTicker;
        return response != null ? response.getLastPrice() : 0.0;
    }

    /**
     * The arguments reach SymbolOnSubscribe in the order s4, s2, s3, not the order in which they
     * are received.
     */
    public Observable observeSymbol(String s2, String s3, String s4) {
        return Observable.create(new SymbolOnSubscribe(this, s4, s2, s3));
    }

    public void setTickerEnabled(boolean enabled) {
        // no-op
    }

    /**
     * The key length must equal getApiKeyLength() and the secret length must equal getMaxDepth().
     * The key is checked first, so only the key error is reported when both are wrong. A length
     * error emits (false, error) without completing.
     */
    public Observable validateApiKeys(String key, String secret, String passphrase) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObj) {
                Subscriber subscriber = (Subscriber) subscriberObj;
                if (key != null && key.length() == getApiKeyLength()) {
                    if (secret != null && secret.length() == getMaxDepth()) {
                        Observable credentialCheck = checkCredentials();

                        // If checkCredentials returns null, the outer subscriber receives no
                        // item. A failed check reaches it as an error.
                        if (credentialCheck != null) {
                            // The check runs on the io scheduler and its items are delivered on
                            // the main thread, so the outer subscriber's onNext runs there.
                            credentialCheck.subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Subscriber() {
                                        // Completion of the inner check is not forwarded, so the
                                        // outer subscriber sees onNext but no onCompleted on this
                                        // path.
                                        public void onCompleted() {
                                        }

                                        public void onError(Throwable e) {
                                            subscriber.onError(e);
                                        }

                                        public void onNext(Object obj) {
                                            Pair<Boolean, GenericError> response = (Pair<Boolean, GenericError>) obj;
                                            boolean isSuccess = false;
                                            // Success needs a non-null flag and no error. A
                                            // response of (true, null) gives true, (true, error)
                                            // gives false with that error passed on, and a null
                                            // Pair gives (false, null).
                                            if (response != null && response.first != null && response.second == null) {
                                                isSuccess = response.first;
                                            }
                                            GenericError error = null;
                                            if (response != null &&
                                                    response.second != null) error = response.second;
                                            subscriber.onNext(new Pair<Boolean, GenericError>(isSuccess, error));
                                        }
                                    });
                        }
                    } else {
                        GenericError error = new GenericError();
                        error.setMessage(getAppContext(OrdersRepository.this)
                                .getString(R.string.api_secret_length_error));
                        subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), error));
                    }
                } else {
                    GenericError error = new GenericError();
                    error.setMessage(getAppContext(OrdersRepository.this)
                            .getString(R.string.api_key_length_error));
                    subscriber.onNext(new Pair<Boolean, GenericError>(Boolean.valueOf(false), error));

                }
            }
        });
    }

    /**
     * Builds the spot API from the shared SpotApiClient Retrofit and stores it in alternateApi.
     */
    public void createSpotApi() {
        Retrofit kucoinRetrofit = SpotApiClient.getInstance().getRetrofit();
        alternateApi = kucoinRetrofit.create(KucoinApi.class);
    }

    /**
     * Passes null credentials, so the key, secret and passphrase come from ApiKeyProvider for the
     * given account index.
     */
    public Observable fetchMarginBalance(int accountIndex, boolean secondary, boolean hideZeroBalances,
                                         boolean forceRefresh, String symbol) {
        return fetchMarginBalanceWithCredentials(accountIndex, secondary, hideZeroBalances, forceRefresh, symbol, null);
    }

    public Observable validateFuturesCredentials() {
        return fetchFuturesAccount(
                ApiKeyProvider.getInstance(appContext).getFuturesApiKey(),
                ApiKeyProvider.getInstance(appContext).getFuturesApiSecret(),
                ApiKeyProvider.getInstance(appContext).getFuturesPassphrase()
        );
    }

    /**
     * Looks up a pair without marking favorites and with the fallback to getSymbolInfo enabled.
     */
    public ExchangeInfoItem findExchangeItem(String baseCurrency, String quoteCurrency, String market) {
        return resolveExchangeItem(baseCurrency, quoteCurrency, market, false, true);
    }

    /**
     * Builds the futures API from the shared FuturesApiClient Retrofit and stores it in publicApi.
     */
    public void createFuturesApi() {
        Retrofit futuresRetrofit = FuturesApiClient.getInstance().getRetrofit();
        publicApi = futuresRetrofit.create(KucoinApi.class);
    }

    /**
     * Credentials come from one of two sources. With explicit credentials, getApiForCredentials
     * picks the API, and a null API emits (null, error) and completes. Otherwise, ApiKeyProvider
     * supplies the primary or secondary key set for accountIndex and getApi(true) supplies the
     * API. On both response paths the caller gets onNext with a Pair followed by onCompleted.
     */
    public Observable fetchMarginBalanceWithCredentials(int accountIndex, boolean secondary, boolean hideZeroBalances,
                                                        boolean forceRefresh, String symbol,
                                                        APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObj) {
                Subscriber subscriber = (Subscriber) subscriberObj;
                String apiKey;
                String apiSecret;
                String passphrase;
                KucoinApi api;
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = credentials.getApiSecret();
                    passphrase = credentials.getPassphrase();
                    api = getApiForCredentials(credentials);
                    if (api == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    apiKey = secondary
                            ? ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getSecondaryApiKey(accountIndex)
                            : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiKey(accountIndex);
                    apiSecret = secondary
                            ? ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getSecondaryApiSecret(accountIndex)
                            : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiSecret(accountIndex);
                    passphrase = secondary
                            ? ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getSecondaryPassphrase(accountIndex)
                            : ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getPassphrase(accountIndex);
                    api = getApi(true);
                }
                // The key is checked only after the source is chosen, so explicit credentials with
                // an empty key also get ERROR_CODE_1002.
                if (LongFormat.isEmpty(apiKey)) {
                    subscriber.onNext(new Pair<>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }
                // The signed text must match the request exactly: timestamp, then "GET", then the
                // path of the URL below. If getAdjustedTimestamp returned "123", the signed text
                // would be "123GET/api/v1/margin/account".
                String timestamp = getAdjustedTimestamp();
                Observable observable = api.getMarginBalance(apiKey,
                        hmacSha256Base64(timestamp + "GET/api/v1/margin/account", apiSecret), timestamp, passphrase,
                        "https://api.kucoin.com/api/v1/margin/account");
                if (observable != null) {
                    observable.subscribe(new Subscriber() {
                        public void onNext(Object obj) {
                            KUCMarginBalanceResponse response = (KUCMarginBalanceResponse) obj;
                            MarginBalanceResponse balanceResponse = null;
                            GenericError error;
                            // A response missing data or accounts yields (null, GenericError)
                            // rather than an empty list.
                            if (response != null && response.getData() != null
                                    && response.getData().getAccounts() != null) {
                                balanceResponse = new MarginBalanceResponse();
                                ArrayList list = new ArrayList<>();
                                for (KUCMarginBalanceResponse.AccountInfoResponseObject account
                                        : (ArrayList<KUCMarginBalanceResponse.AccountInfoResponseObject>) response.getData()
                                        .getAccounts()) {
                                    // Each account is parsed on its own; one whose numbers fail to
                                    // parse is dropped while the rest are kept.
                                    try {
                                        double available = Double.valueOf(account.getAvailableBalance());
                                        double total = Double.valueOf(account.getTotalBalance());
                                        // An account is hidden only when hideZeroBalances is set
                                        // and its total is not above zero. A total of 0.0, a
                                        // negative total or NaN is hidden, while a total of 0.5
                                        // with 0.0 available is kept.
                                        if (!(total > 0.0) && hideZeroBalances) {
                                            continue;
                                        }
                                        CurrencyBalanceItem item = new CurrencyBalanceItem();
                                        item.setCurrencyName(CurrenciesRepository.getInstance(getAppContext(OrdersRepository.this))
                                                .getCurrencyName(account.getCurrency()));
                                        item.setCurrencySymbol(account.getCurrency());
                                        item.setTotalBalance(Double.valueOf(total));
                                        item.setAvailableBalance(available);
                                        item.setLiability(Double.valueOf(account.getLiability()));
                                        item.setHoldBalance(Double.valueOf(account.getHoldBalance()));
                                        item.setBalanceType(CurrencyBalanceItem.BalanceItemType.BALANCE_MARGIN);
                                        list.add(item);
                                    } catch (Exception e) {
                                    }
                                }
                                balanceResponse.setBalances(list);
                                balanceResponse.setDebtRatio(Double.valueOf(response.getData().getDebtRatio()));
                                balanceResponse.setSortType(ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this))
                                        .getSortType("MARGIN"));
                                balanceResponse.setHideSmallBalances(ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this))
                                        .getHideSmallBalances());
                                error = null;
                            } else {
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<>(balanceResponse, error));
                            subscriber.onCompleted();
                        }

                        // Sorts failures into cases. Status 429 is rate limiting. Otherwise the
                        // msg field of the JSON error body is read: a mention of the timestamp
                        // header marks a nonce error, and a mention of the key, sign or passphrase
                        // header marks invalid keys. A trading-activation notice gets the
                        // margin-not-exist message, and any other text is used as the message as
                        // it stands. Non-HTTP errors keep the GenericError built at the start.
                        public void onError(Throwable throwable) {
                            GenericError error = new GenericError();
                            boolean rateLimited = false;
                            boolean nonceError = false;
                            boolean invalidKeys = false;
                            try {
                                if (throwable instanceof HttpException) {
                                    HttpException httpException = (HttpException) throwable;
                                    if (httpException.code() == 429) {
                                        error = new GenericError("ERROR_CODE_0429");
                                        rateLimited = true;
                                    } else {
                                        // A body that is not JSON or has no msg field throws here,
                                        // and the catch leaves all three flags false.
                                        String message = new JSONObject(httpException.response().errorBody()
                                                .string()).getString("msg");
                                        if (message != null && message.contains("KC-API-TIMESTAMP")) {
                                            error = new GenericError();
                                            nonceError = true;
                                        } else if (message != null && (message.contains("KC-API-KEY")
                                                || message.contains("KC-API-SIGN")
                                                || message.contains("KC-API-PASSPHRASE"))) {
                                            error = new GenericError();
                                            invalidKeys = true;
                                        } else if (message != null && message.contains("To activate trading")) {
                                            error.setMessage(getAppContext(OrdersRepository.this)
                                                    .getString(R.string.margin_account_not_exist_message_error));
                                        } else {
                                            error.setMessage(message);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // A nonce error reports the generic data error tagged "(nonce)" and
                            // calls syncServerTime only after the caller has been completed. If
                            // building the message throws, control falls through to the shared
                            // emit below without the sync.
                            if (nonceError) {
                                try {
                                    error.setMessage(getAppContext(OrdersRepository.this)
                                            .getString(R.string.generic_data_error) + " (nonce)");
                                    subscriber.onNext(new Pair<>(null, error));
                                    subscriber.onCompleted();
                                    syncServerTime();
                                    return;
                                } catch (Exception e) {
                                }
                            } else if (invalidKeys) {
                                try {
                                    error.setMessage(getAppContext(OrdersRepository.this)
                                            .getString(R.string.settings_invalid_api_keys_error));
                                    subscriber.onNext(new Pair<>(null, error));
                                    subscriber.onCompleted();
                                    return;
                                } catch (Exception e) {
                                }
                            } else if (rateLimited) {
                                try {
                                    error.setMessage(getAppContext(OrdersRepository.this)
                                            .getString(R.string.too_many_api_requests_error_text));
                                } catch (Exception e) {
                                }
                            }
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                        }

                        public void onCompleted() {
                        }
                    });
                } else {
                    subscriber.onError(null);
                }
            }
        });
    }

    /**
     * Calls stopBalancePolling, then schedules refreshMarketSummaries on a new Timer thread. The
     * first run comes after 5000 ms, then runs repeat every 2000 ms with fixed delay, so a slow
     * run pushes later runs back.
     */
    public void startPolling() {
        stopBalancePolling();
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshMarketSummaries();
            }
        }, 5000L, 2000L);
    }

    public Observable fetchFuturesAccount(String key, String secret, String passphrase) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObj) {
            }
        });
    }

    /**
     * The pair lookup needs base, quote and market all non-null; buildPairSymbol joins base and
     * quote, and getExchangeItem looks the result up for the market. If that finds nothing and
     * includeApiFallback is set, getSymbolInfo(market) supplies the item. With attachFavorite set,
     * the favorite flag is written onto the returned item itself.
     */
    public ExchangeInfoItem resolveExchangeItem(String baseCurrency, String quoteCurrency, String market,
                                                boolean attachFavorite, boolean includeApiFallback) {
        ExchangeInfoItem item = null;
        if (baseCurrency != null && quoteCurrency != null && market != null) {
            String symbol = buildPairSymbol(baseCurrency, quoteCurrency);
            item = getExchangeItem(symbol, market);
        }
        if (item == null && includeApiFallback) {
            item = getSymbolInfo(market);
        }
        if (attachFavorite && item != null) {
            item.setFavorite(FavoritesManager.getInstance(appContext).isFavorite(item, market));
        }
        return item;
    }

    public void clearListeners() {
        // no-op
    }

    /**
     * Picks the account index from ApiKeyProvider according to secondary-accounts mode and passes
     * a null symbol. Explicit credentials, when given, still take precedence inside
     * fetchMarginBalanceWithCredentials.
     */
    public Observable fetchCurrentMarginBalance(boolean hideZeroBalances, boolean forceRefresh,
                                                APICredentials credentials) {
        boolean secondary = ApiKeyProvider.getInstance(appContext).isSecondaryAccountsMode();
        ApiKeyProvider provider = ApiKeyProvider.getInstance(appContext);
        return fetchMarginBalanceWithCredentials(
                secondary ? provider.getSecondaryAccountIndex() : provider.getAccountIndex(),
                secondary, hideZeroBalances, forceRefresh, null, credentials);
    }

    public boolean hasExchangeItems() {
        return exchangeItems != null && !exchangeItems.isEmpty();
    }

    /**
     * Delegates to getMarketSummaries with its third argument fixed to false.
     */
    public Observable fetchTicker(final String baseFilter, final boolean useCache) {
        return this.getMarketSummaries(baseFilter, useCache, false);
    }

    public Observable fetchMarginBalanceForAccount(int accountIndex, boolean hideZeroBalances, boolean forceRefresh,
                                                   APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObj) {
            }
        });
    }

    /**
     * Calls stopTickerPolling, then runs triggerInitialTicker on a new Timer thread, first after
     * 5000 ms and then every 5000 ms with fixed delay.
     */
    public void startRefreshTimer() {
        stopTickerPolling();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                OrdersRepository.triggerInitialTicker(OrdersRepository.this);
            }
        }, 5000L, 5000L);
    }

    /**
     * True only when both exchangeItems and futuresInfoMap are non-null and non-empty;
     * hasExchangeItems checks the first alone.
     */
    public boolean hasAllItems() {
        return (exchangeItems != null) && (!exchangeItems.isEmpty()) &&
                (futuresInfoMap != null) && (!futuresInfoMap.isEmpty());
    }
}
