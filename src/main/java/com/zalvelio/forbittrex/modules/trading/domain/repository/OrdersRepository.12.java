/*
 * Holds trading-account logic against the exchange's REST API: it turns scanned credential JSON
 * into an APICredentials object, picks the spot or futures client, and answers price, symbol and
 * leverage lookups from in-memory maps. The price and symbol lookups read cachedOrders and
 * exchangeItems, and give null or empty results while those maps are null. Most remaining methods
 * return lazy Rx observables that do nothing until subscribed. transferFunds builds a JSON body,
 * signs it with the stored secret, posts it and reduces any outcome to a single emitted
 * GenericError. Every call that reads ApiKeyProvider, NetworkMonitor, UserSession,
 * TranslationService or string resources needs appContext to be set first.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import app.cache.ApiKeyProvider;
import app.cache.UserSession;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject;
import java.util.concurrent.ConcurrentHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import network.NetworkMonitor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import translation.TranslationService;
import util.LongFormat;
import util.RequestContext;

public class OrdersRepository{

    /**
     * Starts as null, so every provider, monitor and resource lookup on this instance needs it
     * assigned before use.
     */
    private Context appContext = null;

    private WebSocket privateSocket;

    private HashMap orderCache;

    private Timer refreshTimer;

    //CACHE DATA
    private HashMap cachedPositions;

    /**
     * Keyed by the concatenated upper-case asset symbols; getMarketPrice probes it in both asset
     * orders.
     */
    private HashMap<String, MarketSummaryItem> cachedOrders;

    private ArrayList cachedItems;

    /**
     * ConcurrentHashMap iteration in getMarketSymbols does not throw
     * ConcurrentModificationException if entries change mid-loop; it may or may not see those
     * changes.
     */
    private ConcurrentHashMap<String, ExchangeInfoItem> exchangeItems;
    private ConcurrentHashMap futuresInfoMap;
    private ConcurrentHashMap futuresSymbolsByBase;

    //FORMATTERS
    DecimalFormat decimalFormat = ((DecimalFormat) NumberFormat.getNumberInstance(RequestContext.instance.locale));
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private long lastRequestTime = 0;

    boolean balanceLoaded = false;

    private KucoinApi alternateApi;

    /**
     * Returns null unless both key and secret come out non-empty, including when the JSON cannot
     * be parsed. Passphrase is read only for "qr_web" input and is otherwise the empty string.
     */
    public APICredentials parseCredentials(String credentialsJson){
        String apiKey = "";
        String secretKey = "";
        String passphrase = "";
        try {
            JSONObject json = new JSONObject(credentialsJson);

            boolean isQrWeb = false;

            // The raw-text check avoids getString's JSONException for an absent key. If "comment"
            // occurs only inside some value, getString still throws, and the catch leaves the
            // result null.
            if(credentialsJson.contains("comment")) {
                String comment = json.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")) {
                    isQrWeb = true;
                }
            }

            // Both names must appear in the text. If one is absent, the key and secret stay empty
            // and the method returns null.
            if(credentialsJson.contains("apiKey") && credentialsJson.contains("secretKey")) {
                String rawKey =json.getString("apiKey");
                String rawSecret = json.getString("secretKey");

                // web QR codes carry the key and secret rotated and reversed
                if(isQrWeb){
                    // Moves the last six characters to the front before reversing. For example,
                    // "ABCDEFGHIJ" becomes "EFGHIJABCD" and then "DCBAJIHGFE".
                    rawKey = rawKey.substring(rawKey.length() - 6) + rawKey.substring(0, rawKey.length() - 6);
                    StringBuffer reversedKey = new StringBuffer(rawKey);
                    reversedKey.reverse();

                    // Same rotation as the key, but with the last eight characters moved to the
                    // front.
                    rawSecret = rawSecret.substring(rawSecret.length() - 8) + rawSecret.substring(0, rawSecret.length() - 8);
                    StringBuffer reversedSecret = new StringBuffer(rawSecret);
                    reversedSecret.reverse();

                    apiKey = reversedKey.toString();
                    secretKey = reversedSecret.toString();

                    // Read after the key and secret are assigned. A missing passphrase throws
                    // here, yet the key and secret are already set, so credentials are still
                    // returned with an empty passphrase.
                    passphrase = json.getString("passphrase");
                }else{
                    apiKey = rawKey;
                    secretKey = rawSecret;
                }
            }
        } catch (JSONException e) {
            // the exception text may echo the credentials, so it is not logged
        }

        // Null signals unusable input to the caller. The passphrase is not checked, so it may be
        // empty.
        APICredentials response = null;
        if(apiKey != null && !apiKey.isEmpty() && secretKey != null && !secretKey.isEmpty()){
            response = new APICredentials();
            response.setApiKey(apiKey);
            response.setSecretKey(secretKey);
            response.setPassphrase(passphrase);
        }

        return response;
    }

    /**
     * True gives the client from getOrderApi and false the one from getSpotApi.
     */
    public KucoinApi selectApi(boolean useFutures){

        if(useFutures){
            return getOrderApi();
        }else{
            return getSpotApi();
        }
    }

    /**
     * Reads the trading mode from ApiKeyProvider at call time, so a later mode change does not
     * alter an observable that has already been built.
     */
    public Observable createObservable(final String symbol, final String currency, final String pair, final String quantity, final String referralCode, final String divisor){
        return createObserver(symbol, currency, pair, quantity, referralCode, divisor, ApiKeyProvider.getInstance(appContext).getTradingMode());
    }

    /**
     * Returns the cached price paired with a flag: false when found under quote+base, true when
     * found under base+quote. For base "btc" and quote "usdt" it checks "USDTBTC" first, then
     * "BTCUSDT"; if only the second exists, the result is (price, true). It returns null when
     * neither key exists. It also returns null when the first key exists but maps to null, because
     * the second order is then not tried.
     */
    public Pair<Double, Boolean> getMarketPrice(String baseAsset, String quoteAsset){
        Pair<Double, Boolean> result = null;
        if(cachedOrders != null && baseAsset != null && quoteAsset != null){
            String quoteFirstSymbol = quoteAsset.toUpperCase() + baseAsset.toUpperCase();
            String baseFirstSymbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();

            if(cachedOrders.containsKey(quoteFirstSymbol)){
                MarketSummaryItem item = cachedOrders.get(quoteFirstSymbol);
                if(item != null){
                    double currentPrice = item.getPrice();
                    result = new Pair<Double, Boolean>(currentPrice, false);
                }

            }else if(cachedOrders.containsKey(baseFirstSymbol)){
                MarketSummaryItem item = cachedOrders.get(baseFirstSymbol);
                if(item != null){
                    double currentPrice = item.getPrice();
                    result = new Pair<Double, Boolean>(currentPrice, true);
                }
            }
        }

        return result;
    }

    /**
     * Collects each distinct trading market that LongFormat accepts, in the map's iteration order.
     * The contains check on the list keeps duplicates out at linear cost per entry.
     */
    public ArrayList<String> getMarketSymbols() {
        ArrayList<String> markets = new ArrayList<>();
        if (exchangeItems != null) {
            for (Map.Entry<String, ExchangeInfoItem> entry : exchangeItems.entrySet()) {
                ExchangeInfoItem item = entry.getValue();
                String tradingMarket = item.getTradingMarket();
                if (LongFormat.isValidMarket(tradingMarket) && !markets.contains(tradingMarket)) {
                    markets.add(tradingMarket);
                }
            }
        }
        return markets;
    }

    /**
     * Only symbol, currency and the trading mode reach MarginModeFetch. The subscription work
     * happens there, once per subscriber.
     */
    public Observable createObserver(final String symbol, final String currency, final String pair, final String quantity, final String referralCode, final String divisor, String currentTradingMode) {
        return Observable.create(new MarginModeFetch(this, symbol, currency, currentTradingMode));
    }

    /**
     * Creates a new LedgerFetch for each call; the price string is passed through as given.
     */
    public Observable createHistoryObservable(final String symbol, final String currency, final boolean withRemarks, final String marketPrice){
        return Observable.create(new LedgerFetch(this, marketPrice, symbol, currency, withRemarks));
    }

    /**
     * Returns an empty list for any market other than FUTURES. A null or empty market falls back
     * to the stored trading mode.
     */
    public ArrayList<String> getLeverageOptions(String baseAsset, String quoteAsset, String market){
        ArrayList<String> leverages = new ArrayList<>();
        if(market == null || market.isEmpty()){
            market = ApiKeyProvider.getInstance(appContext).getTradingMode();
        }

        if(market.equalsIgnoreCase("FUTURES")){
            ExchangeInfoItem item = findExchangeInfo(buildSymbol(baseAsset, quoteAsset, market), "FUTURES");
            double maxLeverage;
            // A symbol with no exchange info gets 0.0, which matches none of the tiers below, so
            // the list stays empty.
            if(item != null){
                maxLeverage = Double.valueOf(item.getMaxLeverage());
            }else{
                maxLeverage = 0.0;
            }

            // Only exact maxima of 100, 50, 33.33 and 20 produce a menu. Any other value, for
            // example 75, gives an empty list. Each menu ends at its own maximum.
            if(maxLeverage == 100.0){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("25x");
                leverages.add("50x");
                leverages.add("100x");
            }else if(maxLeverage == 50.0){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("25x");
                leverages.add("35x");
                leverages.add("50x");
            }else if(maxLeverage == 33.33){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("25x");
                leverages.add("33.3x");
            }else if(maxLeverage == 20.0){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("4x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("15x");
                leverages.add("20x");
            }
        }

        return leverages;
    }

    /**
     * Gives the empty string rather than null when no exchange item resolves.
     */
    public String getExchangeSymbol(String baseAsset, String quoteAsset, String market){
        ExchangeInfoItem item = resolveExchangeItem(baseAsset, quoteAsset, market, false, false);
        return item != null ? item.getExchangeSymbol() : "";
    }

    /**
     * Passes null as the final argument of getAccountBalances, unchanged for every call.
     */
    public Observable loadAccountBalances(int page, boolean refreshList, boolean emmitEmptyList, String currency){
        return getAccountBalances(page, refreshList, emmitEmptyList, currency, null);
    }

    /**
     * Each subscription sends one new signed request and then emits exactly one value before
     * completing. A null value means success; a GenericError, with or without a message, means
     * failure.
     */
    public Observable transferFunds(final double amount, final String currency, String source, String target) {

        return Observable.create(new Observable.OnSubscribe<GenericError>() {
                @Override
                public void call(final Subscriber subscriber) {

                    // Credentials are read at subscribe time, so keys changed after this
                    // observable was created are still picked up.
                    String apiKey = ApiKeyProvider.getInstance(appContext).getApiKey();
                    String secret = ApiKeyProvider.getInstance(appContext).getSecretKey();
                    String passphrase = ApiKeyProvider.getInstance(appContext).getPassphrase();
                    String signature = "";
                    String timestamp = "";
                    Observable apiCall = null;

                    // Moving funds out of the futures wallet uses the transfer-out endpoint. That
                    // body has no account names, so target is not sent.
                    if(source.equalsIgnoreCase("FUTURES")) {
                        //TRANSFER FROM FUTURES WALLET
                        String bizNo = LongFormat.randomString(16);
                        // The sign is dropped, so -2.5 and 2.5 send the same amount. The value is
                        // fixed to ten decimal places before the locale formatter renders it.
                        String amountText = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));

                        JSONObject params = new JSONObject();
                        try {
                            params.put("bizNo", bizNo);
                            params.put("currency", currency);
                            params.put("amount", amountText);
                        } catch (Exception e) {
                        }

                        // The signature is computed over this exact string, and the same string
                        // becomes the request body. Any change to the body after signing would
                        // make the two disagree.
                        String payload = params.toString().replace("\n", "");
                        timestamp = getAdjustedTimestamp();
                        // The message is timestamp, then method and path, then body, joined
                        // without separators. The same timestamp must go in the header, which is
                        // why it is passed to postSignedRequest together with the signature.
                        String signatureMessage = timestamp + "POST/api/v2/transfer-out" + payload;
                        signature = hmacSha256Base64(signatureMessage, secret);
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), payload);

                        final String url = "https://api-futures.kucoin.com/api/v2/transfer-out" + "";

                        apiCall = selectApi(true)
                                        .postSignedRequest(apiKey, signature, timestamp, passphrase, url, requestBody );
                    }else{

                        String bizNo = LongFormat.randomString(16);

                        String amountText = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));

                        // Maps the app's wallet names to account names. FUNDING becomes "main" and
                        // EXCHANGE becomes "trade". Any unrecognised name becomes an empty string
                        // instead of failing locally.
                        String fromAccount = source;
                        if(fromAccount.equalsIgnoreCase("FUNDING")){
                            fromAccount = "main";
                        }else if(fromAccount.equalsIgnoreCase("EXCHANGE")){
                            fromAccount = "trade";
                        }else if(fromAccount.equalsIgnoreCase("MARGIN")){
                            fromAccount = "margin";
                        }else if(fromAccount.equalsIgnoreCase("FUTURES")){
                            fromAccount = "contract";
                        }else{
                            fromAccount = "";
                        }

                        String toAccount = target;
                        if(toAccount.equalsIgnoreCase("FUNDING")){
                            toAccount = "main";
                        }else if(toAccount.equalsIgnoreCase("EXCHANGE")){
                            toAccount = "trade";
                        }else if(toAccount.equalsIgnoreCase("MARGIN")){
                            toAccount = "margin";
                        }else if(toAccount.equalsIgnoreCase("FUTURES")){
                            toAccount = "contract";
                        }else{
                            toAccount = "";
                        }

                        JSONObject params = new JSONObject();
                        try {
                            // The inner transfer sends the random id as clientOid rather than
                            // bizNo.
                            params.put("clientOid", bizNo);
                            params.put("currency", currency);
                            params.put("from", fromAccount);
                            params.put("to", toAccount);
                            params.put("amount", amountText);
                        } catch (Exception e) {
                        }

                        String payload = params.toString().replace("\n", "");
                        timestamp = getAdjustedTimestamp();
                        // Same signing scheme as the futures branch, but over the inner-transfer
                        // path. The path in the message must match the one in the URL below.
                        String signatureMessage = timestamp + "POST/api/v2/accounts/inner-transfer" + payload;
                        signature = hmacSha256Base64(signatureMessage, secret);
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), payload);

                        final String url = "https://api.kucoin.com/api/v2/accounts/inner-transfer" + "";

                        apiCall = selectApi(true)
                                        .postSignedRequest(apiKey, signature, timestamp, passphrase, url, requestBody );
                    }

                    // If no request was built, the subscriber still gets a message-less error, so
                    // it always receives exactly one value.
                    if(apiCall != null){
                        apiCall.subscribe(new Subscriber() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onNext(Object resultObj) {

                                KUCAPIResponseBaseObject response = (KUCAPIResponseBaseObject) resultObj;

                                GenericError error = null;
                                // A null or unsuccessful response body becomes an error without a
                                // message. A successful response emits null.
                                if(response == null || !response.isSuccess()){
                                    error = new GenericError();
                                }

                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures map the same way as in setAutoDepositStatus: connection
                                // error text offline, the translated (or, with no translation,
                                // the raw) server message for HTTP errors, otherwise an error
                                // without a message.
                                GenericError error = new GenericError();
                                // Connectivity is checked first, so an offline failure shows the
                                // connection message even when the exception is an HttpException.
                                NetworkMonitor networkMonitor = NetworkMonitor.getInstance(appContext);
                                if(networkMonitor.isConnected()) {
                                    if (e instanceof HttpException) {
                                        try {
                                            HttpException httpException = (HttpException) e;
                                            // Any failure reading the body, parsing the JSON or
                                            // finding "msg" drops into the catch below, which
                                            // emits the message-less error.
                                            String rawMessage = new JSONObject(httpException.response().errorBody().string()).getString("msg");
                                            String language = UserSession.getInstance(appContext).getLanguage();
                                            // Translates from English into the user's language.
                                            // The result arrives asynchronously, so this handler
                                            // emits nothing more on this path.
                                            Observable obs = TranslationService.getInstance(appContext).translate(rawMessage, "en", language);
                                            if(obs != null) {
                                                obs.subscribe(new Subscriber<String>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        // A failed translation still shows the server's
                                                        // untranslated text rather than an empty message.
                                                        GenericError error = new GenericError();
                                                        error.setMessage(rawMessage);
                                                        subscriber.onNext(error);
                                                        subscriber.onCompleted();
                                                    }

                                                    @Override
                                                    public void onNext(String translatedMessage) {
                                                        // An empty or null translation falls back to the raw
                                                        // server text.
                                                        String displayMessage = rawMessage;
                                                        if (translatedMessage != null && !translatedMessage.isEmpty()) {
                                                            displayMessage = translatedMessage;
                                                        }
                                                        GenericError error = new GenericError();
                                                        error.setMessage(displayMessage);
                                                        subscriber.onNext(error);
                                                        subscriber.onCompleted();
                                                    }
                                                });
                                            } else {
                                                // With no translation service available, the raw
                                                // server message is used directly.
                                                error.setMessage(rawMessage);
                                                subscriber.onNext(error);
                                                subscriber.onCompleted();
                                            }
                                        }catch (Exception ex){
                                            subscriber.onNext(error);
                                            subscriber.onCompleted();
                                        }
                                    } else {
                                        subscriber.onNext(error);
                                        subscriber.onCompleted();
                                    }
                                }else{
                                    // Offline failures always show the localized connection-error
                                    // string, whatever the exception type.
                                    error.setMessage(appContext.getString(R.string.connection_error));
                                    subscriber.onNext(error);
                                    subscriber.onCompleted();
                                }
                            }
                        });

                    }else{

                        GenericError error = new GenericError();
                        subscriber.onNext(error);
                        subscriber.onCompleted();

                    }

                }});

    }
}
