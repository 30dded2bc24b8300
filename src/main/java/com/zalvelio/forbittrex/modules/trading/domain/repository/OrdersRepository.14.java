/*
 * Serves KuCoin trading data from instrument maps held in memory and from signed HTTP calls. The
 * map readers list markets and currencies, and they work out taker fees, contract quantities,
 * order sizes and leverage checks. getMarketSymbols and getCurrencies read the maps without null
 * checks, so the maps must be filled before these run. The fee, quantity and leverage paths check
 * futuresInfoMap for null and fall back to defaults. The balance and leverage methods return lazy
 * Observables that do no work until subscribed, and mostly report failure as an emitted value (a
 * GenericError, a Pair carrying one, or null) rather than through onError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;
import java.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.cache.ApiKeyProvider;
import util.LongFormat;
import util.Logger;

public class OrdersRepository {
    private Context appContext = null;

    /**
     * Raw maps, cast where they are read. exchangeInfoMap maps a currency to an ArrayList of
     * MarketItem, and exchangeItems maps a spot symbol to its ExchangeInfoItem. futuresInfoMap
     * also holds ExchangeInfoItem values, looked up through findExchangeInfo under "FUTURES".
     */
    private ConcurrentHashMap exchangeInfoMap, exchangeItems, spotSymbolsByBase, futuresInfoMap;
    private HashMap accountCache;

    private ArrayList openOrders2;

    /**
     * The quoted T and Z in the pattern are literal characters, not a time-zone field, so
     * formatting uses the default time zone.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");

    private boolean exchangeInfoLoaded = false;

    private KucoinApi kucoinApi;
    private KucoinApi publicApi;
    private KucoinApi alternateApi;
    private FavoriteItem selectedFavorite = null;

    private Timer reloadTimer;

    private boolean initialized = false;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor prefsEditor = null;

    boolean balanceLoaded = false;

    boolean futuresEnabled = false;

    String lastMessage = "";

    private String currentSymbol;

    private Map balanceMap3;
    private static int API_KEY_LENGTH = 24;

    private WebSocket privateSocket;

    /**
     * Returns each trading market once, sorted. EXCHANGE and MARGIN read exchangeItems and FUTURES
     * reads futuresInfoMap. An unknown market type gives an empty list, and a null one throws.
     */
    public ArrayList getMarketSymbols(String marketType) {
        ArrayList list = new ArrayList<>();
        if (marketType.equalsIgnoreCase("EXCHANGE")) {
            for (Map.Entry pair : (Set<Map.Entry>) exchangeItems.entrySet()) {
                ExchangeInfoItem ei = (ExchangeInfoItem) pair.getValue();
                if (ei != null) {
                    String tradingMarket = ei.getTradingMarket();
                    // Several instruments can share one trading market, so each one is checked
                    // against the list before it is added. The linear contains makes each branch
                    // quadratic in the number of instruments.
                    if (!list.contains(tradingMarket))
                        list.add(tradingMarket);
                }
            }
        }
        else if (marketType.equalsIgnoreCase("MARGIN")) {
            for (Map.Entry pair : (Set<Map.Entry>) exchangeItems.entrySet()) {
                ExchangeInfoItem ei = (ExchangeInfoItem) pair.getValue();
                if (ei != null && ei.isMarginTradingAllowed()) {
                    String tradingMarket = ei.getTradingMarket();
                    if (!list.contains(tradingMarket))
                        list.add(tradingMarket);
                }
            }
        }
        else if (marketType.equalsIgnoreCase("FUTURES")) {
            for (Map.Entry pair : (Set<Map.Entry>) futuresInfoMap.entrySet()) {
                ExchangeInfoItem ei = (ExchangeInfoItem) pair.getValue();
                if (ei != null) {
                    String tradingMarket = ei.getTradingMarket();
                    if (!list.contains(tradingMarket))
                        list.add(tradingMarket);
                }
            }
        }

        // Natural String order, so the map's unspecified iteration order never shows in the
        // result.
        Collections.sort(list);
        return list;
    }

    /**
     * Fills symbol, quote currency and margin mode from the ApiKeyProvider defaults, passes a null
     * stopPrice and forwards to the ten-argument overload. The leverage check there depends only
     * on leverage, base, quote and marketType.
     */
    public Observable saveLeverage(String leverage, String base, String quote, String side, String orderType,
                                   String marketType) {
        return saveLeverage(leverage, base, quote, side, orderType,
                ApiKeyProvider.getInstance(appContext).getDefaultSymbol(),
                ApiKeyProvider.getInstance(appContext).getDefaultQuote(),
                ApiKeyProvider.getInstance(appContext).getDefaultMarginMode(),
                null, marketType);
    }

    /**
     * The result is positionQuantity / (contractValue / entryPrice + fee * 2 * contractValue),
     * where the fee comes from getTakerFee. For futures, take contractValue 0.001, entryPrice
     * 50000, fee 0.0006 and positionQuantity 10. The denominator is 0.00000002 + 0.0000012 =
     * 0.00000122, so the result is about 8196721. For other market types convertQuantity returns
     * 1.0 and the fee is 0.0, so 2 at entryPrice 50 gives 2 / (1/50) = 100.
     */
    public double calculateOrderSize(String base, String quote, String marketType, double orderQuantity,
                                     double contractVal, double positionQuantity, double entryPrice,
                                     String uuid) {
        double takerFee = getTakerFee(base, quote, marketType);
        // contractVal is passed in as the quantity, so for futures the result is the instrument
        // multiplier times contractVal. On an inverse contract with a positive contractVal it
        // becomes 1 / contractVal.
        double contractValue = convertQuantity(contractVal * 1.0, base, quote, marketType);
        // Amount that the available margin covers, counting the fee on both sides
        return positionQuantity / (contractValue / entryPrice + takerFee * 2.0 * contractValue);
    }

    /**
     * Returns the taker fee of the futures instrument. It returns 0.0 for other market types, when
     * futuresInfoMap is null, or when the instrument is not found. A null or empty marketType is
     * replaced by the default market type first.
     */
    public double getTakerFee(String base, String quote, String marketType) {
        if (marketType == null || marketType.isEmpty())
            marketType = ApiKeyProvider.getInstance(appContext).getDefaultMarketType();
        if (marketType.equalsIgnoreCase("FUTURES")) {
            // The futures key comes from buildInstrumentSymbol and is then looked up under the
            // "FUTURES" category, the same lookup that convertQuantity and saveLeverage use.
            String baseMarket = buildInstrumentSymbol(base, quote, marketType);

            if (futuresInfoMap != null) {
                ExchangeInfoItem eitem = findExchangeInfo(baseMarket, "FUTURES");
                if (eitem != null)
                    return eitem.getTakerFee();
            }
        }

        return 0.0;
    }

    public void requestExchangeInfoLocally() {
        // Loading runs on the io scheduler and callbacks arrive on the main thread. onNext and
        // onCompleted ignore the result, so this call is useful only for what loadExchangeInfo
        // does while it runs.
        loadExchangeInfo(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Pair>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Logger.log("PERFORM-TIME", "requestExchangeInfoLocally Finished Error");
                FirebaseCrashlytics.getInstance().log("requestExchangeInfoLocally Finished Error");
                FirebaseCrashlytics.getInstance().recordException(e);

                String msg = "";
                // getLocalizedMessage may return null, which the concatenation below prints as
                // "null". If it throws, msg stays as the empty string.
                try {
                    msg = e.getLocalizedMessage();
                } catch (Exception ex) {
                }

                Logger.log("PERFORM-TIME", "requestExchangeInfoLocally error: " + msg);

                // A second fixed exception is recorded besides the original one, so each failure
                // of this call shows up under the same name in crash reports.
                Exception tex = new Exception("requestExchangeInfoError");
                FirebaseCrashlytics.getInstance().recordException(tex);
            }

            @Override
            public void onNext(Pair result) {
            }
        });
    }

    /**
     * Same as the ten-argument overload, except that the market type is always the provider's
     * default.
     */
    public Observable saveLeverage(String leverage, String base, String quote, String side, String orderType,
                                   String symbol, String quoteCurrency, String marginMode, String stopPrice) {
        return saveLeverage(leverage, base, quote, side, orderType, symbol, quoteCurrency, marginMode,
                stopPrice, ApiKeyProvider.getInstance(appContext).getDefaultMarketType());
    }

    /**
     * For base "btc" and quote "usdt" the key is "USDTBTC", with the quote first. marketType is
     * only checked for null and does not change the key. Any null argument gives "".
     */
    public String buildMarketKey(String base, String quote, String marketType) {
        return marketType != null && base != null && quote != null ? quote.toUpperCase() + base.toUpperCase() : "";
    }

    /**
     * index picks which stored account's key, secret and passphrase are read. The balance request
     * runs on whatever thread subscribes, because no scheduler is set here.
     */
    public Observable fetchFundingBalances(final int index, final boolean active,
                                           final boolean ignoreZeros, final String keys,
                                           APICredentials credentials) {
            // Observable.create runs call once per subscription, so each subscriber triggers its
            // own signed request with a fresh timestamp.
            return Observable.create(new Observable.OnSubscribe<Pair<FundingBalanceResponse, GenericError>>() {
                @Override
                public void call(final Subscriber<? super Pair<FundingBalanceResponse, GenericError>> subscriber) {
                    final String apiKey = ApiKeyProvider.getInstance(appContext).getApiKey(index);
                    final String secretKey = ApiKeyProvider.getInstance(appContext).getApiSecret(index);
                    final String passphrase = ApiKeyProvider.getInstance(appContext).getApiPassphrase(index);

                    // The signature is an HMAC-SHA256 in Base64 over timestamp, method and path
                    // with query. That path and query are repeated in the URL below, so the two
                    // strings must change together.
                    String timestamp = getAdjustedTimestamp();
                    String payload = "GET" + "/api/v1/accounts?type=main";
                    String signature = hmacSha256Base64(timestamp + payload, secretKey);
                    String url = new StringBuilder().append("https://api.kucoin.com/api/v1/accounts").append("?type=main")
                            .toString();

                    // If getAPI gives no Observable, the subscriber gets onError with a null
                    // Throwable instead of a Pair.
                    Observable observable = getAPI(true).getBalance(apiKey, signature, timestamp, passphrase, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber<KUCBalanceResponse>() {
                            @Override
                            public void onCompleted() { }

                            @Override
                            public void onError(Throwable e) {
                                // A plain GenericError is the fallback. It is what the caller gets
                                // for non-HTTP errors and when reading or parsing the error body
                                // throws, because that exception is swallowed.
                                GenericError error = new GenericError();
                                try {
                                    if (e instanceof HttpException) {
                                        retrofit2.HttpException he = (HttpException) e;
                                        int statusCode = he.code();
                                        // A 429 skips the body parse and maps to a fixed code with
                                        // the localized rate-limit text.
                                        if (statusCode == 429) {
                                            error = new GenericError("ERROR_CODE_0429");
                                            try {
                                                error.setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                            } catch (Exception ex) { }
                                        }
                                        else {
                                            // OkHttp's error body can be read only once, so the
                                            // parsed JSON is kept in jobject and read from there.
                                            JSONObject jobject = new JSONObject(he.response().errorBody().string());
                                            String msg = jobject.getString("msg");

                                            // This one server message is swapped for a localized
                                            // text. Any other "msg" is passed on unchanged.
                                            if (msg.contains("To activate trading")) {
                                                error.setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                            } else {
                                                error.setMessage(jobject.getString("msg"));
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                // Failures reach the caller as a Pair with a null response and an
                                // error, followed by completion, so this path never ends in
                                // onError.
                                subscriber.onNext(new Pair<FundingBalanceResponse, GenericError>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCBalanceResponse response) {
                                FundingBalanceResponse fbr = null;
                                GenericError gError = null;
                                // A response with no data list gives a Pair of null and an empty
                                // GenericError.
                                if (response != null && response.getData() != null) {
                                    fbr = new FundingBalanceResponse();

                                    ArrayList fundingBalanceCURList = new ArrayList();

                                    for (KUCBalanceResponse.AccountInfoResponseObject item : (ArrayList<KUCBalanceResponse.AccountInfoResponseObject>) response.getData()) {
                                        try {
                                            // Both fields are parsed as strings. A null or
                                            // non-numeric value throws into the catch below, which
                                            // skips only that entry and keeps the others. For
                                            // example, balance "0.5" and holds "0.2" give 0.7,
                                            // which is kept.
                                            double totalValue = Double.valueOf(item.getBalance()) + Double.valueOf(item.getHolds());
                                            // With ignoreZeros set, entries whose balance plus
                                            // holds is not positive are skipped. The negated
                                            // comparison also skips NaN. With ignoreZeros clear
                                            // every entry is kept.
                                            if (!(totalValue > 0.0) && ignoreZeros)
                                                continue;

                                            CurrencyBalanceItem bitem = new CurrencyBalanceItem();

                                            // The display name is resolved by CurrenciesRepository
                                            // from the raw currency code.
                                            bitem.setCurrencyLong(CurrenciesRepository.getInstance(appContext).getCurrencyName(item.getCurrency()));
                                            bitem.setCurrency(item.getCurrency());
                                            bitem.setAvailable(Double.valueOf(item.getAvailable()));
                                            // Holds feed only the zero filter above and are not
                                            // stored. The item carries available and balance as
                                            // returned.
                                            bitem.setBalance(Double.valueOf(item.getBalance()));
                                            fundingBalanceCURList.add(bitem);
                                        } catch (Exception ex) {
                                        }
                                    }

                                    // If every entry was skipped, the response still carries an
                                    // empty list and the error stays null.
                                    fbr.setBalances(fundingBalanceCURList);
                                } else {
                                    gError = new GenericError();
                                }

                                subscriber.onNext(new Pair<FundingBalanceResponse, GenericError>(fbr, gError));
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
     * Emits null when the leverage is accepted and saved, and a GenericError otherwise. side,
     * orderType, symbol, quoteCurrency, marginMode and stopPrice do not enter the check.
     */
    public Observable saveLeverage(final String leverage, final String base, final String quote,
                                   final String side, final String orderType,
                                   final String symbol, final String quoteCurrency,
                                   final String marginMode, final String stopPrice,
                                   final String marketType) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(Subscriber<? super GenericError> subscriber) {
                // The error starts non-null, so every path that does not reach the accepted branch
                // reports failure.
                GenericError error = new GenericError();
                try {
                    String useMarketType;
                    if (marketType != null && !marketType.isEmpty())
                        useMarketType = marketType;
                    else
                        useMarketType = ApiKeyProvider.getInstance(appContext).getDefaultMarketType();

                    if (futuresInfoMap != null) {
                        String baseMarket = buildInstrumentSymbol(base, quote, useMarketType);

                        // The key is built with the chosen market type, but the lookup is always
                        // in the futures category. For example, with maxLeverage 20, leverage "10"
                        // is saved, while "25" and "0.5" both report an error.
                        ExchangeInfoItem contractSpecs = findExchangeInfo(baseMarket, "FUTURES");
                        if (contractSpecs != null) {
                            double maxLeverage = contractSpecs.getMaxLeverage();
                            double lev = Double.valueOf(leverage);
                            // Both bounds are inclusive. A non-numeric leverage throws inside the
                            // try and leaves the error in place, and so does a null futuresInfoMap
                            // or an unknown instrument.
                            if (lev >= 1.0 && lev <= maxLeverage) {
                                error = null;
                                // The value is stored under the instrument key and market type by
                                // saveStoredValue. It runs only after both bounds pass.
                                saveStoredValue(baseMarket, useMarketType, lev);
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                // Exactly one onNext and one onCompleted, with no onError, including when an
                // exception was swallowed above.
                subscriber.onNext(error);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns currencies in first-seen order and unsorted, with no duplicates. Each map key comes
     * before the base currencies of its markets. An unknown market type gives an empty list, and a
     * null one throws.
     */
    public ArrayList getCurrencies(String marketType) {
        ArrayList currencyList = new ArrayList();

        if (marketType.equalsIgnoreCase("EXCHANGE")) {
            for (Map.Entry coin : (Set<Map.Entry>) exchangeInfoMap.entrySet()) {
                String key = (String) coin.getKey();

                // For margin, as for exchange, the map key is added even when none of its markets
                // is listed afterwards.
                if (!currencyList.contains(key))
                    currencyList.add(key);

                for (MarketItem cmpSymbol : (ArrayList<MarketItem>) coin.getValue()) {
                    String trading = cmpSymbol.getBaseCurrency();
                    if (!currencyList.contains(trading))
                        currencyList.add(trading);
                }
            }
        }
        else if (marketType.equalsIgnoreCase("MARGIN")) {
            for (Map.Entry coin : (Set<Map.Entry>) exchangeInfoMap.entrySet()) {
                String key = (String) coin.getKey();

                if (!currencyList.contains(key))
                    currencyList.add(key);

                for (MarketItem cmpSymbol : (ArrayList<MarketItem>) coin.getValue()) {
                    // A base currency is listed only when its symbol is present in exchangeItems
                    // and that item allows margin trading.
                    if (exchangeItems.containsKey(cmpSymbol.getSymbol())) {
                        ExchangeInfoItem eitem = findExchangeInfo(cmpSymbol.getSymbol(), "EXCHANGE");
                        if (eitem != null && eitem.isMarginTradingAllowed()) {
                            String trading = cmpSymbol.getBaseCurrency();
                            if (!currencyList.contains(trading))
                                currencyList.add(trading);
                        }
                    }
                }
            }
        }
        else if (marketType.equalsIgnoreCase("FUTURES")) {
            // Futures do not read the maps and give this fixed two-entry list in this order.
            currencyList.add("USDT");
            currencyList.add("BNB");
        }

        return currencyList;
    }

    /**
     * Returns a new empty list for every market type.
     */
    public ArrayList getDefaultList(String marketType) {
        return new ArrayList<>();
    }

    /**
     * Uses the secondary account's index when the provider marks it active, and the primary one
     * otherwise. The chosen flag is passed on as active, with no key string.
     */
    public Observable fetchSelectedFundingBalances(boolean ignoreZeros, APICredentials credentials) {
        boolean secondaryActive = ApiKeyProvider.getInstance(appContext).isSecondaryAccountActive();
        ApiKeyProvider provider = ApiKeyProvider.getInstance(appContext);
        return fetchFundingBalances(secondaryActive ? provider.getSecondaryAccountIndex() : provider.getPrimaryAccountIndex(),
                secondaryActive, ignoreZeros, null, credentials);
    }

    public Observable placeOrderForMarket(String leverage, String base, String quote) {
            ApiKeyProvider.getInstance(appContext).getDefaultMarketType();
            // Delegates to changeMarginMode with the provider's default symbol, quote and margin
            // mode. No order request is built in this method.
            return changeMarginMode(leverage, base, quote,
                    ApiKeyProvider.getInstance(appContext).getDefaultSymbol(),
                    ApiKeyProvider.getInstance(appContext).getDefaultQuote(),
                    ApiKeyProvider.getInstance(appContext).getDefaultMarginMode());
    }

    /**
     * For futures the result is multiplier * quantity; a multiplier of 0.01 and quantity 5 give
     * 0.05. With no instrument found the multiplier is 1.0. For any other market type, a null
     * futuresInfoMap or a parse failure, the result is 1.0, not the quantity passed in.
     */
    public double convertQuantity(double quantity, String base, String quote, String marketType) {
        double result = 1.0;
        try {
            if (marketType == null || marketType.isEmpty())
                marketType = ApiKeyProvider.getInstance(appContext).getDefaultMarketType();
            if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
                String tradingMarket = buildInstrumentSymbol(base, quote, marketType);
                if (futuresInfoMap != null) {
                    ExchangeInfoItem eitem = findExchangeInfo(tradingMarket, "FUTURES");
                    double contractMulti;
                    if (eitem != null)
                        contractMulti = Double.valueOf(eitem.getContractVal());
                    else
                        contractMulti = 1.0;

                    // A multiplier of -1 marks an inverse contract
                    if (contractMulti == -1) {
                        // For an inverse contract, a quantity of 4 gives 0.25. A zero or negative
                        // quantity gives the multiplier itself, -1.
                        if (quantity > 0)
                            result = 1.0 / quantity;
                        else
                            result = contractMulti;
                    }
                    else {
                        result = contractMulti * quantity;
                    }
                }
            }
        } catch (Exception ex) { }

        return result;
    }

    /**
     * Fetches the futures account overview for one currency with the credentials passed in. The
     * result is a CurrencyBalanceItem, or null on any failure. selectedAccount is not read.
     */
    public Observable fetchFuturesOverview(int selectedAccount,
                                           final String currency,
                                           final String apiKey,
                                           final String apiSecret,
                                           final String apiPassphrase,
                                           final KucoinApi api) {
        return Observable.create(new Observable.OnSubscribe<CurrencyBalanceItem>() {
            @Override
            public void call(final Subscriber<? super CurrencyBalanceItem> subscriber) {
                // All three credentials must be non-null and non-empty. Otherwise no request is
                // sent and the tail of call emits null.
                if (apiKey != null && !apiKey.isEmpty()
                        && apiSecret != null && !apiSecret.isEmpty()
                        && apiPassphrase != null && !apiPassphrase.isEmpty()) {
                    String timestamp = getAdjustedTimestamp();
                    String endpoint = "/api/v1/account-overview?currency=" + currency;
                    // The signed string repeats the endpoint including its currency query, so it
                    // must match the URL on the next line exactly.
                    String signature = hmacSha256Base64(timestamp + "GET" + endpoint, apiSecret);
                    String url = "https://api-futures.kucoin.com/api/v1/account-overview?currency=" + currency;
                    Observable<KUCFuturesBalanceResponse> observable = api.getFuturesBalance(apiKey, signature, timestamp, apiPassphrase, url);
                    if (observable != null) {
                        // The request runs on the io scheduler. onNext and onCompleted reach the
                        // subscriber on the main thread, after call has already returned.
                        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<KUCFuturesBalanceResponse>() {
                            @Override
                            public void onCompleted() { }

                            @Override
                            public void onError(Throwable e) {
                                GenericError error = new GenericError();
                                try {
                                    if (e instanceof HttpException) {
                                        retrofit2.HttpException he = (HttpException) e;
                                        // A 429 ends with the shared null emission at the end of
                                        // onError.
                                        if (he.code() == 429) {
                                            new GenericError("ERROR_CODE_0429")
                                                    .setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                        }
                                        else {
                                            // A body without "msg" throws from getString and also
                                            // ends with the shared null emission.
                                            String msg = new JSONObject(he.response().errorBody().string())
                                                    .getString("msg");

                                            if (msg != null) {
                                                // The return below is needed on this path. Without
                                                // it, the generic onNext(null) and onCompleted at
                                                // the end of onError would be sent a second time.
                                                // syncServerTime runs only after the subscriber has
                                                // completed.
                                                if (msg.contains("KC-API-TIMESTAMP")) {
                                                    new GenericError()
                                                            .setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.generic_data_error) + " (nonce)");
                                                    subscriber.onNext(null);
                                                    subscriber.onCompleted();

                                                    syncServerTime();
                                                    return;
                                                }
                                                // Key, signature and passphrase errors end with null
                                                // as well, but without the time resync done for the
                                                // timestamp case.
                                                if (msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-PASSPHRASE")) {
                                                    new GenericError()
                                                            .setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                                                    subscriber.onNext(null);
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                            }

                                            if (msg != null && msg.contains("To activate trading")) {
                                                error.setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                            }
                                            else {
                                                error.setMessage(msg);
                                            }
                                        }
                                    }
                                } catch (Exception ex) { }
                                // Reached for non-HTTP errors, for 429, for any other message and
                                // after a swallowed parse failure. In every one of these cases the
                                // caller sees null.
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCFuturesBalanceResponse response) {
                                CurrencyBalanceItem bitem;
                                if (response != null && response.getData() != null) {
                                    KUCFuturesBalanceResponse.AccountInfoResponseObject item = response.getData();
                                    bitem = new CurrencyBalanceItem();
                                    try {
                                        // The futures API names Bitcoin "XBT". Replacing it lets,
                                        // for example, "XBT" display and look up as "BTC".
                                        String cu = item.getCurrency().replace("XBT", "BTC");

                                        bitem.setCurrencyLong(CurrenciesRepository.getInstance(appContext).getCurrencyName(cu));
                                        bitem.setCurrency(cu);
                                        bitem.setPriceIsFiat(false);
                                        bitem.setWithTradingMarket(false);
                                        // Balance and equity both come from accountEquity.
                                        bitem.setBalance(Double.valueOf(item.getAccountEquity()));
                                        bitem.setEquityValue(Double.valueOf(item.getAccountEquity()));
                                        bitem.setUnrealizedPNL(Double.valueOf(item.getUnrealisedPNL()));
                                        bitem.setMargin(Double.valueOf(item.getMarginBalance()));
                                        bitem.setOrderMargin(Double.valueOf(item.getOrderMargin()));
                                        // A parse failure stops filling partway. The item is still
                                        // emitted non-null, keeping the fields already set and
                                        // leaving the rest at their defaults.
                                        bitem.setAvailable(Double.valueOf(item.getAvailableBalance()));
                                    } catch (Exception ex) { }
                                } else {
                                    bitem = null;
                                }

                                // A response without data emits null, the same as a failure.
                                subscriber.onNext(bitem);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        // If the API gives no Observable, the subscriber gets null and completion.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                    // Returning here stops the invalid-keys path below from sending a second null
                    // and completion on the request paths.
                    return;
                }

                new GenericError()
                        .setMessage(appContext.getString(com.zalvelio.forbittrex.R.string.settings_invalid_api_keys_error));
                // Missing credentials also end as null followed by completion, never as onError.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }
}
