/*
 * Builds the last seven days of order history for the account's current market type, and looks up
 * symbol tick sizes from cached exchange info. fetchOrderHistory reads the API key, secret and
 * passphrase from ApiKeyProvider when it is subscribed. It then signs a GET request to the spot or
 * the futures fills endpoint and maps each returned order into an OrderHistoryResponse. Results
 * and handled failures are emitted as a Pair of a list and a GenericError, followed by
 * onCompleted, so callers check which side of the Pair is set. Finished lists are sorted with
 * OrderHistoryComparator so the newest order comes first, and the short cancelOrder overload
 * passes the stored credentials to the overload that takes them.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderHistoryResponse;
import formatting.LocaleConfig;
import java.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import network.NetworkMonitor;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class OrdersRepository {
    // Sorts the order history from the newest to the oldest order.
    public class OrderHistoryComparator implements Comparator<OrderHistoryResponse> {
        /**
         * Returns -1 when the first order has the larger timestamp, 1 when it has the smaller one
         * and 0 when they match, which puts larger timestamps first. For example, timestamps 200
         * and 100 give -1, so the order at 200 goes before the one at 100. Collections.sort is
         * stable, so orders with equal timestamps keep the order in which they were added to the
         * list.
         */
        public int compareByDate(OrderHistoryResponse lOrder1, OrderHistoryResponse lOrder2){
            int result = 0;

            // The relational operators keep the result correct for long timestamps, whose
            // difference might not fit in an int if it were returned directly.
            if (lOrder1.getTimestamp() > lOrder2.getTimestamp()) {
                result = -1;
            } else if (lOrder1.getTimestamp() < lOrder2.getTimestamp()) {
                result = 1;
            }
            return result;
        }

        /**
         * compare only delegates, so Collections.sort gets the newest-first order of
         * compareByDate.
         */
        @Override
        public int compare(OrderHistoryResponse item1, OrderHistoryResponse item2) {
            return compareByDate(item1, item2);
        }
    }

    private static int API_KEY_LENGTH = 24;

    private ArrayList openOrders;
    private Map symbolMap;
    private Map currencyMap;
    private Timer refreshTimer;
    private TickerResponse lastTicker;
    private Timer tickerTimer;
    private HashMap orderBooks;
    private HashMap futuresOrderBooks;
    private ArrayList tickerList;
    private HashMap pendingRequests;
    private WebSocket spotSocket;
    private WebSocket futuresSocket;
    private Subscription spotSubscription;
    private Subscription futuresSubscription;
    private Subscription tickerSubscription;
    private Timer reconnectTimer;
    private ArrayList marketList;
    private HashMap marketsMap;
    private ConcurrentHashMap exchangeItems;
    private ConcurrentHashMap futuresInfoMap;
    private ConcurrentHashMap bookIndex;
    private ConcurrentHashMap futuresBookIndex;
    private FuturesBalanceResponse futuresBalance;

    /**
     * getTickSizeValue and the short cancelOrder pass this context straight to ApiKeyProvider,
     * while fetchOrderHistory gets its context through getAppContext. It starts as null.
     */
    private Context appContext = null;

    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(LocaleConfig.Defaults.LOCALE);

    private String accountId = null;
    private boolean spotConnected = false;
    private boolean futuresConnected = false;
    private long lastUpdate = 0L;
    private FavoriteItem selectedFavorite = null;
    private boolean isLoading = false;
    private SharedPreferences.Editor preferencesEditor = null;

    private KucoinApi kucoinApi;
    private KucoinApi futuresApi;
    private KucoinApi marginApi;

    /**
     * Looks up the exchange info of a symbol and returns its tick size.
     *
     * @param baseCurrency The base currency of the trading pair.
     * @param quoteCurrency The quote currency of the trading pair.
     * @param tradingType The type of trading (e.g., MARGIN, EXCHANGE, FUTURES).
     * @return The tick size of the symbol. Returns 0.0 if no exchange info is found.
     */
    public double getTickSizeValue(String baseCurrency, String quoteCurrency, String tradingType)
    {
        // A null or empty trading type is replaced with the market type stored in ApiKeyProvider,
        // so the lookup follows the account's current setting. That stored value may itself be
        // null, and the null check further down allows for this.
        if (tradingType == null || tradingType.isEmpty())
            tradingType = ApiKeyProvider.getInstance(appContext).getMarketType();

        // The resolved trading type is passed to buildSymbol along with the pair, so the symbol is
        // formed for the same market that is searched below.
        String symbol = buildSymbol(baseCurrency, quoteCurrency, tradingType);
        double tickSize = 0.0;

        // Only a case-insensitive match on FUTURES searches the futures info. EXCHANGE, MARGIN, a
        // null type or any other value all fall to the else branch and search the EXCHANGE info,
        // so a margin pair gets the same tick size as the spot pair.
        if (tradingType != null && tradingType.equalsIgnoreCase("FUTURES"))
        {
            // The futuresInfoMap check only guards entry into this branch. The lookup itself goes
            // through findExchangeInfo with the FUTURES key, and a missing entry leaves tickSize
            // at 0.0.
            if (futuresInfoMap != null)
            {
                ExchangeInfoItem info = findExchangeInfo(symbol, "FUTURES");
                if (info != null)
                {
                    tickSize = info.getTickSize();
                }
            }
        }
        else if (exchangeItems != null)
        {
            ExchangeInfoItem info = findExchangeInfo(symbol, "EXCHANGE");
            if (info != null)
            {
                tickSize = info.getTickSize();
            }
        }

        return tickSize;
    }

    /**
     * Delegates to the cancelOrder that takes credentials, with the stored API credentials.
     */
    public Observable cancelOrder(String symbol, String market, String orderId,
                                  boolean isStop, final String accountType)
    {
        if (accountType == null || accountType.isEmpty())
            ApiKeyProvider.getInstance(appContext).getMarketType();

        // The account type is passed through unchanged, and the credentials are read from
        // ApiKeyProvider at call time.
        return cancelOrder(symbol, market, orderId, isStop, accountType,
                ApiKeyProvider.getInstance(appContext).getApiKey(),
                ApiKeyProvider.getInstance(appContext).getApiSecret(),
                ApiKeyProvider.getInstance(appContext).getPassphrase(),
                null);
    }

    /**
     * Calls the corresponding API routes to retrieve the fills of the last 7 days for the current trading type.
     *
     * @param baseCurrency the base currency of the trading pair.
     * @param quoteCurrency the quote currency of the trading pair; an empty value emits an empty list.
     * @param allSymbols when true, the fills are not filtered by symbol.
     *
     * @return an Observable that emits a Pair object containing a list of OrderHistoryResponse objects and a GenericError object.
     */
    public Observable fetchOrderHistory(final String baseCurrency, final String quoteCurrency, final boolean allSymbols)
    {
        // Nothing runs until a subscriber subscribes. Each subscription reads fresh credentials
        // and the market type from ApiKeyProvider and issues its own request, so subscribing again
        // repeats the network call.
        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<OrderHistoryResponse>, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList<OrderHistoryResponse>, GenericError>> subscriber) {

                // This check returns before any credentials are read or any request is built, so a
                // missing quote currency causes no network call.
                if (quoteCurrency == null || quoteCurrency.isEmpty())
                {
                    subscriber.onNext(new Pair<>(new ArrayList<>(), null));
                    subscriber.onCompleted();
                    return;
                }

                // The three credentials are read once per subscription. They are used both for the
                // presence check and for signing in whichever branch runs.
                final String apiKey = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiKey();
                final String apiSecret = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getApiSecret();
                final String passphrase = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getPassphrase();

                String symbol = "";
                String tradingType;

                // The symbol filter is added only when allSymbols is false and both currencies are
                // present; otherwise fills for all symbols come back.
                if (!allSymbols && baseCurrency != null && !baseCurrency.isEmpty() &&
                        quoteCurrency != null && !quoteCurrency.isEmpty())
                {
                    // Both currencies are upper-cased before being passed to pairSymbol, so the
                    // case of the caller's input does not change the symbol that is sent.
                    symbol = pairSymbol(baseCurrency.toUpperCase(), quoteCurrency.toUpperCase());
                }
                // The market type chooses the endpoint. EXCHANGE and MARGIN use the spot fills
                // route with different tradeType values, and FUTURES uses the futures host.
                tradingType = ApiKeyProvider.getInstance(getAppContext(OrdersRepository.this)).getMarketType();

                if (tradingType.equalsIgnoreCase("EXCHANGE") || tradingType.equalsIgnoreCase("MARGIN"))
                {
                    // All three credentials must be non-empty. If any is missing, the subscriber
                    // gets the invalid-keys message and no request is signed or sent.
                    if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty() || passphrase == null || passphrase.isEmpty())
                    {
                        GenericError error = new GenericError();
                        error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }

                    // The request timestamp is the local clock plus the value returned by
                    // getLastUpdate. The same string is both signed and passed to the API call, so
                    // the two must come from this one value.
                    String timestamp = Long.valueOf(System.currentTimeMillis() + getLastUpdate(OrdersRepository.this)).toString();
                    String queryParam = "";

                    // status=active is sent for both market types, and only tradeType differs:
                    // TRADE for EXCHANGE and MARGIN_TRADE for MARGIN.
                    if (tradingType.equalsIgnoreCase("EXCHANGE"))
                    {
                        queryParam += "?status=active&tradeType=TRADE";
                    }
                    else
                    {
                        queryParam += "?status=active&tradeType=MARGIN_TRADE";
                    }

                    // looks back 7 days from now
                    Long startAt = Long.valueOf(System.currentTimeMillis());
                    Long endAt = startAt;
                    // The window is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, computed in int
                    // arithmetic and below the int limit of about 2.1 billion. Long is immutable,
                    // so the subtraction gives startAt a new object and endAt keeps the current
                    // time, making the range run from seven days ago to now.
                    startAt -= (7 * 24 * 60 * 60 * 1000);

                    // startAt and endAt come from a separate clock reading from the one behind
                    // timestamp, so they may differ from it by a few milliseconds.
                    queryParam += "&startAt=" + String.valueOf(startAt) + "&endAt=" + String.valueOf(endAt);

                    // symbol is empty when allSymbols was true or the base currency was missing,
                    // and the symbol parameter is then left out of the query.
                    if (symbol != null && !symbol.isEmpty())
                    {
                        queryParam += "&symbol=" + symbol;
                    }

                    // The signed payload is the timestamp, the method GET, the path and the query
                    // string joined with no separators. queryParam is appended to both this
                    // payload and the URL, so any change to the query must reach both, or the
                    // signature no longer describes the request sent.
                    String payload = timestamp + "GET/api/v1/fills" + queryParam;
                    String signature = hmacSha256Base64(payload, apiSecret);
                    // The full URL, including the query, is handed to the API call rather than a
                    // relative path. The spot and futures branches differ in host.
                    String urlParam = "https://api.kucoin.com/api/v1/fills" + queryParam;

                    Observable call = getTradingApi(true).getOrderHistory(apiKey, signature,
                            timestamp, passphrase, urlParam);

                    if (call != null)
                    {
                        // symbol is not final, so a final copy is taken for the anonymous
                        // subscriber to read while mapping each order.
                        final String finalSymbol = symbol;

                        call.subscribe(new Subscriber<KUCOrderHistoryResponse>() {
                            // The inner call's onCompleted does nothing. The outer subscriber is
                            // completed from onNext or onError, right after the single response or
                            // failure.
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The error starts without a message and gains one only on the
                                // paths below. A non-HTTP failure while connected, or an error
                                // body that cannot be read or parsed, is emitted as a GenericError
                                // with no message.
                                GenericError error = new GenericError();

                                // Connectivity is checked first. When the device is offline, the
                                // error body is not inspected and the connection-error message is
                                // used.
                                if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected())
                                {
                                    if (e instanceof HttpException)
                                    {
                                        try
                                        {
                                            HttpException exception = (HttpException)e;

                                            // The error body is parsed as JSON and its msg field
                                            // decides the message. getString throws when msg is
                                            // absent, which ends in the empty catch and keeps the
                                            // message-less error.
                                            String errorBody = exception.response().errorBody().string();
                                            JSONObject json = new JSONObject(errorBody);
                                            String msg = json.getString("msg");

                                            if (msg != null)
                                            {
                                                // A timestamp complaint is reported as the generic
                                                // data error with a nonce suffix. resyncServerTime
                                                // is called only after the subscriber has received
                                                // that Pair and completed.
                                                if (msg.contains("KC-API-TIMESTAMP"))
                                                {
                                                    error = new GenericError();
                                                    error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                                    subscriber.onNext(new Pair<>(null, error));
                                                    subscriber.onCompleted();

                                                    resyncServerTime();
                                                    return;
                                                }
                                                else if (msg.contains("KC-API-KEY") ||
                                                        msg.contains("KC-API-SIGN") ||
                                                        msg.contains("KC-API-PASSPHRASE"))
                                                {
                                                    error = new GenericError();
                                                    error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                    subscriber.onNext(new Pair<>(null, error));
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                            }

                                            // Any other msg text is passed on to the subscriber
                                            // unchanged.
                                            error.setMessage(msg);
                                        }
                                        catch(Exception err){}
                                    }
                                }
                                else
                                {
                                    error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                }
                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCOrderHistoryResponse orderHistoryResponse) {
                                // A response without data is emitted as a GenericError with no
                                // message. Data with no items gives an empty list and no error, so
                                // callers can tell an empty history from a failed request.
                                if (orderHistoryResponse != null && orderHistoryResponse.getData() != null)
                                {
                                    ArrayList<OrderHistoryResponse> list = new ArrayList<>();

                                    if (orderHistoryResponse.getData().getItems() != null &&
                                            orderHistoryResponse.getData().getItems().size() > 0)
                                    {
                                        for (KUCOrderHistoryResponse.OrdersResponseObject order : (ArrayList<KUCOrderHistoryResponse.OrdersResponseObject>) orderHistoryResponse.getData().getItems())
                                        {
                                            OrderHistoryResponse item = new OrderHistoryResponse();
                                            item.setOrderId(String.valueOf(order.getOrderId()));
                                            item.setAmount(Double.valueOf(order.getSize()));
                                            // Filled amount and fee are set to 0.0 for every spot
                                            // item rather than read from the response.
                                            item.setFilledAmount(0.0);

                                            String orderSymbol = order.getSymbol();
                                            String[] splitted;
                                            String baseSymbol, quoteSymbol;
                                            // The exchange symbol is split on the dash, so
                                            // BTC-USDT gives base BTC and quote USDT. A null
                                            // symbol, one without a dash, or one with two or more
                                            // dashes leaves both currencies empty.
                                            if (orderSymbol != null && (splitted = orderSymbol.split("-")).length == 2)
                                            {
                                                baseSymbol = splitted[0];
                                                quoteSymbol = splitted[1];
                                            }
                                            else
                                            {
                                                baseSymbol = "";
                                                quoteSymbol = "";
                                            }

                                            // without a requested symbol, the order's own symbol is used
                                            String itemSymbol = finalSymbol != null && !finalSymbol.isEmpty() ? finalSymbol : orderSymbol;
                                            item.setSymbol(itemSymbol);
                                            // Exchange info is looked up with the same symbol
                                            // stored on the item and with the market type read for
                                            // this subscription.
                                            item.setExchangeInfo(getExchangeItem(itemSymbol, tradingType));

                                            // Only a case-insensitive limit type becomes LIMIT,
                                            // and every other type is shown as MARKET.
                                            if (order.getType().equalsIgnoreCase("limit"))
                                            {
                                                item.setOrderType("LIMIT");
                                            }
                                            else
                                            {
                                                item.setOrderType("MARKET");
                                            }

                                            // The order price fills price, limit price and average
                                            // price alike. A null or empty price gives 0.0 for all
                                            // three.
                                            item.setPrice(order.getPrice() != null && !order.getPrice().isEmpty() ? Double.valueOf(order.getPrice()) : 0.0);
                                            double limit = order.getPrice() != null && !order.getPrice().isEmpty() ? Double.valueOf(order.getPrice()) : 0.0;
                                            item.setLimitPrice(limit);
                                            item.setAveragePrice(limit);

                                            // sets the fee
                                            item.setFee(0.0);

                                            item.setBaseCurrency(baseSymbol);
                                            item.setQuoteCurrency(quoteSymbol);

                                            // A missing side counts as BUY, and any side other
                                            // than buy, compared without case, becomes SELL.
                                            if (order.getSide() == null || order.getSide().equalsIgnoreCase("buy"))
                                            {
                                                item.setSide("BUY");
                                            }
                                            else
                                            {
                                                item.setSide("SELL");
                                            }

                                            try
                                            {
                                                // createdAt is parsed as a double and truncated to a
                                                // long, so 1234.9 becomes 1234, and the long is used
                                                // as milliseconds for the Date. If parsing fails,
                                                // the stack trace is printed, date text and
                                                // timestamp are not set here, and the item is still
                                                // added.
                                                double timeNumber = Double.valueOf(order.getCreatedAt());
                                                long timestamp = (long) timeNumber;

                                                Date date = new Date(timestamp);
                                                item.setDateText(getTimestampFormat(OrdersRepository.this).format(date));
                                                item.setTimestamp(timestamp);
                                            }
                                            catch(Exception err)
                                            {
                                                err.printStackTrace();
                                            }

                                            item.setTradingType(tradingType);

                                            list.add(item);
                                        }
                                    }

                                    // Sorting puts the newest order first. The comparator is an
                                    // inner class, so it is created with this repository as its
                                    // enclosing instance.
                                    if (!list.isEmpty())
                                    {
                                        Collections.sort(list, new OrderHistoryComparator());
                                    }

                                    subscriber.onNext(new Pair<>(list, null));
                                    subscriber.onCompleted();
                                }
                                else
                                {
                                    subscriber.onNext(new Pair<>(null, new GenericError()));
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    }
                    else
                    {
                        // When getTradingApi returns no call, the subscriber gets onError with a
                        // null throwable instead of a Pair. This is the one case a caller sees
                        // through its onError callback rather than in the Pair.
                        subscriber.onError(null);
                    }
                }
                else if (tradingType.equalsIgnoreCase("FUTURES"))
                {
                    if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty() || passphrase == null || passphrase.isEmpty())
                    {
                        GenericError error = new GenericError();
                        error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }

                    // Unlike the spot branch, the futures timestamp comes from
                    // getAdjustedTimestamp. It is still signed and sent as the same string.
                    String timestamp = getAdjustedTimestamp();
                    String queryParam = "";
                    Long startAt = Long.valueOf(System.currentTimeMillis());
                    Long endAt = startAt;
                    startAt -= (7 * 24 * 60 * 60 * 1000);
                    // The futures query carries only the 604,800,000 ms window and the optional
                    // symbol, with no status or tradeType filter.
                    queryParam = "?startAt=" + String.valueOf(startAt) +
                            "&endAt=" + String.valueOf(endAt);

                    if (symbol != null && !symbol.isEmpty())
                    {
                        queryParam += "&symbol=" + symbol;
                    }

                    // The signed path is /api/v1/fills here too, so the payload has the same
                    // layout as in the spot branch and only the host in the URL differs.
                    String payload = timestamp + "GET/api/v1/fills" + queryParam;
                    String signature = hmacSha256Base64(payload, apiSecret);
                    String urlParam = "https://api-futures.kucoin.com/api/v1/fills" + queryParam;

                    // This call uses the futures request method, whose response type carries
                    // contract symbols, order type and size, mapped below.
                    Observable call = getTradingApi(true).getFuturesOrderHistory(apiKey, signature,
                            timestamp, passphrase, urlParam);

                    if (call != null)
                    {
                        call.subscribe(new Subscriber<KUCFuturesOrderHistoryResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Error handling matches the spot subscriber. Offline gives the
                                // connection message, a timestamp complaint gives the nonce
                                // message and then calls resyncServerTime, header complaints give
                                // the invalid-keys message, and other msg text is shown as is.
                                GenericError error = new GenericError();

                                if (NetworkMonitor.getInstance(getAppContext(OrdersRepository.this)).isConnected())
                                {
                                    if (e instanceof HttpException)
                                    {
                                        try
                                        {
                                            HttpException exception = (HttpException)e;

                                            String errorBody = exception.response().errorBody().string();
                                            JSONObject json = new JSONObject(errorBody);
                                            String msg = json.getString("msg");

                                            if (msg != null)
                                            {
                                                if (msg.contains("KC-API-TIMESTAMP"))
                                                {
                                                    error = new GenericError();
                                                    error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.generic_data_error) + " (nonce)");
                                                    subscriber.onNext(new Pair<>(null, error));
                                                    subscriber.onCompleted();

                                                    resyncServerTime();
                                                    return;
                                                }
                                                else if (msg.contains("KC-API-KEY") ||
                                                        msg.contains("KC-API-SIGN") ||
                                                        msg.contains("KC-API-PASSPHRASE"))
                                                {
                                                    error = new GenericError();
                                                    error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.settings_invalid_api_keys_error));
                                                    subscriber.onNext(new Pair<>(null, error));
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                            }

                                            error.setMessage(msg);
                                        }
                                        catch(Exception ex){}
                                    }
                                }
                                else
                                {
                                    error.setMessage(getAppContext(OrdersRepository.this).getString(R.string.connection_error));
                                }

                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(KUCFuturesOrderHistoryResponse orderHistoryResponse) {
                                // As in the spot branch, missing data gives an error without a
                                // message, and data with no items gives an empty list.
                                if (orderHistoryResponse != null && orderHistoryResponse.getData() != null)
                                {
                                    ArrayList<OrderHistoryResponse> list = new ArrayList<>();

                                    if (orderHistoryResponse.getData().getItems() != null &&
                                            orderHistoryResponse.getData().getItems().size() > 0)
                                    {
                                        for (KUCFuturesOrderHistoryResponse.OrdersResponseObject order : (ArrayList<KUCFuturesOrderHistoryResponse.OrdersResponseObject>) orderHistoryResponse.getData().getItems())
                                        {
                                            OrderHistoryResponse item = new OrderHistoryResponse();
                                            item.setOrderId(String.valueOf(order.getOrderId()));

                                            // resolves the currencies from the exchange info of the symbol
                                            String symbol = order.getSymbol();
                                            // This symbol is the order's own contract symbol, and
                                            // inside this subscriber it shadows the filter symbol
                                            // of the enclosing method.
                                            ExchangeInfoItem exchangeItem = lookupExchangeInfo(OrdersRepository.this, symbol, "FUTURES");

                                            // Orders whose symbol has no FUTURES exchange info are
                                            // left out of the list entirely, because the
                                            // currencies, the contract name and the cost all come
                                            // from that info.
                                            if (exchangeItem != null)
                                            {
                                                long expireDate = exchangeItem.getExpireDate();
                                                String baseCurrency = exchangeItem.getTradingMarket();
                                                String quoteCurrency = exchangeItem.getMarket();
                                                // The contract name is formatted from the raw
                                                // trading market, market and expiry, before any
                                                // renaming. The XBT to BTC replacement is applied to
                                                // it afterwards.
                                                String contractName = formatContractName(baseCurrency, quoteCurrency, expireDate);

                                                // replaces XBT with BTC
                                                if (quoteCurrency != null)
                                                {
                                                    quoteCurrency = quoteCurrency.replace("XBT", "BTC");
                                                }

                                                if (baseCurrency != null)
                                                {
                                                    baseCurrency = baseCurrency.replace("XBT", "BTC");
                                                }

                                                // replace changes every occurrence, so a name
                                                // containing XBT anywhere shows BTC in its place.
                                                if (contractName != null)
                                                {
                                                    contractName = contractName.replace("XBT", "BTC");
                                                }

                                                // The item's base currency holds the contract name
                                                // and its quote currency holds the upper-cased
                                                // trading market, so a futures row shows the
                                                // contract and its market rather than a plain base
                                                // and quote pair.
                                                item.setBaseCurrency(contractName);
                                                item.setQuoteCurrency(baseCurrency.toUpperCase());

                                                item.setSymbol(order.getSymbol());
                                                // The exchange info attached to the item is fetched
                                                // again by symbol with the subscription's market
                                                // type, separately from exchangeItem above.
                                                item.setExchangeInfo(getExchangeItem(symbol, tradingType));

                                                double amount = Double.valueOf(order.getSize());
                                                item.setAmount(amount);
                                                item.setFilledAmount(0.0);

                                                if (order.getOrderType() != null &&
                                                        order.getOrderType().equalsIgnoreCase("limit"))
                                                {
                                                    item.setOrderType("LIMIT");
                                                }
                                                else
                                                {
                                                    item.setOrderType("MARKET");
                                                }

                                                item.setPrice(order.getPrice() != null && !order.getPrice().isEmpty() ? Double.valueOf(order.getPrice()) : 0.0);
                                                double limitPrice = order.getPrice() != null && !order.getPrice().isEmpty() ? Double.valueOf(order.getPrice()) : 0.0;
                                                item.setLimitPrice(limitPrice);
                                                item.setAveragePrice(limitPrice);

                                                // sets the fee
                                                item.setFee(0.0);

                                                // Cost depends on the contract kind. For an inverse
                                                // contract it is amount divided by the limit price,
                                                // stays 0.0 when the price is 0 so nothing is
                                                // divided by zero, and settles in the market
                                                // currency; for example, an amount of 100 at a price
                                                // of 50,000 gives 0.002. Otherwise it is amount
                                                // times convertQuantity of the limit price and
                                                // settles in the trading market.
                                                double cost = 0.0;
                                                String settlementCurrency = baseCurrency;
                                                if (exchangeItem.isInverse())
                                                {
                                                    if (limitPrice > 0.0)
                                                        cost = (amount / limitPrice);
                                                    settlementCurrency = quoteCurrency;
                                                }
                                                else
                                                    cost = (amount * convertQuantity(limitPrice, baseCurrency, quoteCurrency, tradingType));

                                                // The display scale is 6 decimals unless the
                                                // settlement currency is USDT or USD in any letter
                                                // case, which uses 2. A null settlement currency
                                                // keeps 6.
                                                int scale = 6;
                                                if (settlementCurrency != null &&
                                                        (settlementCurrency.equalsIgnoreCase("USDT") ||
                                                                settlementCurrency.equalsIgnoreCase("USD")))
                                                {
                                                    scale = 2;
                                                }

                                                // The futures flag, cost, settlement currency and
                                                // scale are set only in this branch, so spot items
                                                // never receive them.
                                                item.setFuturesOrder(true);
                                                item.setCost(cost);
                                                item.setSettleCurrency(settlementCurrency);
                                                item.setScale(scale);

                                                // The same side rule as the spot branch applies:
                                                // missing means BUY, and anything but buy means
                                                // SELL.
                                                if (order.getSide() == null || order.getSide().equalsIgnoreCase("buy"))
                                                {
                                                    item.setSide("BUY");
                                                }
                                                else
                                                {
                                                    item.setSide("SELL");
                                                }

                                                try
                                                {
                                                    // createdAt is truncated the same way as for spot
                                                    // orders. A parse failure leaves the date unset and
                                                    // still keeps the item.
                                                    double timeNumber = Double.valueOf(order.getCreatedAt());
                                                    long timestamp = (long) timeNumber;

                                                    Date date = new Date(timestamp);
                                                    item.setDateText(getTimestampFormat(OrdersRepository.this).format(date));
                                                    item.setTimestamp(timestamp);
                                                }
                                                catch(Exception err)
                                                {
                                                    err.printStackTrace();
                                                }

                                                item.setTradingType(tradingType);

                                                list.add(item);
                                            }
                                        }
                                    }

                                    if (!list.isEmpty())
                                    {
                                        // The futures list is sorted newest first with the same
                                        // comparator as the spot list.
                                        Collections.sort(list, new OrderHistoryComparator());
                                    }

                                    subscriber.onNext(new Pair<>(list, null));
                                    subscriber.onCompleted();
                                }
                                else
                                {
                                    subscriber.onNext(new Pair<>(null, new GenericError()));
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    }
                    else
                    {
                        // As in the spot branch, a missing call object is reported through onError
                        // with a null throwable rather than as a Pair.
                        subscriber.onError(null);
                    }
                }
            }
        });
    }
}
