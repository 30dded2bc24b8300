/*
 * Serves the trading screens against KuCoin spot, margin and futures accounts. It filters market
 * summaries for the market-list tabs, fills exchange-info items with order types, order limits and
 * conversion markets, fetches signed per-currency balances, and builds the observables that place
 * orders. Credentials come from the ApiKeyProvider singleton through the stored Context, or are
 * passed in by the caller. The returned observables are lazy: requests run only when a subscriber
 * attaches. Balance and market results reach the subscriber through onNext as a Pair of value and
 * GenericError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import cache.AppConfig;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCServerTimeResponse;
import favorites.FavoritesManager;
import java.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import network.RetrofitFactory;
import okhttp3.WebSocket;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import util.LongFormat;
import util.RequestContext;

/**
 * Holds per-instance caches and loading flags beside the request methods; the public entry points
 * without credentials read the stored key, secret and passphrase and delegate to their
 * WithCredentials counterparts.
 */
public class OrdersRepository {
    private static int defaultLimit = 24;
    private ArrayList cachedOrders;
    private HashMap marketSummaries;
    private WebSocket webSocket;
    private ArrayList cachedPositions;
    private HashMap futuresSymbolsByBase;
    private ConcurrentHashMap orderBookBids;
    private ConcurrentHashMap orderBookAsks;
    private ConcurrentHashMap exchangeInfoMap;
    private ConcurrentHashMap futuresExchangeInfoMap;
    private Map balances;
    private FuturesBalanceResponse futuresBalance;
    private Context context = null;
    /**
     * The quoted 'Z' is literal text, so formatting appends Z and parsing ignores it; neither
     * applies a zone offset, so the formatter's default time zone decides the clock shown.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Carries two fraction digits and no trailing zone marker, unlike the two patterns beside it.
     */
    private SimpleDateFormat isoDateFormatShort = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private long timeOffset = 0L;
    private SharedPreferences preferences = null;
    /**
     * The five flags are all set back to false by each placeOrderWithCredentials call.
     */
    boolean isLoadingOrders = false;
    boolean bookLoaded = false;
    boolean isLoadingDetails = false;
    boolean balancesLoaded = false;
    boolean futuresEnabled = false;
    private KucoinApi api;
    private KucoinApi privateApi;
    private KucoinApi futuresApi;

    public Observable modifyOrder(OpenOrderResponse order, double price, double quantity, double stopPrice,
            double limitPrice, double takeProfitPrice, double stopLossPrice, double triggerPrice, String apiKey,
            String apiSecret, String passphrase, String extra, String accountType, int exchangeId) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handleSubscribe(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                handleSubscribe((Subscriber) value);
            }
        });
    }

    /**
     * Applies the three updaters in a fixed order (order types, limits, conversion markets); a
     * null item is ignored.
     */
    public void configureExchangeInfo(ExchangeInfoItem item) {
        if (item != null) {
            updateOrderTypes(item);
            updateOrderLimits(item);
            updateConversionMarkets(item);
        }
    }

    /**
     * Only total, divisor and multiplier enter the result: total / divisor, scaled by multiplier
     * when it is positive. For example total 100 and divisor 4 give 25, or 50 with multiplier 2. A
     * divisor of zero or below yields 0.0 rather than dividing.
     */
    public double calculateAmount(String market, String baseCurrency, String quoteCurrency, double price,
            double quantity, double divisor, double total, double multiplier, String accountType) {
        double result = 0.0;
        if (divisor > 0.0) {
            double ratio = total / divisor;
            result = multiplier > 0.0 ? ratio * multiplier : ratio;
        }
        return result;
    }

    public Observable getOrderHistory(String market, String currency) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handleSubscribe(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                handleSubscribe((Subscriber) value);
            }
        });
    }

    public Observable getFilteredMarketSummaries(String exchange, String marketGroup, String query) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handleSubscribe(Subscriber subscriber) {
                // Fetches the summaries with the flag set to true and runs both the fetch and the
                // filtering on the io scheduler, so the filtering below must not touch UI objects.
                OrdersRepository.this.getMarketSummaries(exchange, true).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(new Subscriber() {
                    // Always emits one Pair whose first element is the filtered list (possibly
                    // empty) and whose second is null, then completes. A null pair or null market
                    // list yields an empty list.
                    public void handleResponse(Pair pair) {
                        ArrayList result = new ArrayList<>();
                        if (pair != null) {
                            Object first = pair.first;
                            if (first != null) {
                                ArrayList markets = (ArrayList) first;
                                if (markets != null) {
                                    // The USDT-M and COIN-M tab names are translated to the quote
                                    // currencies USDT and USD, and the group is then handled like
                                    // any other currency.
                                    String group = marketGroup;
                                    if (group != null) {
                                        if (group.equalsIgnoreCase("USDT-M")) {
                                            group = "USDT";
                                        } else if (group.equalsIgnoreCase("COIN-M")) {
                                            group = "USD";
                                        }
                                    }
                                    // A non-empty search query takes priority over the group: the
                                    // group is then ignored and every market is matched on the
                                    // query alone.
                                    String search = query;
                                    if (search != null && !search.isEmpty()) {
                                        String lowerQuery = query.toLowerCase();
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets) {
                                            // Matching is a case-insensitive substring test, tried
                                            // on quote, then base, then symbol; each continue
                                            // keeps a market from being added twice for one query.
                                            if (item.getQuoteCurrency().toLowerCase().contains(lowerQuery)) {
                                                result.add(item);
                                                continue;
                                            }
                                            if (item.getBaseCurrency().toLowerCase().contains(lowerQuery)) {
                                                result.add(item);
                                                continue;
                                            }
                                            String symbol = item.getSymbol();
                                            // Separators are removed before matching, so the query
                                            // "btcusdt" finds symbol "BTC-USDT" and "ETH/BTC" is
                                            // found by "ethbtc".
                                            if (symbol != null
                                                    && symbol.replace("-", "").replace("/", "").toLowerCase().contains(lowerQuery)) {
                                                result.add(item);
                                            }
                                        }
                                    } else if (group != null && group.equalsIgnoreCase("\u2611\ufe0f")) {
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets) {
                                            result.add(item);
                                        }
                                    } else if (group != null && group.equalsIgnoreCase("\u2b50")) {
                                        ArrayList favorites = FavoritesManager.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getFavorites(exchange);
                                        if (favorites != null) {
                                            for (FavoriteItem item : (ArrayList<FavoriteItem>) favorites) {
                                                for (MarketSummaryItem market : (ArrayList<MarketSummaryItem>) markets) {
                                                    if (market.getQuoteCurrency().equalsIgnoreCase(item.getQuoteCurrency())
                                                            && market.getBaseCurrency().equalsIgnoreCase(item.getBaseCurrency())) {
                                                        result.add(market);
                                                        // Skips the symbol test once the currency pair has
                                                        // matched, so one favorite does not add the same
                                                        // market twice.
                                                        continue;
                                                    }
                                                    if (market.getSymbol() != null && item.getSymbol() != null && !item.getSymbol().isEmpty()
                                                            && market.getSymbol().equalsIgnoreCase(item.getSymbol())) {
                                                        result.add(market);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (group != null && group.equalsIgnoreCase("\ud83d\udd52")) {
                                        ArrayList recentMarkets = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getRecentMarkets(exchange);
                                        if (recentMarkets != null) {
                                            // Reverses the list returned by getRecentMarkets in
                                            // place, so results follow the opposite of its stored
                                            // order.
                                            Collections.reverse(recentMarkets);
                                            for (MarketItem item : (ArrayList<MarketItem>) recentMarkets) {
                                                for (MarketSummaryItem market : (ArrayList<MarketSummaryItem>) markets) {
                                                    if (market.getSymbol().equalsIgnoreCase(item.getSymbol())) {
                                                        result.add(market);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (group != null && group.equalsIgnoreCase("USDT-PERP")) {
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets) {
                                            if (item.isUsdtPerpetual()) {
                                                result.add(item);
                                            }
                                        }
                                    } else if (group != null && group.equalsIgnoreCase("INV-PERP")) {
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets) {
                                            if (item.isInversePerpetual()) {
                                                result.add(item);
                                            }
                                        }
                                    } else if (group != null && group.equalsIgnoreCase("INV-FUT")) {
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets) {
                                            if (item.isInverseFuture()) {
                                                result.add(item);
                                            }
                                        }
                                    } else {
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) markets) {
                                            if (item.getQuoteCurrency().equalsIgnoreCase(group)) {
                                                result.add(item);
                                            }
                                        }
                                    }
                                    // Price decimals are set only on the markets that survived
                                    // filtering, using the quote, base and last price of each.
                                    for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) result) {
                                        item.setPriceDecimals(OrdersRepository.getInstanceWithContext(OrdersRepository.getAppContext(OrdersRepository.this))
                                                .getPriceDecimals(item.getQuoteCurrency(), item.getBaseCurrency(), item.getLastPrice(), exchange));
                                    }
                                }
                            }
                        }
                        // When the stored preference asks for it, markets whose market info is
                        // marked disabled are dropped. They are first collected into a separate
                        // list and removed afterwards with removeAll, because removing while
                        // iterating an ArrayList throws ConcurrentModificationException.
                        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).hideDisabledMarkets()) {
                            ArrayList disabled = new ArrayList<>();
                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) result) {
                                if (item.getMarketInfo() != null && item.getMarketInfo().isDisabled()) {
                                    disabled.add(item);
                                }
                            }
                            result.removeAll(disabled);
                        }
                        subscriber.onNext(new Pair<>(result, null));
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        subscriber.onError(throwable);
                    }

                    @Override
                    public void onNext(Object value) {
                        handleResponse((Pair) value);
                    }

                    @Override
                    public void onCompleted() {}
                });
            }

            @Override
            public void call(Object value) {
                handleSubscribe((Subscriber) value);
            }
        });
    }

    public void updateOrderLimits(ExchangeInfoItem item) {
        if (item != null) {
            // Replaces the item's limits with those computed by the singleton instance; a null
            // item is ignored.
            item.setOrderLimits(getInstance().getOrderLimits(item));
        }
    }

    /**
     * The account type is forwarded as given; an empty or null type is resolved to the stored one
     * inside getCurrencyBalanceWithCredentials. The exchange id is the sub-account's when a
     * sub-account is selected, otherwise the main account's.
     */
    public Observable getCurrencyBalance(String currency, String market, String accountType) {
        if (accountType == null || accountType.isEmpty()) {
            ApiKeyProvider.getInstance(context).getAccountType();
        }
        return getCurrencyBalanceWithCredentials(currency, market, accountType, ApiKeyProvider.getInstance(context).getApiKey(),
                ApiKeyProvider.getInstance(context).getApiSecret(), ApiKeyProvider.getInstance(context).getApiPassphrase(), null,
                ApiKeyProvider.getInstance(context).isSubAccountSelected() ? ApiKeyProvider.getInstance(context).getSubAccountExchangeId()
                        : ApiKeyProvider.getInstance(context).getExchangeId());
    }

    public Observable placeOrder(String market, String currency, double amount, double price, boolean buy,
            String type, String extra, HashMap params) {
        ApiKeyProvider.getInstance(context).getAccountType();
        // Orders from this entry point carry no sub-account (null) and an exchange id of -1.
        return placeOrderWithCredentials(market, currency, amount, price, buy, type, extra, params,
                ApiKeyProvider.getInstance(context).getApiKey(), ApiKeyProvider.getInstance(context).getApiSecret(),
                ApiKeyProvider.getInstance(context).getApiPassphrase(), null, -1);
    }

    /**
     * Fills the fee, base and quote conversion market names for an item, looked up within its
     * normalized market type.
     */
    public void updateConversionMarkets(ExchangeInfoItem item) {
        if (item != null) {
            String marketType = LongFormat.normalizeMarketType(item.getMarketType());
            // All three names are reset to empty first, so a currency with no matching market
            // leaves "" instead of a stale name from an earlier call.
            item.setFeeConversionMarket("");
            item.setBaseConversionMarket("");
            item.setQuoteConversionMarket("");
            // The fee conversion market is the one found for KCS.
            ExchangeInfoItem feeItem = findExchangeInfo(marketType, "KCS", item.getMarketType());
            if (feeItem != null) {
                item.setFeeConversionMarket(feeItem.getMarketName());
            }
            if (!LongFormat.isEmpty(item.getQuoteCurrency())) {
                ExchangeInfoItem conversionItem = findExchangeInfo(marketType, item.getBaseCurrency(), item.getMarketType());
                if (conversionItem != null) {
                    item.setBaseConversionMarket(conversionItem.getMarketName());
                }
            }
            if (!LongFormat.isEmpty(item.getBaseCurrency())) {
                ExchangeInfoItem conversionItem = findExchangeInfo(marketType, item.getQuoteCurrency(), item.getMarketType());
                if (conversionItem != null && !LongFormat.isEmpty(item.getQuoteCurrency())) {
                    item.setQuoteConversionMarket(conversionItem.getMarketName());
                }
            }
        }
    }

    /**
     * Resolves the account type at subscription time, signs a GET for that type's balance endpoint
     * and emits Pair(balance, null) on success. API failures are turned into Pair(null, error)
     * through onNext rather than onError, so callers must inspect the pair's second element.
     */
    public Observable getCurrencyBalanceWithCredentials(String currency, String market, String accountType, String apiKey,
            String apiSecret, String passphrase, String extra, int exchangeId) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handleSubscribe(Subscriber subscriber) {
                String requestedType = accountType;
                String type;
                // A null or empty requested type falls back to the type stored in ApiKeyProvider
                // when the observable is subscribed, not when it is created.
                if (requestedType != null && !requestedType.isEmpty()) {
                    type = accountType;
                } else {
                    type = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(OrdersRepository.this)).getAccountType();
                }
                // EXCHANGE and MARGIN share the spot accounts endpoint in the else branch; FUTURES
                // uses the futures account overview.
                if (!type.equalsIgnoreCase("EXCHANGE") && !type.equalsIgnoreCase("MARGIN")) {
                    if (type.equalsIgnoreCase("FUTURES")) {
                        // the futures API names bitcoin XBT
                        String futuresCurrency = LongFormat.formatCurrency(currency.replace("BTC", "XBT"));
                        String timestamp = OrdersRepository.this.getAdjustedTimestamp();
                        String queryString = "?currency=" + futuresCurrency;
                        // The signed text is timestamp, method, path and query joined with no
                        // separators; for currency "BTC" the query is "?currency=XBT" and the text
                        // is timestamp + "GET/api/v1/account-overview?currency=XBT". The same
                        // query string is appended to the request URL so the signed path and the
                        // sent path agree.
                        String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET/api/v1/account-overview" + queryString, apiSecret);
                        String url = "https://api-futures.kucoin.com/api/v1/account-overview" + queryString;
                        // The futures flag passed to getPrivateApi is true here, as in the spot
                        // branch below.
                        Observable observable = OrdersRepository.this.getPrivateApi(true).getFuturesAccountOverview(apiKey, signature, timestamp, passphrase, url);
                        if (observable != null) {
                            observable.subscribe(new Subscriber() {
                                public void handleResponse(KUCFuturesBalanceResponse response) {
                                    CurrencyBalanceResponse balance = null;
                                    GenericError error;
                                    // A response without data yields Pair(null, GenericError) with
                                    // no message set.
                                    if (response != null && response.getData() != null) {
                                        KUCFuturesBalanceResponse.AccountInfoResponseObject object = response.getData();
                                        // The balance and available amounts arrive as strings and
                                        // are parsed with Double.valueOf.
                                        double balanceValue = Double.valueOf(object.getBalance());
                                        double availableValue = Double.valueOf(object.getAvailable());
                                        balance = new CurrencyBalanceResponse();
                                        balance.setCurrency(object.getCurrency());
                                        balance.setBalance(Double.valueOf(balanceValue));
                                        balance.setAvailable(Double.valueOf(availableValue));
                                        error = null;
                                    } else {
                                        error = new GenericError();
                                    }
                                    subscriber.onNext(new Pair<>(balance, error));
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Builds the error that is emitted in place of a failure. A
                                    // non-HTTP throwable leaves a GenericError with no message. An
                                    // HTTP code other than 429 has its error body parsed as JSON:
                                    // a "msg" containing "To activate trading" becomes the
                                    // localized margin-account message, any other "msg" is used
                                    // verbatim, and a body that fails to parse leaves the message
                                    // unset.
                                    GenericError error = new GenericError();
                                    handled: {
                                        try {
                                            if (!(throwable instanceof HttpException)) {
                                                break handled;
                                            }
                                            retrofit2.HttpException httpException = (HttpException) throwable;
                                            if (httpException.code() != 429) {
                                                JSONObject object = new JSONObject(httpException.response().errorBody().string());
                                                if (object.getString("msg").contains("To activate trading")) {
                                                    error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                                            .getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                                    break handled;
                                                }
                                                error.setMessage(object.getString("msg"));
                                                break handled;
                                            }
                                            // Only the 429 path reaches the code after this try,
                                            // because every other path breaks out of the labelled
                                            // block; it swaps in a coded error and then adds the
                                            // localized too-many-requests text.
                                            error = new GenericError("ERROR_CODE_0429");
                                        } catch (Exception ignored) {
                                            break handled;
                                        }
                                        try {
                                            error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                        } catch (Exception ignored) {}
                                    }
                                    subscriber.onNext(new Pair<>(null, error));
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onNext(Object value) {
                                    handleResponse((KUCFuturesBalanceResponse) value);
                                }

                                @Override
                                public void onCompleted() {}
                            });
                        } else {
                            // When getPrivateApi returns no observable, the failure goes through
                            // onError with a null throwable instead of the Pair used elsewhere.
                            subscriber.onError(null);
                        }
                    }
                } else {
                    String timestamp = OrdersRepository.this.getAdjustedTimestamp();
                    // EXCHANGE maps to the type "trade" and MARGIN to "margin", so currency "ETH"
                    // on a margin account signs "?type=margin&currency=ETH".
                    String queryString = "?type=" + (type.equalsIgnoreCase("EXCHANGE") ? "trade" : "margin") + "&currency=" + currency;
                    String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET/api/v1/accounts" + queryString, apiSecret);
                    String url = "https://api.kucoin.com/api/v1/accounts" + queryString;
                    Observable observable = OrdersRepository.this.getPrivateApi(true).getAccounts(apiKey, signature, timestamp, passphrase, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void handleResponse(KUCBalanceResponse response) {
                                CurrencyBalanceResponse balance = null;
                                GenericError error;
                                if (response != null && response.getData() != null) {
                                    // Takes the first account entry whose currency matches,
                                    // ignoring case. If the list is empty or nothing matches,
                                    // balance ends null and error stays null, so the subscriber
                                    // sees Pair(null, null), which is distinct from a failed
                                    // request.
                                    Iterator iterator = response.getData().iterator();
                                    while (true) {
                                        if (iterator.hasNext()) {
                                            KUCBalanceResponse.AccountInfoResponseObject object = (KUCBalanceResponse.AccountInfoResponseObject) iterator.next();
                                            if (!object.getCurrency().equalsIgnoreCase(currency)) {
                                                continue;
                                            }
                                            double balanceValue = Double.valueOf(object.getBalance());
                                            double availableValue = Double.valueOf(object.getAvailable());
                                            balance = new CurrencyBalanceResponse();
                                            balance.setCurrency(object.getCurrency());
                                            balance.setBalance(Double.valueOf(balanceValue));
                                            balance.setAvailable(Double.valueOf(availableValue));
                                        } else {
                                            balance = null;
                                        }
                                        error = null;
                                        break;
                                    }
                                } else {
                                    error = new GenericError();
                                }
                                subscriber.onNext(new Pair<>(balance, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Maps failures exactly as the futures branch does: a verbatim or
                                // localized "msg" for HTTP errors, a coded too-many-requests error
                                // for 429, and a message-less GenericError otherwise.
                                GenericError error = new GenericError();
                                handled: {
                                    try {
                                        if (!(throwable instanceof HttpException)) {
                                            break handled;
                                        }
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        if (httpException.code() != 429) {
                                            JSONObject object = new JSONObject(httpException.response().errorBody().string());
                                            if (object.getString("msg").contains("To activate trading")) {
                                                error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                                        .getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                                break handled;
                                            }
                                            error.setMessage(object.getString("msg"));
                                            break handled;
                                        }
                                        error = new GenericError("ERROR_CODE_0429");
                                    } catch (Exception ignored) {
                                        break handled;
                                    }
                                    try {
                                        error.setMessage(OrdersRepository.getAppContext(OrdersRepository.this)
                                                .getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text));
                                    } catch (Exception ignored) {}
                                }
                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                handleResponse((KUCBalanceResponse) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                    }
                }
            }

            @Override
            public void call(Object value) {
                handleSubscribe((Subscriber) value);
            }
        });
    }

    /**
     * Buy orders are built by OrderSubmitter and sell orders by PlaceOrderOnSubscribe, both given
     * the same amount, price, credentials, market, currency, params, exchange id, type and extra.
     */
    public Observable placeOrderWithCredentials(String market, String currency, double amount, double price, boolean buy,
            String type, String extra, HashMap params, String apiKey, String apiSecret, String passphrase, String subAccount,
            int exchangeId) {
        // The five flags are cleared when the observable is created, before any subscriber
        // attaches or the order is sent.
        isLoadingOrders = false;
        bookLoaded = false;
        isLoadingDetails = false;
        balancesLoaded = false;
        futuresEnabled = false;
        return Observable.create(buy ? new OrderSubmitter(this, amount, price, apiKey, apiSecret, passphrase, market, currency,
                params, exchangeId, type, extra) : new PlaceOrderOnSubscribe(this, amount, price, apiKey, apiSecret, passphrase, market, currency,
                params, exchangeId, type, extra));
    }

    /**
     * Rebuilds the item's order types from getOrderTypeNames, converting each name through
     * LongFormat.toOrderTypeValue into a KTOrderType. The previous list is replaced, not merged.
     * The order options are then recomputed by the singleton instance.
     */
    public void updateOrderTypes(ExchangeInfoItem item) {
        if (item != null) {
            ArrayList orderTypes = new ArrayList<>();
            for (String name : (ArrayList<String>) getOrderTypeNames(item)) {
                RequestContext.OrderTypeValue orderTypeValue = LongFormat.toOrderTypeValue(name);
                orderTypes.add(new KTOrderType(orderTypeValue));
            }
            item.setOrderTypes(orderTypes);
            item.setOrderOptions(getInstance().getOrderOptions(item));
        }
    }

    public Observable getOpenOrders(String market, String currency, String accountType) {
        // An empty or null account type is replaced by the stored one before delegating; the
        // sub-account argument is always null here.
        String type = accountType == null || accountType.isEmpty() ? ApiKeyProvider.getInstance(context).getAccountType() : accountType;
        return getOpenOrdersWithCredentials(market, currency, ApiKeyProvider.getInstance(context).getApiKey(),
                ApiKeyProvider.getInstance(context).getApiSecret(), ApiKeyProvider.getInstance(context).getApiPassphrase(), null, type);
    }
}
