/*
 * Keeps one shared repository for the trading screens. The constructor builds Retrofit clients for
 * the exchange API, and init() then creates the maps and number and date formats and opens the
 * preferences. Exchange info comes from a cache file or bundled asset when allowed, otherwise from
 * the network. Its items are stored per market type ("EXCHANGE" or "FUTURES") and looked up by
 * symbol. Signed requests put an HMAC-SHA256 over the timestamp, method, path and body, with the
 * timestamp shifted by the offset that syncServerTime() measures. Static methods that take the
 * repository as an argument let the other classes of the package read and change its private
 * state.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import androidx.core.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoFuturesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCServerTimeResponse;
import java.util.concurrent.ConcurrentHashMap;

import app.cache.ApiKeyProvider;
import app.cache.UserSession;
import cache.AppConfig;
import network.AlternateRetrofitProvider;
import network.NetworkMonitor;
import network.OkHttpClientFactory;
import network.PublicRetrofitProvider;
import network.RetrofitFactory;
import storage.FileCache;
import translation.TranslationService;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.WebSocket;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import util.ExchangeInfoCache;
import util.LongFormat;
import util.Logger;
import util.RequestContext;

public class OrdersRepository {

    private static int API_KEY_LENGTH = 24;
    private static int API_SECRET_LENGTH = 36;

    private Context appContext = null;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat isoShortDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * Uses the locale from RequestContext. init() later sets it to round down and to show at most
     * ten decimals without grouping.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale);
    /**
     * init() sets this format to UTC, so it does not follow the device time zone.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String accountId = null;
    private long lastRequestTime = 0;
    private ArrayList listeners;
    private ArrayList balanceListeners = new ArrayList();
    private ArrayList openOrders;
    private ArrayList openOrders2;
    private ArrayList bufferedUpdates;
    private HashMap bidLevels;
    private HashMap askLevels;
    private HashMap bookIndex;
    private String currentSymbol;
    private Timer reloadTimer;
    private HashMap symbolIndex;
    private Subscription socketSubscription;
    private Subscription balanceSubscription;
    private Subscription tickerSubscription;
    private WebSocket socket;
    boolean apiKeysAreValid = false;
    boolean connecting = false;
    boolean exchangeInfoLoaded = false;
    private long lastSyncTime = 0;
    private boolean initialized = false;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor prefsEditor = null;
    private long lastOrderTime;
    private boolean balanceLoaded = false;
    boolean isBusy = false;
    boolean isLoadingOrders = false;
    private Timer refreshTimer;
    boolean isLoadingDetails = false;
    /**
     * Milliseconds added to the local clock by getAdjustedTimestamp(). It is 0 until
     * syncServerTime() gets a response.
     */
    private long serverTimeOffset;
    private Timer pollTimer;
    private Map balanceMap3;
    private Map askMap;
    private Map bidMap;
    private WebSocket futuresSocket;
    private HashMap orderCache;
    boolean balancesLoaded = false;
    /**
     * Spot ("EXCHANGE") items keyed by symbol, written by storeItem and read by findExchangeInfo.
     */
    private HashMap<String, ExchangeInfoItem> exchangeItems;
    boolean futuresEnabled = false;
    /**
     * Maps a symbol to its futures symbol. findItemForExchange uses it only when allowFallback is
     * set.
     */
    private ConcurrentHashMap<String, String> futuresSymbolsByBase;
    private ConcurrentHashMap balanceCache;
    private ConcurrentHashMap futuresInfoMap2;
    private ConcurrentHashMap spotSymbolsByBase;
    private ConcurrentHashMap exchangeInfoMap2;
    private ArrayList orderHistory;
    private Map asks;
    private Map bids;
    private HashMap cachedOrders;
    private HashMap pendingRequests;
    private HashMap symbolSubscriptions;
    private ArrayList markets;
    private ArrayList tradingPairs;
    private HashMap marketIndex;
    private boolean demoMode;
    private ConcurrentHashMap exchangeInfoMap;
    private ConcurrentHashMap<String, String> balanceMap;
    /**
     * Futures items keyed by symbol, the "FUTURES" counterpart of exchangeItems.
     */
    private HashMap<String, ExchangeInfoItem> futuresInfoMap;
    private ConcurrentHashMap priceCache;
    private Map pairInfo;
    private Map pairState;
    private long timeZoneOffset;

    private boolean ready;
    /**
     * Set after a failed exchange-info load: the next load reads the cached copy first.
     */
    private boolean useLocalSource = false;
    private boolean serverTimeSynced = false;
    private boolean bookLoaded = false;
    /**
     * Five flags that are set strictly in order by increaseBackoffLevel. The number of flags set
     * is the backoff level.
     */
    boolean backoffStep1 = false;
    boolean backoffStep2 = false;
    boolean backoffStep3 = false;
    boolean backoffStep4 = false;
    boolean backoffStep5 = false;
    String lastMessage = "";
    private boolean initialized2 = false;
    /**
     * Created lazily by getInstanceWithContext and then reused by every caller.
     */
    private static OrdersRepository instance;
    private boolean futuresMode = false;
    /**
     * Built from the shared client factory, or from a freshly reset one when the alternate client
     * is enabled. getOrderApi falls back to it when publicApi is null.
     */
    private KucoinApi kucoinApi;
    private KucoinApi alternateApi;
    /**
     * Stays null if building the public client threw. getOrderApi then uses kucoinApi instead.
     */
    private KucoinApi publicApi;

    /**
     * The context is used here only for the alternate-client setting. appContext itself is
     * assigned by getInstanceWithContext after construction.
     */
    private OrdersRepository(Context context) {
        Logger.log("PERFORM-TIME", "OrdersRepository constructor start");
        try {
            // Takes the shared Retrofit first. When the alternate client is enabled, the factory
            // is reset and asked again, so the API is built on the new client.
            Retrofit retrofit = OkHttpClientFactory.getInstance().getRetrofit();
            if (UserSession.getInstance(context).isAlternateClientEnabled()) {
                OkHttpClientFactory.getInstance().reset();
                kucoinApi = OkHttpClientFactory.getInstance().getRetrofit().create(KucoinApi.class);
            } else {
                kucoinApi = retrofit.create(KucoinApi.class);
            }

            // Built only when the alternate API is enabled; otherwise alternateApi stays null.
            if (ApiKeyProvider.getInstance().isAlternateApiEnabled()) {
                alternateApi = AlternateRetrofitProvider.getInstance().getRetrofit().create(KucoinApi.class);
            }
            // Has its own try so that a failure building the public client keeps the already
            // assigned kucoinApi and alternateApi.
            try {
                publicApi = PublicRetrofitProvider.getInstance().getRetrofit().create(KucoinApi.class);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            // A failure here leaves every API field not yet assigned as null. The exception is
            // only reported, so construction still finishes.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        Logger.log("PERFORM-TIME", "OrdersRepository constructor finish");
    }

    /**
     * This and the other static methods with a repository parameter give package classes such as
     * ExchangeInfoLoader access to private fields and methods.
     */
    static boolean isFuturesMode(OrdersRepository repository) {
        return repository.futuresMode;
    }
    static KucoinApi getKucoinApi(OrdersRepository repository) {
        return repository.kucoinApi;
    }

    static void setKucoinApi(OrdersRepository repository, KucoinApi api) {
        repository.kucoinApi = api;
    }

    static ExchangeInfoItem callGetExchangeInfoItem(OrdersRepository repository, String symbol, String market) {
        return repository.findExchangeInfo(symbol, market);
    }

    static void callStoreExchangeInfoItem(OrdersRepository repository, String symbol, ExchangeInfoItem item, String market) {
        repository.storeItem(symbol, item, market);
    }

    // Uses the cached or bundled exchange info when allowed, else asks the API
    private Observable getExchangeInfo(String url, boolean useCache) {
        // useLocalSource forces the cached copy even when the caller asked for the network, which
        // lets a load that failed before retry from disk.
        if (useCache || useLocalSource) {
            try {
                // The file cache written by an earlier load is tried first. The bundled asset is
                // tried only when the cache file is missing or empty.
                String json = FileCache.getInstance().read("apiExchangeInfo.json");
                if (json == null || json.isEmpty()) {
                    json = LongFormat.readAsset(appContext, "apiExchangeInfo.json");
                }
                if (json != null && !json.isEmpty()) {
                    Type type = new TypeToken<KUCExchangeInfoResponse>() {}.getType();
                    KUCExchangeInfoResponse exchangeInfo = new Gson().fromJson(json, type);
                    if (exchangeInfo != null) {
                        // The Observable replays the parsed object to each subscriber
                        // synchronously and then completes; nothing goes to the network.
                        return Observable.create(new Observable.OnSubscribe<KUCExchangeInfoResponse>() {
                            @Override
                            public void call(Subscriber<? super KUCExchangeInfoResponse> subscriber) {
                                subscriber.onNext(exchangeInfo);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception ignored) {}
        }
        // Futures mode goes through getOrderApi, which can fall back to kucoinApi. Spot mode uses
        // publicApi directly.
        if (futuresMode) {
            return getOrderApi().getExchangeInfo(url);
        }
        return getPublicApi().getExchangeInfo(url);
    }

    static Observable callGetExchangeInfo(OrdersRepository repository, String url, boolean useCache) {
        return repository.getExchangeInfo(url, useCache);
    }

    static Context getAppContext(OrdersRepository repository) {
        return repository.appContext;
    }

    static ConcurrentHashMap<String, String> getBalanceMap(OrdersRepository repository) {
        return repository.balanceMap;
    }

    static SimpleDateFormat getShortDateFormat(OrdersRepository repository) {
        return repository.shortDateFormat;
    }

    static HashMap<String, ExchangeInfoItem> getFuturesInfoMap(OrdersRepository repository) {
        return repository.futuresInfoMap;
    }

    /**
     * Returns "" when anything throws, for example a null key. Key and data bytes use the platform
     * default charset, so the signature depends on it for non-ASCII input.
     */
    static String hmacSha256Base64(String data, String key) {
        String computed = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // The 32-byte digest becomes 44 Base64 characters. Base64.DEFAULT ends the output with
            // a newline, which the next line removes so the value can go into a header.
            computed = Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()), Base64.DEFAULT);
            computed = computed.replace("\n", "");
        } catch (Exception ignored) {}
        return computed;
    }

    static ConcurrentHashMap<String, String> getFuturesSymbolsByBase(OrdersRepository repository) {
        return repository.futuresSymbolsByBase;
    }

    private void init() {
        Logger.debug("PERFORM-TIME", "OrdersRepository init Start");
        markets = new ArrayList<>();
        tradingPairs = new ArrayList<>();
        marketIndex = new HashMap<>();
        // Each collection is created here rather than at declaration, so the repository must pass
        // through init() before any lookup or store.
        exchangeInfoMap = new ConcurrentHashMap<>();
        balanceMap = new ConcurrentHashMap<>();
        exchangeItems = new HashMap<>();
        futuresInfoMap = new HashMap<>();
        balanceCache = new ConcurrentHashMap<>();
        futuresSymbolsByBase = new ConcurrentHashMap<>();
        priceCache = new ConcurrentHashMap<>();
        openOrders = new ArrayList<>();
        orderHistory = new ArrayList<>();
        asks = new HashMap<>();
        bids = new HashMap<>();
        pairInfo = new HashMap<>();
        pairState = new HashMap<>();
        cachedOrders = new HashMap<>();
        demoMode = ApiKeyProvider.getInstance(appContext).isDemoMode();
        // Rounding DOWN truncates instead of rounding. For example, 1.23456789019 formats as
        // 1.2345678901, keeping ten decimals.
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        decimalFormat.applyPattern("########.##########");
        // Only utcDateFormat is switched to UTC. The other date formats keep the default time
        // zone.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        serverTimeOffset = 0L;
        timeZoneOffset = LongFormat.getTimeOffset() * 1000;
        pendingRequests = new HashMap<>();
        listeners = new ArrayList<>();
        symbolSubscriptions = new HashMap<>();
        bookIndex = new HashMap<>();
        // loadPreferences must come first. loadSettings and loadCachedData have empty bodies, so
        // they add nothing to the state.
        loadPreferences();
        loadSettings();
        loadCachedData();
        loadSettings();
        // In demo mode no private data is started at all.
        if (!demoMode) {
            // Starts the private data once API credentials are stored
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String apiKey = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiKey();
                    String apiSecret = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getApiSecret();
                    if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
                        OrdersRepository.callInitPrivateData(OrdersRepository.this);
                    }
                }
            }, 1000L);
        }
        Logger.debug("PERFORM-TIME", "OrdersRepository init Finished");
    }

    /**
     * Returns null when either argument is null, when the market type is neither EXCHANGE nor
     * FUTURES, or when the symbol has no entry. The lookup key is the symbol alone.
     */
    private ExchangeInfoItem findExchangeInfo(String symbol, String marketType) {
        ExchangeInfoItem exItem = null;
        // The market type is compared case-sensitively here, so "futures" in lower case finds
        // nothing. findItemForExchange passes the exact constants.
        if (symbol != null && marketType != null) {
            if (marketType.equals("EXCHANGE")) {
                if (exchangeItems.containsKey(symbol)) {
                    exItem = exchangeItems.get(symbol);
                }
            } else if (marketType.equals("FUTURES")) {
                if (futuresInfoMap.containsKey(symbol)) {
                    exItem = futuresInfoMap.get(symbol);
                }
            }
        }
        return exItem;
    }

    /**
     * Passes a null context. If this is the first call, the instance is created without a context
     * and loadPreferences uses the Application fallback.
     */
    public static OrdersRepository getInstance() {
        return getInstanceWithContext(null);
    }
    /**
     * Lazily creates the single shared instance, and appContext is set before init() runs.
     * Later calls keep the stored context unless it is null, or unless a SplashActivity context is
     * being replaced by a MainRDActivity context. A null argument never clears it.
     */
    public static OrdersRepository getInstanceWithContext(Context context) {
        if (instance == null) {
            instance = new OrdersRepository(context);
            instance.appContext = context;
            // init() runs after appContext is assigned because loadPreferences and
            // ApiKeyProvider.getInstance(appContext) read it.
            instance.init();
        }
        if (instance.appContext == null) {
            instance.appContext = context;
        }
        if (context != null) {
            if (instance.appContext instanceof SplashActivity && context instanceof MainRDActivity) {
                instance.appContext = context;
            }
        }
        return instance;
    }

    /**
     * Emits the parsed cached file once and then completes. A read or parse failure, or an empty
     * cache file and asset, falls through to the network: getOrderApi() in futures mode, the
     * public API otherwise. url is used only by the network request.
     */
    private Observable getFuturesExchangeInfo(String url, boolean useCachedFile) {
        // Load the futures exchange info from the file cache, or else from the assets
        String fileName = "fapiExchangeInfo.json";
        // Unlike getExchangeInfo, useLocalSource is not consulted here; only the useCachedFile
        // argument selects the cached copy.
        if (useCachedFile) {
            try {
                String jsonString = FileCache.getInstance().read(fileName);
                if (jsonString == null || jsonString.isEmpty()) {
                    jsonString = LongFormat.readAsset(appContext, fileName);
                }
                if (jsonString != null && !jsonString.isEmpty()) {
                    // Use Gson to parse the JSON into the exchange info model
                    final KUCExchangeInfoFuturesResponse exchangeInfo;
                    Gson gson = new Gson();
                    Type type = new TypeToken<KUCExchangeInfoFuturesResponse>() {
                    }.getType();
                    exchangeInfo = gson.fromJson(jsonString, type);
                    if (exchangeInfo != null) {
                        return Observable.create(new Observable.OnSubscribe() {
                            @Override
                            public void call(Object o) {
                                ((Subscriber) o).onNext(exchangeInfo);
                                ((Subscriber) o).onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
            }
        }
        if (futuresMode) {
            return getOrderApi().getFuturesExchangeInfo(url);
        }
        return getPublicApi().getFuturesExchangeInfo(url);
    }

    /**
     * The editor is created on both paths: from appContext, or from the Application fallback.
     */
    private void loadPreferences() {
        if (appContext != null) {
            preferences = appContext.getSharedPreferences("trade_prefs.xml", Context.MODE_PRIVATE);
            if ((preferences != null)) {
                prefsEditor = preferences.edit();
            }
        } else {
            // Used when the instance was created with no context, as happens through
            // getInstance().
            preferences = Application.getInstance().getSharedPreferences("trade_prefs.xml", Context.MODE_PRIVATE);
            prefsEditor = preferences.edit();
        }
    }

    /**
     * A null symbol, item or market stores nothing. A market other than the two constants skips
     * both local maps but is still passed to ExchangeInfoCache.
     */
    private void storeItem(String symbol, ExchangeInfoItem item, String market) {
        if (symbol != null && item != null && market != null) {
            if (market.equals("EXCHANGE")) {
                exchangeItems.put(symbol, item);
            } else if (market.equals("FUTURES")) {
                futuresInfoMap.put(symbol, item);
            }
            // Mirrors every accepted item into the process-wide ExchangeInfoCache, so both copies
            // stay in step for the same symbol and market.
            ExchangeInfoCache.INSTANCE.store(symbol, item, market);
        }
    }

    public Observable loadExchangeInfo(boolean triggerBalance) {
        // Observable.create defers the work, so ExchangeInfoLoader runs once per subscription and
        // not when this method is called.
        return Observable.create(new ExchangeInfoLoader(this, triggerBalance));
    }

    public KucoinApi getOrderApi() {
        // Prefers publicApi and falls back to kucoinApi when the public client could not be built.
        return publicApi != null ? publicApi : kucoinApi;
    }

    public KucoinApi getPublicApi() {
        // May return null when building the public client failed in the constructor.
        return publicApi;
    }

    static boolean isUseLocalSource(OrdersRepository repository) {
        return repository.useLocalSource;
    }

    static void setUseLocalSource(OrdersRepository repository, boolean useLocalSource) {
        repository.useLocalSource = useLocalSource;
    }

    static HashMap<String, ExchangeInfoItem> getExchangeItems(OrdersRepository repository) {
        return repository.exchangeItems;
    }

    static Observable callGetFuturesExchangeInfo(OrdersRepository repository, String url, boolean useCachedFile) {
        return repository.getFuturesExchangeInfo(url, useCachedFile);
    }

    /**
     * Settings of the trading screens; this version keeps none in trade_prefs.xml.
     */
    private void loadSettings() {
    }

    /**
     * Data cached by an earlier run; the exchange info is read from its cache files when a load
     * asks for them (getExchangeInfo, getFuturesExchangeInfo), so nothing is loaded up front.
     */
    private void loadCachedData() {
    }

    static void callInitPrivateData(OrdersRepository repository) {
        repository.initPrivateData();
    }

    /**
     * Private streams of the account; the screens of this version fetch the account's data
     * themselves, so nothing is started here.
     */
    private void initPrivateData() {
    }

    /**
     * A positive expiry adds the month and day as four digits in parentheses after displayName,
     * formatted in the default time zone. Zero or a negative expiry returns displayName unchanged.
     */
    public String formatContractName(String symbol, String displayName, long contractExpiry) {
        if (contractExpiry > 0) {
            String datePart = new SimpleDateFormat("MMdd").format(new Date(contractExpiry));
            return displayName + "(" + datePart + ")";
        }
        return displayName;
    }

    public Observable fetchPositionsWith(int selectedAccount, boolean isFuturesAccount, boolean forceUpdate, String currency, APICredentials cr) {
        // The credentials are read from ApiKeyProvider when a subscriber arrives, not when this
        // method is called, so a key change in between is picked up.
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                // The untyped call(Object) from the raw OnSubscribe forwards to the typed overload
                // below.
                call((Subscriber) o);
            }

            public void call(final Subscriber subscriber) {
                ApiKeyProvider keys = ApiKeyProvider.getInstance(appContext);
                new OpenPositionsFetcher(OrdersRepository.this, cr, keys.getApiKey(), keys.getApiSecret(), keys.getApiPassphrase(), null, null).call(subscriber);
            }
        });
    }

    public Observable fetchPositionsFor(boolean forceUpdate, APICredentials user) {
        // Picks the selected futures account when a futures account is selected, otherwise the
        // selected spot account.
        boolean isFuturesAccount = ApiKeyProvider.getInstance(appContext).isFuturesAccountSelected();
        return fetchPositionsWith((isFuturesAccount ? ApiKeyProvider.getInstance(appContext).getSelectedFuturesAccount() : ApiKeyProvider.getInstance(appContext).getSelectedAccount()),
                isFuturesAccount, forceUpdate, null, user);
    }

    public String getAdjustedTimestamp() {

        // Example: local time 1,000,000 ms and an offset of 250 give 1,000,250 before formatting.
        long timestamp = System.currentTimeMillis();
        // serverTimeOffset is added in milliseconds to the local clock, so a value of 0 gives plain
        // local time.
        timestamp += serverTimeOffset;
        return LongFormat.formatTimestamp(timestamp);
    }

    public void syncServerTime() {
        // Both the request and the callbacks run on the io scheduler, so the offset is written
        // from a background thread.
        Observable observable = getPublicApi().getServerTime("https://api.kucoin.com/api/v1/timestamp").observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());
        if (observable != null) {
            observable.subscribe(new Subscriber() {
                public void handleResponse(KUCServerTimeResponse response) {
                    if (response != null) {
                        // The response's data field is parsed into server milliseconds.
                        long serverTime = LongFormat.toLong(response.getData());
                        long currentTimeMillis = System.currentTimeMillis();
                        // difference between the exchange clock and the local clock
                        OrdersRepository.setServerTimeOffset(OrdersRepository.this, serverTime - currentTimeMillis);
                        OrdersRepository.setServerTimeSynced(OrdersRepository.this, true);
                    }
                }

                @Override
                public void onNext(Object value) {
                    handleResponse((KUCServerTimeResponse) value);
                }

                @Override
                public void onCompleted() {}

                // A failed request changes nothing: the previous offset and synced flag stay as
                // they are.
                @Override
                public void onError(Throwable throwable) {}
            });
        }
    }

    /**
     * Builds a separate client per credentials object using the interceptors from AppConfig. It
     * returns null when the factory yields no Retrofit instance.
     */
    public KucoinApi createApi(APICredentials credentials) {
        ArrayList interceptors = AppConfig.getInstance().getInterceptors();
        Retrofit retrofit = new RetrofitFactory(interceptors, credentials, 3).build();
        if (retrofit != null) {
            return retrofit.create(KucoinApi.class);
        }
        return null;
    }

    static HashMap getCachedOrders(OrdersRepository repository) {
        return repository.cachedOrders;
    }

    static void setServerTimeOffset(OrdersRepository repository, long offset) {
        repository.serverTimeOffset = offset;
    }

    static void setServerTimeSynced(OrdersRepository repository, boolean synced) {
        repository.serverTimeSynced = synced;
    }

    // Number of backoff steps reached so far (0 to 5)
    private int getBackoffLevel() {
        // Checks the highest flag first. Because flags are set in order, this equals the number of
        // flags set.
        return backoffStep5 ? 5 : backoffStep4 ? 4 : backoffStep3 ? 3 : backoffStep2 ? 2 : backoffStep1 ? 1 : 0;
    }

    private void increaseBackoffLevel() {
        // Sets the first flag still unset. Example: with steps 1 and 2 set, the level goes from 2
        // to 3. Once all five are set, the call does nothing.
        if (!backoffStep1) {
            backoffStep1 = true;
        } else if (!backoffStep2) {
            backoffStep2 = true;
        } else if (!backoffStep3) {
            backoffStep3 = true;
        } else if (!backoffStep4) {
            backoffStep4 = true;
        } else if (!backoffStep5) {
            backoffStep5 = true;
        }
    }

    /**
     * A rate-limited call is retried while backoff steps are left.
     */
    static boolean canRetry(OrdersRepository repository) {
        // Returns false from level 5 on, which is the most increaseBackoffLevel can reach.
        return repository.getBackoffLevel() < 5;
    }

    static int callGetBackoffLevel(OrdersRepository repository) {
        return repository.getBackoffLevel();
    }

    static void callIncreaseBackoffLevel(OrdersRepository repository) {
        repository.increaseBackoffLevel();
    }

    public ExchangeInfoItem getExchangeItem(String pairId, String market) {
        // With allowFallback false, the symbol is used as given and no alias map is consulted.
        return findItem(pairId, market, false);
    }

    public ExchangeInfoItem findItem(String symbol, String marketType, boolean allowFallback) {
        // Passing "" as the market skips the UPUSDT/DOWNUSDT filter in findItemForExchange.
        return findItemForExchange(symbol, marketType, allowFallback, "");
    }

    public ExchangeInfoItem findItemForExchange(String symbol, String marketType, boolean allowFallback,
                                                String market) {
        // The filter applies only when a market is given and it is not "KUC" in any case. Example:
        // "BTCUPUSDT" with market "X" returns null, while the same symbol with market "" is looked
        // up normally.
        if (market != null && !market.isEmpty() && !market.equalsIgnoreCase("KUC") && symbol != null) {
            String base = LongFormat.normalizeSymbol(symbol);
            if (base.toUpperCase().endsWith("UPUSDT") || base.toUpperCase().endsWith("DOWNUSDT")) {
                return null;
            }
        }
        ExchangeInfoItem item = null;
        if (symbol != null) {
            // marketType must be non-null whenever symbol is, because equalsIgnoreCase is called
            // on it. Any value other than "FUTURES" is looked up in the "EXCHANGE" data.
            if (marketType.equalsIgnoreCase("FUTURES")) {
                // With allowFallback, the symbol is first translated through the
                // futuresSymbolsByBase alias map. A symbol with no alias passes null to the lookup.
                item = findExchangeInfo(allowFallback ? futuresSymbolsByBase.get(symbol) : symbol, "FUTURES");
            } else {
                // With allowFallback, the spot symbol is translated through spotSymbolsByBase
                // before the "EXCHANGE" lookup.
                item = findExchangeInfo(allowFallback ? (String) spotSymbolsByBase.get(symbol) : symbol, "EXCHANGE");
            }
            // A miss through the alias maps is retried with the symbol itself through
            // getExchangeItem. That call passes allowFallback false, so this recursion goes at
            // most one level deep.
            if (item == null && allowFallback) {
                return getExchangeItem(symbol, marketType);
            }
        }
        return item;
    }
    public Observable setAutoDepositStatus(OpenPositionResponse item){
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(final Subscriber<? super GenericError> subscriber) {
                // The trading mode and credentials are read at subscription time. Only the FUTURES
                // mode sends a request.
                String currentTradingMode = ApiKeyProvider.getInstance(appContext).getTradingMode();
                String apiKey = ApiKeyProvider.getInstance(appContext).getApiKey();
                String apiSecret = ApiKeyProvider.getInstance(appContext).getApiSecret();
                String passphrase = ApiKeyProvider.getInstance(appContext).getApiPassphrase();

                if(item != null) {

                    if (currentTradingMode.equalsIgnoreCase("FUTURES")) {
                        JSONObject requestJson = new JSONObject();
                        try {
                            // The body carries the position's symbol and its auto-deposit flag as
                            // "status".
                            requestJson.put("symbol", item.getSymbol());
                            requestJson.put("status", item.isAutoDepositMargin());
                        } catch (Exception e) {
                        }
                        // The signature covers exactly this string, so the body sent must be built
                        // from the same payload with no changes.
                        String payload = requestJson.toString().replace("\n", "");
                        String timestamp = getAdjustedTimestamp();
                        // The string to sign is the timestamp, then the method and path, then the
                        // JSON body, with no separators.
                        String stringToSign = timestamp + "POST/api/v1/position/margin/auto-deposit-status" + payload;
                        String signature = hmacSha256Base64(stringToSign, apiSecret);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

                        final String url = "https://api-futures.kucoin.com/api/v1/position/margin/auto-deposit-status" + "";
                        Observable apiCall = getOrderApi()
                                        .postSignedBody(apiKey, signature, timestamp, passphrase, url, body);

                        if (apiCall != null) {
                            apiCall.subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onNext(Object resultObj) {

                                    // Success is signalled by emitting null. Only a null response
                                    // object emits an empty GenericError.
                                    KUCAPIResponseBaseObject response = (KUCAPIResponseBaseObject) resultObj;
                                    GenericError result = null;

                                    if (response == null) {
                                        result = new GenericError();
                                    }

                                    subscriber.onNext(result);
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Offline gives the connection error text, and an HTTP error
                                    // gives the server's "msg" field translated from English into
                                    // the user's language, or as it is when no translation
                                    // comes. Any other failure gives an error without a message.
                                    GenericError result = new GenericError();
                                    // Connectivity is checked first, so an offline failure reports
                                    // the connection error even when the exception is an HTTP one.
                                    NetworkMonitor networkMonitor = NetworkMonitor.getInstance(appContext);
                                    if (networkMonitor.isConnected()) {
                                        if (e instanceof HttpException) {
                                            try {
                                                HttpException httpException = (HttpException) e;
                                                // Any problem here, such as a missing error body,
                                                // non-JSON text or no "msg" key, goes to the catch
                                                // block and emits an error without a message.
                                                String rawMessage = new JSONObject(httpException.response().errorBody().string()).getString("msg");
                                                String language = UserSession.getInstance(appContext).getLanguage();
                                                // Translates from English into the user's stored
                                                // language. Both the failure path and an empty
                                                // translation fall back to the raw server text.
                                                Observable obs = TranslationService.getInstance(appContext).translate(rawMessage, "en", language);
                                                if (obs != null) {
                                                    obs.subscribe(new Subscriber<String>() {
                                                        @Override
                                                        public void onCompleted() {

                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            GenericError result = new GenericError();
                                                            result.setMessage(rawMessage);
                                                            subscriber.onNext(result);
                                                            subscriber.onCompleted();
                                                        }

                                                        @Override
                                                        public void onNext(String translatedMessage) {
                                                            String message = rawMessage;
                                                            if (translatedMessage != null && !translatedMessage.isEmpty()) {
                                                                message = translatedMessage;
                                                            }
                                                            GenericError result = new GenericError();
                                                            result.setMessage(message);
                                                            subscriber.onNext(result);
                                                            subscriber.onCompleted();
                                                        }
                                                    });
                                                } else {
                                                    // No translation observable was returned, so the
                                                    // untranslated server message is used.
                                                    result.setMessage(rawMessage);
                                                    subscriber.onNext(result);
                                                    subscriber.onCompleted();
                                                }
                                            } catch (Exception ex) {
                                                subscriber.onNext(result);
                                                subscriber.onCompleted();
                                            }
                                        } else {
                                            subscriber.onNext(result);
                                            subscriber.onCompleted();
                                        }
                                    } else {
                                        result.setMessage(appContext.getString(R.string.connection_error));
                                        subscriber.onNext(result);
                                        subscriber.onCompleted();

                                    }


                                }
                            });

                        } else {
                            // No request could be built, so the caller receives an empty
                            // GenericError instead of a result.
                            GenericError result = new GenericError();
                            subscriber.onNext(result);
                            subscriber.onCompleted();

                        }
                    }
                }else{
                    // A null position emits an empty GenericError at once, without sending a
                    // request.
                    GenericError result = new GenericError();
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }


            }
        });
    }

    public Observable closePosition(ClosePositionRequest request, String apiKey, String apiSecret, String passphrase,
            String accountType, int exchangeId) {
        // Clears these loading and state flags before the close request starts. The backoff flags
        // are left as they are.
        isLoadingOrders = false;
        bookLoaded = false;
        isLoadingDetails = false;
        balancesLoaded = false;
        futuresEnabled = false;
        // SubmitOrderOnSubscribe receives exchangeId before apiSecret; any new argument must keep
        // this order.
        return Observable.create(new SubmitOrderOnSubscribe(this, request, apiKey, exchangeId, apiSecret, passphrase));
    }

    public Observable closePosition(ClosePositionRequest request) {

        // Uses the stored credentials, a null account type and an exchange id of -1.
        return closePosition(request, ApiKeyProvider.getInstance(appContext).getApiKey(), ApiKeyProvider.getInstance(appContext).getApiSecret(), ApiKeyProvider.getInstance(appContext).getApiPassphrase(), null, -1);
    }

    public String buildClientOrderId(String symbol, String quote, int cycleNumber) {
        // A blank symbol is replaced by the default symbol before any ID part is built.
        if (LongFormat.isBlank(symbol))
            symbol = ApiKeyProvider.getInstance(appContext).getDefaultSymbol();
        String idOrders;
        if (cycleNumber == 0) {
            // Order ID and Order Description
            String symbolSuffix = "";
            String userId = ApiKeyProvider.getInstance(appContext).getUserId();
            try {
                // Only a symbol longer than 7 characters gives a suffix, made of its last 7. A
                // symbol of exactly 7 characters gives none.
                if (LongFormat.isNotEmpty(symbol) && symbol.length() > 7)
                    symbolSuffix = symbol.substring(symbol.length() - 7);
            }
            catch (Exception ex) { }
            // Example: userId "u1", symbol "ETHUSDTM" and random "a1b2" give "brku1THUSDTMa1b2".
            // It is stored so that later cycles reuse the same stem.
            currentSymbol = "brk" + userId + symbolSuffix + LongFormat.randomAlphanumeric(4);
            idOrders = currentSymbol + "_" + cycleNumber;
        }
        else {
            // A positive cycle reuses the stem of the last cycle-0 call. Example: cycle 2 gives
            // "brku1THUSDTMa1b2_2_PTA"; without an earlier cycle-0 call the stem is "null". A
            // negative cycle builds prefix + base code + quote code + 5 random characters.
            idOrders = cycleNumber > 0
                    ? currentSymbol + "_" + cycleNumber
                    : ApiKeyProvider.getInstance(appContext).getPrefix()
                            + ApiKeyProvider.getInstance(appContext).getBaseCode(symbol)
                            + ApiKeyProvider.getInstance(appContext).getQuoteCode(symbol)
                            + LongFormat.randomAlphanumeric(5);
        }
        // Every ID ends in "_PTA", whichever branch built it.
        return idOrders + "_PTA";
    }

    public interface KucoinApi {

        /**
         * Signed order request. Besides the four account headers it carries the partner ID and
         * partner signature headers.
         */
        @Headers({"Content-Type: application/json"})
        @POST
        Observable<KUCBuyOrderResponse> placeBuyOrder(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Header("KC-API-PARTNER") String partnerId, @Header("KC-API-PARTNER-SIGN") String partnerSign, @Url String url, @Body RequestBody payload);

        /**
         * Generic signed POST. The signature must be computed over the same timestamp and body
         * that are passed here.
         */
        @Headers({"Content-Type: application/json"})
        @POST
        Observable<KUCAPIResponseBaseObject> postSignedBody(@Header("KC-API-KEY") String apiKey, @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp, @Header("KC-API-PASSPHRASE") String passphrase, @Url String url, @Body RequestBody payload);

        /**
         * Unsigned request whose data field holds the server time read by syncServerTime.
         */
        @GET
        Observable<KUCServerTimeResponse> getServerTime(@Url String url);

        /**
         * Signed GET. With no body, the string to sign would end at the path and query.
         */
        @GET
        @Headers({"Content-Type: application/json"})
        Observable<KUCFuturesOpenPositionsResponse> getFuturesOpenPositions(@Header("KC-API-KEY") String apiKey,
                                                                            @Header("KC-API-SIGN") String signature, @Header("KC-API-TIMESTAMP") String timestamp,
                                                                            @Header("KC-API-PASSPHRASE") String passphrase, @Url String url);

        /**
         * Unsigned spot exchange info. getExchangeInfo calls it when the cached copy is not used
         * or could not be read.
         */
        @GET
        Observable<KUCExchangeInfoResponse> getExchangeInfo(@Url String url);

        /**
         * Unsigned futures exchange info, parsed into a separate response model from the spot one.
         */
        @GET
        Observable<KUCExchangeInfoFuturesResponse> getFuturesExchangeInfo(@Url String url);

    }
}
