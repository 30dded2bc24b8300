/*
 * Talks to KuCoin REST endpoints on behalf of the trading screens. It checks API credentials with
 * a signed request, turns coin pairs into spot, margin or futures symbol strings, and loads candle
 * history. Balance observables are built by handing this repository to separate OnSubscribe
 * classes. Stored keys, secret, passphrase, demo mode and the default market type all come from
 * the ApiKeyProvider singleton. Each public Observable does its network work only when subscribed,
 * and it passes results or empty placeholders to the caller's subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIKeyInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCHistoryTicksResponse;
import java.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import util.LongFormat;

public class OrdersRepository {

    private KucoinApi alternateApi;
    private KucoinApi kucoinApi;
    private KucoinApi publicApi;

    private Context appContext = null;

    private ConcurrentHashMap exchangeItems;

    /**
     * The pattern gives a date and time with a literal 'T' separator and two fractional-second
     * digits; SimpleDateFormat keeps mutable state, so one shared instance should not be used from
     * several threads at once.
     */
    private SimpleDateFormat isoShortDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");

    private ConcurrentHashMap exchangeInfoMap;
    private ConcurrentHashMap futuresInfoMap;
    private boolean exchangeInfoLoaded = false;

    private ConcurrentHashMap futuresSymbolsByBase;
    private ConcurrentHashMap balanceCache;

    /**
     * isMarginEnabled casts each value to boolean, so entries must map an order symbol to a
     * Boolean.
     */
    private HashMap balanceMap;
    private HashMap bookIndex;

    private ArrayList openOrders2;
    private ConcurrentHashMap spotSymbolsByBase;

    private long lastRequestTime = 0;

    private boolean apiKeysAreValid;


    /**
     * Returns false in every case, whatever the provider holds for key and secret.
     */
    public boolean checkSettings() {

        ApiKeyProvider.getInstance(appContext).getApiKey();
        ApiKeyProvider.getInstance(appContext).getApiSecret();

        return false;
    }

    /**
     * In each early case (null credentials, demo mode, createApi returning null, or a null request
     * observable) it emits a new empty KTUserUUIDItem and completes, so callers can read the
     * result without handling an error.
     */
    public Observable<KTUserUUIDItem> validateApiKey(APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<KTUserUUIDItem>() {
            public void call(Subscriber<? super KTUserUUIDItem> subscriber) {


                if(credentials == null) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }

                if(ApiKeyProvider.getInstance(appContext).isDemoMode()) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }

                String key = credentials.getApiKey();
                String secret = credentials.getApiSecret();
                String passphrase = credentials.getPassphrase();

                if(createApi(credentials) == null) {

                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                    return;
                }

                // KuCoin signs the text timestamp + method + path with HMAC-SHA256 and Base64; for
                // a timestamp T the signed text is T followed by "GET/api/v1/user/api-key". The
                // timestamp sent with the request must be this same value, and the method and path
                // must match the request exactly, or the signature check fails.
                String timestamp = getAdjustedTimestamp();
                String signInput = timestamp +"GET" + "/api/v1/user/api-key";
                String hash = hmacSha256Base64(signInput, secret);

                String urlStr = "https://api.kucoin.com/api/v1/user/api-key";

                // getApi(true) receives the key, signature, timestamp, passphrase and full URL; a
                // null result is handled by the else branch below.
                Observable<KUCAPIKeyInfoResponse> o = getApi(true).getApiKeyInfo(key, hash, timestamp, passphrase, urlStr);
                if(o!=null) {
                    // The request runs on the IO scheduler and the callbacks run on the Android
                    // main thread, so the outer subscriber is also called on the main thread.
                    o.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<KUCAPIKeyInfoResponse>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A network or parsing failure is turned into an empty item
                                    // plus completion rather than an error. The error text is then
                                    // passed to saveApiKey under the credential name.
                                    subscriber.onNext(new KTUserUUIDItem());
                                    subscriber.onCompleted();

                                    ApiKeyProvider.getInstance().saveApiKey(credentials.getName(), "Throwable error: "+e.getLocalizedMessage());

                                }

                                @Override
                                public void onNext(KUCAPIKeyInfoResponse item) {

                                    if (item != null) {


                                        // An unsuccessful response also yields an empty item, the
                                        // same result as the early cases above.
                                        if (!item.isSuccess()) {

                                            KTUserUUIDItem sendItem = new KTUserUUIDItem();
                                            subscriber.onNext(sendItem);
                                            subscriber.onCompleted();

                                        } else {

                                            // The uuid is copied only when account info is
                                            // present; the name is always taken from the
                                            // credentials, so a successful item can still carry a
                                            // name without a uuid.
                                            KTUserUUIDItem sendItem = new KTUserUUIDItem();
                                            if ( item.getAccountInfo() != null) {
                                                sendItem.setUuid(item.getAccountInfo().getUuid());
                                            }

                                            sendItem.setName( credentials.getName() );

                                            // The response message is passed to saveApiKey only
                                            // when LongFormat.isLongValue accepts it; any other
                                            // message is ignored.
                                            if(LongFormat.isLongValue(item.getMsg()) ) {
                                                ApiKeyProvider.getInstance().saveApiKey(credentials.getName(), item.getMsg());
                                            }

                                            // saveUserItem runs only for a valid item whose uuid
                                            // the provider already contains. A valid item with an
                                            // unknown uuid is still emitted but is not stored.
                                            if (sendItem.isValid()) {

                                                if(ApiKeyProvider.getInstance().containsUuid(sendItem.getUuid())) {

                                                    ApiKeyProvider.getInstance().saveUserItem(sendItem);
                                                }
                                            }
                                            subscriber.onNext(sendItem);
                                            subscriber.onCompleted();

                                        }

                                    }

                                }


                            });

                }
                else {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                }

            }
        });
    }



    /**
     * The provider is read when this method is called, not at subscription, so keys changed later
     * are not seen by an Observable already obtained.
     */
    public Observable getCurrentBalance() {

        return fetchBalance( ApiKeyProvider.getInstance(appContext).getApiKey(), ApiKeyProvider.getInstance(appContext).getApiSecret(), ApiKeyProvider.getInstance(appContext).getPassphrase() );

    }




    /**
     * Builds an exchange symbol. For EXCHANGE or MARGIN the result is upper-case currency, a dash,
     * then the alt coin, e.g. ("eth", "btc", "EXCHANGE") gives "BTC-ETH". FUTURES builds either a
     * dated contract or a perpetual one. A null market type, a null coin in spot or margin, or any
     * other market type gives "".
     */
    public String formatSymbol(String altSymbol, String currencySymbol, String defaultExchange) {

        String symbol = "";

        if(defaultExchange==null) {
            return symbol;
        }
        else {
            if (defaultExchange.equalsIgnoreCase("EXCHANGE") || defaultExchange.equalsIgnoreCase("MARGIN")) {

                if(altSymbol == null ||  currencySymbol == null) {
                    return symbol;
                }
                symbol = currencySymbol.toUpperCase() + "-" + altSymbol.toUpperCase();

            }

            else if(defaultExchange.equalsIgnoreCase("FUTURES")) {

                // With no alt coin, a non-empty currency string is taken as an already formed
                // futures symbol and returned unchanged.
                if( (altSymbol == null || altSymbol.isEmpty()) && currencySymbol != null && !currencySymbol.isEmpty()) {
                    symbol = currencySymbol;
                    return symbol;
                }

                // A currency such as "BTC(0628)" is a dated contract: the text before "(" becomes
                // the code, with BTC renamed XBT, giving "XBT", and the text inside the
                // parentheses, "0628", is the MMdd expiry.
                if(currencySymbol.contains("(") && currencySymbol.contains(")")) {
                    int xPosition = currencySymbol.indexOf("(");
                    String code = currencySymbol.substring(0, xPosition);
                    code = code.replace("BTC", "XBT");
                    String futuresDate = currencySymbol.substring(currencySymbol.indexOf("(")+1, currencySymbol.indexOf(")"));

                    // The expiry month (MMdd) is turned into a futures month letter, F = January ... Z = December
                    String dateCode = "";
                    // Only a four-character expiry yields a symbol; any other length leaves it "".
                    // A month outside 01 to 12 leaves the letter empty.
                    if(futuresDate.length()==4) {
                        String MM = futuresDate.substring(0, 2);
                        if(MM.equalsIgnoreCase("01")) {
                            dateCode = "F";
                        }
                        else if(MM.equalsIgnoreCase("02")) {
                            dateCode = "G";
                        }
                        else if(MM.equalsIgnoreCase("03")) {
                            dateCode = "H";
                        }
                        else if(MM.equalsIgnoreCase("04")) {
                            dateCode = "J";
                        }
                        else if(MM.equalsIgnoreCase("05")) {
                            dateCode = "K";
                        }
                        else if(MM.equalsIgnoreCase("06")) {
                            dateCode = "M";
                        }
                        else if(MM.equalsIgnoreCase("07")) {
                            dateCode = "N";
                        }
                        else if(MM.equalsIgnoreCase("08")) {
                            dateCode = "Q";
                        }
                        else if(MM.equalsIgnoreCase("09")) {
                            dateCode = "U";
                        }
                        else if(MM.equalsIgnoreCase("10")) {
                            dateCode = "V";
                        }
                        else if(MM.equalsIgnoreCase("11")) {
                            dateCode = "X";
                        }
                        else if(MM.equalsIgnoreCase("12")) {
                            dateCode = "Z";
                        }

                        // depending on current date, already expired contracts must be set to the correct next year
                        String intPart = futuresDate;
                        // Expiry and today are both compared as MMdd integers. If today is 1115
                        // and the expiry is 0328, then 328 < 1115, so the contract belongs to next
                        // year and the two-digit year goes up by one. Non-numeric text makes
                        // Integer.valueOf throw NumberFormatException.
                        int valueCode = Integer.valueOf(intPart);
                        int curCode = Integer.valueOf(new SimpleDateFormat("MMdd").format(new Date()));
                        int year = Integer.valueOf( new SimpleDateFormat("yy").format(new Date()));

                        if(valueCode < curCode) {
                            year ++;
                        }

                        // "XBT" with expiry 0628 gives "XBTMM" followed by the year digits. The
                        // year is joined as an int, so a year such as "05" appears as "5".
                        symbol = code + "M" + dateCode + year;
                    }

                }
                else {

                    // An undated pair becomes a perpetual contract. Currency comes first, then the
                    // alt coin, then "M", with BTC renamed XBT in both, e.g. ("USDT", "BTC") gives
                    // "XBTUSDTM".
                    currencySymbol = currencySymbol.replace("BTC", "XBT");
                    altSymbol = altSymbol.replace("BTC", "XBT");
                    return currencySymbol + altSymbol + "M";
                }
            }
        }
        return symbol;
    }

    /**
     * Uses the stored default market type, so with no stored type the result is "".
     */
    public String getFormattedSymbol(String altSymbol, String currencySymbol) {
        return formatSymbol(altSymbol, currencySymbol, ApiKeyProvider.getInstance(appContext).getDefaultMarketType());
    }


    /**
     * Emits one Pair of candle list and null. It queries the futures kline endpoint in futures
     * mode and the spot candles endpoint otherwise. An empty or null market type falls back to the
     * stored default, and to EXCHANGE when none is stored.
     */
    public Observable fetchChartHistory(final String altSymbol, final String currencySymbol, final String interval, String marketType, String coinPage) {
        return Observable.create(new Observable.OnSubscribe<Pair>() {
            public void call(Subscriber<? super Pair> subscriber) {

                String defaultExchange;
                if (marketType != null && !marketType.isEmpty()) {
                    defaultExchange = marketType;
                } else {
                    defaultExchange = ApiKeyProvider.getInstance(appContext).getDefaultMarketType();
                }
                // With no stored default either, the spot market is used.
                if (defaultExchange == null || defaultExchange.isEmpty()) {
                    defaultExchange = "EXCHANGE";
                }

                final String symbol = formatSymbol(altSymbol, currencySymbol, defaultExchange);

                // Computed once; every candle built below carries this flag.
                final boolean supportedInterval = isSupportedInterval(interval);

                if(defaultExchange.equalsIgnoreCase("FUTURES")) {

                    // request the last 200 candles of the chosen granularity
                    String timeFrom = "";
                    String timeGranularity = "";

                    if(interval.equalsIgnoreCase("1min")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * 1 * 60000));
                        timeGranularity = "1";
                    }
                    else if(interval.equalsIgnoreCase("5min")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * 5 * 60000));
                        timeGranularity = "5";
                    }
                    else if(interval.equalsIgnoreCase("15min")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * 15 * 60000));
                        timeGranularity = "15";
                    }
                    else if(interval.equalsIgnoreCase("30min")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * 30 * 60000));
                        timeGranularity = "30";
                    }
                    else if(interval.equalsIgnoreCase("1hour")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * 60 * 60000));
                        timeGranularity = "60";
                    }
                    else if(interval.equalsIgnoreCase("2hour")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * (60 * 2) * 60000));
                        timeGranularity = "120";
                    }
                    else if(interval.equalsIgnoreCase("4hour")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * (60 * 4) * 60000L));
                        timeGranularity = "240";
                    }
                    else if(interval.equalsIgnoreCase("8hour")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * (60 * 8) * 60000L));
                        timeGranularity = "480";
                    }
                    else if(interval.equalsIgnoreCase("12hour")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * (60 * 12) * 60000L));
                        timeGranularity = "720";
                    }
                    else if(interval.equalsIgnoreCase("1day")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * (24 * 60) * 60000L));
                        timeGranularity = "1440";
                    }
                    else if(interval.equalsIgnoreCase("1week")) {
                        timeFrom = String.valueOf(System.currentTimeMillis() - (200 * ((24 * 60) * 7) * 60000L));
                        timeGranularity = "10080";
                    }

                    // %1$s, %2$s and %3$s fill in the symbol, the granularity in minutes and the
                    // start time in milliseconds.
                    final String urlString = String.format("https://api-futures.kucoin.com/api/v1/kline/query?symbol=%1$s&granularity=%2$s&from=%3$s", symbol, timeGranularity, timeFrom);

                    Observable<KUCHistoryTicksResponse> o = getPublicApi().getHistoryTicks(urlString);

                    if(o!=null) {
                        o.subscribe(new Subscriber<KUCHistoryTicksResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Transport errors are passed to the chart subscriber unchanged.
                                subscriber.onError(e);

                            }

                            @Override
                            public void onNext(KUCHistoryTicksResponse history) {

                                if (history != null && history.getData() != null) {

                                    final ArrayList<ChartHistoryTickerItem> list = new ArrayList<ChartHistoryTickerItem>();

                                    for (Object row : history.getData()) {
                                        ArrayList<String> values = (ArrayList<String>) row;
                                        // time, open, high, low, close, volume
                                        if (values.size() >= 5) {

                                            ChartHistoryTickerItem chartHistoryItem = new ChartHistoryTickerItem();

                                            try {
                                                String intPart = values.get(0);
                                                long valueCode = Long.valueOf(intPart);
                                                chartHistoryItem.setTime(new Date(valueCode));

                                                chartHistoryItem.setOpen(Double.valueOf(values.get(1)));
                                                chartHistoryItem.setHigh(Double.valueOf(values.get(2)));
                                                chartHistoryItem.setLow(Double.valueOf(values.get(3)));
                                                chartHistoryItem.setClose(Double.valueOf(values.get(4)));
                                                chartHistoryItem.setVolume(Double.valueOf(values.get(5)));
                                                chartHistoryItem.setSupportedInterval(supportedInterval);

                                                list.add(chartHistoryItem);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Reversing, taking the first 500 and reversing back keeps the
                                    // last 500 rows in their original order. For example, 600
                                    // ascending candles become the newest 500, still ascending.
                                    Collections.reverse(list);

                                    ArrayList<ChartHistoryTickerItem> newList = new ArrayList<ChartHistoryTickerItem>();

                                    int maxCount = 0;
                                    for (ChartHistoryTickerItem chartItem : list) {
                                        newList.add(chartItem);
                                        maxCount++;

                                        if (maxCount >= 500) {
                                            break;
                                        }
                                    }

                                    Collections.reverse(newList);

                                    subscriber.onNext(new Pair<ArrayList<ChartHistoryTickerItem>, String>(newList, null));
                                    subscriber.onCompleted();

                                } else {

                                    // A response with no data ends the stream with a null error,
                                    // which subscribers must handle.
                                    subscriber.onError(null);

                                }
                            }


                        });


                    }
                    else {
                        subscriber.onError(null);
                    }


                }
                else {

                    // The interval string goes through unchanged as the spot candle type, and no
                    // time range is sent, so the server decides how many rows come back.
                    final String urlString = String.format("https://api.kucoin.com/api/v1/market/candles?type=%1$s&symbol=%2$s", interval, symbol);

                    Observable<KUCHistoryTicksResponse> o = getPublicApi().getHistoryTicks(urlString);

                    if(o!=null) {
                        o.subscribe(new Subscriber<KUCHistoryTicksResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);

                            }

                            @Override
                            public void onNext(KUCHistoryTicksResponse history) {

                                if (history != null && history.getData() != null) {

                                    final ArrayList<ChartHistoryTickerItem> list = new ArrayList<ChartHistoryTickerItem>();

                                    for (Object row : history.getData()) {
                                        ArrayList<String> values = (ArrayList<String>) row;
                                        // time in seconds, open, close, high, low, volume, turnover
                                        if (values.size() >= 6) {

                                            ChartHistoryTickerItem chartHistoryItem = new ChartHistoryTickerItem();

                                            try {
                                                String intPart = values.get(0);
                                                long valueCode = Long.valueOf(intPart) * 1000;
                                                chartHistoryItem.setTime(new Date(valueCode));

                                                chartHistoryItem.setOpen(Double.valueOf(values.get(1)));
                                                chartHistoryItem.setClose(Double.valueOf(values.get(2)));
                                                chartHistoryItem.setHigh(Double.valueOf(values.get(3)));
                                                chartHistoryItem.setLow(Double.valueOf(values.get(4)));
                                                chartHistoryItem.setVolume(Double.valueOf(values.get(5)));
                                                chartHistoryItem.setSupportedInterval(supportedInterval);

                                                list.add(chartHistoryItem);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Unlike the futures branch, there is no first reversal: the
                                    // first 500 rows in response order are kept and then reversed.
                                    // If the endpoint lists newest first, this returns the newest
                                    // 500 candles oldest first.
                                    ArrayList<ChartHistoryTickerItem> newList = new ArrayList<ChartHistoryTickerItem>();

                                    int maxCount = 0;
                                    for (ChartHistoryTickerItem chartItem : list) {
                                        newList.add(chartItem);
                                        maxCount++;

                                        if (maxCount >= 500) {
                                            break;
                                        }
                                    }

                                    Collections.reverse(newList);

                                    subscriber.onNext(new Pair<ArrayList<ChartHistoryTickerItem>, String>(newList, null));
                                    subscriber.onCompleted();

                                } else {

                                    subscriber.onError(null);

                                }
                            }


                        });


                    }
                    else {
                        subscriber.onError(null);
                    }

                }
            }
        });
    }

    /**
     * Each balance factory only wraps an OnSubscribe object that holds this repository and the
     * arguments; nothing is requested until subscription.
     */
    public Observable getSpotBalance(final String currencySymbol, final String coinCode, final String satstusFilter, int callDelay) {
        return Observable.create(new SpotBalanceOnSubscribe(this, currencySymbol, coinCode, satstusFilter, callDelay));
    }

    public Observable getFuturesBalanceObservable(String currencySymbol, final String key, final String secret, int callDelay) {
        return Observable.create(new FuturesBalanceOnSubscribe(this, currencySymbol, key, secret, callDelay));
    }

    public Observable fetchBalance(final String apiKey, final String secretKey, final String passphrase) {
        // BalanceOnSubscribe receives the secret before the key, the reverse of this method's
        // parameter order, so the two must not be swapped when editing either side.
        return Observable.create(new BalanceOnSubscribe(this, secretKey, apiKey, passphrase));
    }

    /**
     * Order types starting with STOP are never treated as margin. Otherwise balanceMap is looked
     * up by symbol, and a null map or a missing symbol gives false.
     */
    public boolean isMarginEnabled(String orderType, String orderSymbol) {
        if(orderType!=null && orderType.startsWith("STOP")) {
            return false;
        }

        if(balanceMap!=null && balanceMap.containsKey(orderSymbol) ) {
            return (boolean) balanceMap.get(orderSymbol);
        }
        return false;
    }

    /**
     * Ignores all arguments and returns a new empty list on each call.
     */
    public ArrayList getEmptyList(String altSymbol, String symbol, boolean tryRecover) {
        return new ArrayList();
    }


    public void resetSymbol(String symbol) {
    }


    /**
     * The returned Observable emits nothing and never completes or errors, so a subscriber just
     * keeps waiting.
     */
    public Observable emptyObservable(String altSymbol, String symbol) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            public void call(Subscriber<? super Object> subscriber) {

            }
        });
    }


    public void setApiKeysAreValid(boolean b) {
        this.apiKeysAreValid = b;
    }


}
