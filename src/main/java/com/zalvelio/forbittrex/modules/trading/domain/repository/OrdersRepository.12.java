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

/**
 * Builds signed account requests and answers market lookups from in-memory caches. The request
 * methods deliver one GenericError per subscription: null means the call succeeded, and a non-null
 * object means it failed, with a message when one could be obtained.
 */
public class OrdersRepository{

    private Context appContext = null;

    private WebSocket privateSocket;

    private HashMap orderCache;

    private Timer refreshTimer;

    //CACHE DATA
    private HashMap cachedPositions;

    private HashMap<String, MarketSummaryItem> cachedOrders;

    private ArrayList cachedItems;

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
     * Reads credentials from a JSON string and returns null unless both key and secret end up
     * non-empty.
     */
    public APICredentials parseCredentials(String jsonObject){
        String keyB64 = "";
        String secretB64 = "";
        String passphraseB64 = "";
        try {
            JSONObject json = new JSONObject(jsonObject);

            boolean _isQR = false;

            // These checks test the raw text, not the parsed keys, so a value that merely contains
            // "comment" reaches getString. That throws JSONException when the key is absent, which
            // lands in the catch and makes the method return null.
            if(jsonObject.contains("comment")) {
                String _comment = json.getString("comment");
                if (_comment != null && _comment.equalsIgnoreCase("qr_web")) {
                    _isQR = true;
                }
            }

            if(jsonObject.contains("apiKey") && jsonObject.contains("secretKey")) {
                String keyB641 =json.getString("apiKey");
                String secretB642 = json.getString("secretKey");

                // web QR codes carry the key and secret rotated and reversed
                if(_isQR){
                    // The last 6 characters move to the front before reversing, so key
                    // "ABCDEFGHIJ" becomes "EFGHIJABCD", then "DCBAJIHGFE". The key needs at least
                    // 6 characters and the secret at least 8. Shorter values throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    keyB641 = keyB641.substring(keyB641.length() - 6) + keyB641.substring(0, keyB641.length() - 6);
                    StringBuffer _modifiedKey = new StringBuffer(keyB641);
                    _modifiedKey.reverse();

                    // Same transform for the secret, moving its last 8 characters to the front.
                    secretB642 = secretB642.substring(secretB642.length() - 8) + secretB642.substring(0, secretB642.length() - 8);
                    StringBuffer _modifiedSecret = new StringBuffer(secretB642);
                    _modifiedSecret.reverse();

                    keyB64 = _modifiedKey.toString();
                    secretB64 = _modifiedSecret.toString();

                    // Only QR input carries a passphrase, and other input leaves it empty. If it
                    // is missing here, the JSONException comes after key and secret are already
                    // set, so credentials are still returned with an empty passphrase.
                    passphraseB64 = json.getString("passphrase");
                }else{
                    keyB64 = keyB641;
                    secretB64 = secretB642;
                }
            }
        } catch (JSONException e) {
            // the exception text may echo the credentials, so it is not logged
        }

        APICredentials response = null;
        if(keyB64 != null && !keyB64.isEmpty() && secretB64 != null && !secretB64.isEmpty()){
            response = new APICredentials();
            response.setApiKey(keyB64);
            response.setSecretKey(secretB64);
            response.setPassphrase(passphraseB64);
        }

        return response;
    }

    public KucoinApi selectApi(boolean useFutures){

        if(useFutures){
            return getOrderApi();
        }else{
            return getSpotApi();
        }
    }

    /**
     * The trading mode comes from the stored setting at call time; use createObserver to pass one
     * explicitly.
     */
    public Observable createObservable(final String symbol, final String currency, final String pair, final String quantity, final String referralCode, final String divisor){
        return createObserver(symbol, currency, pair, quantity, referralCode, divisor, ApiKeyProvider.from(appContext).getTradingMode());
    }

    /**
     * Looks up a cached price for the pair in either symbol order: the quote-first symbol is
     * flagged false and the base-first symbol true. For base "btc" and quote "usdt" it checks
     * "USDTBTC", then "BTCUSDT". It returns null when the cache is unset, an asset is null or
     * neither symbol is cached.
     */
    public Pair<Double, Boolean> getMarketPrice(String baseAsset, String quoteAsset){
        Pair<Double, Boolean> _response = null;
        if(cachedOrders != null && baseAsset != null && quoteAsset != null){
            String _symbol2 = quoteAsset.toUpperCase() + baseAsset.toUpperCase();
            String _symbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();

            // If both orderings are cached, the quote-first entry wins.
            if(cachedOrders.containsKey(_symbol2)){
                MarketSummaryItem item = cachedOrders.get(_symbol2);
                if(item != null){
                    double _currentPrice = item.getPrice();
                    _response = new Pair<Double, Boolean>(_currentPrice, false);
                }

            }else if(cachedOrders.containsKey(_symbol)){
                MarketSummaryItem item = cachedOrders.get(_symbol);
                if(item != null){
                    double _currentPrice = item.getPrice();
                    _response = new Pair<Double, Boolean>(_currentPrice, true);
                }
            }
        }

        return _response;
    }

    /**
     * Lists each valid trading market once, in the concurrent map's iteration order, which is not
     * sorted.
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

    public Observable createObserver(final String symbol, final String currency, final String pair, final String quantity, final String referralCode, final String divisor, String currentTradingMode) {
        return Observable.create(new MarginModeFetch(this, symbol, currency, currentTradingMode));
    }

    public Observable createHistoryObservable(final String symbol, final String currency, final boolean withRemarks, final String marketPrice){
        return Observable.create(new LedgerFetch(this, marketPrice, symbol, currency, withRemarks));
    }

    public ArrayList<String> getLeverageOptions(String baseAsset, String quoteAsset, String market){
        ArrayList<String> leverages = new ArrayList<>();
        // A null or empty market falls back to the stored trading mode.
        if(market == null || market.isEmpty()){
            market = ApiKeyProvider.from(appContext).getTradingMode();
        }

        // Only futures markets offer leverage choices, and any other market returns an empty list.
        if(market.equalsIgnoreCase("FUTURES")){
            ExchangeInfoItem item = findExchangeInfo(buildSymbol(baseAsset, quoteAsset, market), "FUTURES");
            double _maxLeverage;
            if(item != null){
                _maxLeverage = Double.valueOf(item.getMaxLeverage());
            }else{
                _maxLeverage = 0.0;
            }

            // The maximum must equal 100, 50, 33.33 or 20 exactly. Any other value, including a
            // missing item (treated as 0), gives an empty list.
            if(_maxLeverage == 100.0){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("25x");
                leverages.add("50x");
                leverages.add("100x");
            }else if(_maxLeverage == 50.0){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("25x");
                leverages.add("35x");
                leverages.add("50x");
            }else if(_maxLeverage == 33.33){
                leverages.add("1x");
                leverages.add("2x");
                leverages.add("3x");
                leverages.add("5x");
                leverages.add("10x");
                leverages.add("25x");
                leverages.add("33.3x");
            }else if(_maxLeverage == 20.0){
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
     * Returns an empty string, never null, when no exchange item matches.
     */
    public String getExchangeSymbol(String baseAsset, String quoteAsset, String market){
        ExchangeInfoItem item = resolveExchangeItem(baseAsset, quoteAsset, market, false, false);
        return item != null ? item.getExchangeSymbol() : "";
    }

    public Observable loadAccountBalances(int page, boolean refreshList, boolean emmitEmptyList, String currency){
        return getAccountBalances(page, refreshList, emmitEmptyList, currency, null);
    }

    /**
     * Moves funds between wallets and emits null on success. A FUTURES source always uses the
     * transfer-out endpoint and ignores target. Other sources use an inner transfer, with both
     * wallet names mapped to the server's account names.
     */
    public Observable transferFunds(final double amount, final String currency, String source, String target) {

        return Observable.create(new Observable.OnSubscribe<GenericError>() {
                @Override
                public void call(final Subscriber wsubscriber) {

                    String _xApiKey = ApiKeyProvider.from(appContext).getApiKey();
                    String _xSecret = ApiKeyProvider.from(appContext).getSecretKey();
                    String _xPassphrase = ApiKeyProvider.from(appContext).getPassphrase();
                    String _xSignature = "";
                    String _timestamp = "";
                    Observable apiCall = null;

                    if(source.equalsIgnoreCase("FUTURES")) {
                        //TRANSFER FROM FUTURES WALLET
                        String _DATA_UID = LongFormat.randomString(16);
                        String _bizNo = _DATA_UID;
                        String _currency = currency;
                        // The sign is dropped, so direction comes only from source and target. new
                        // BigDecimal(double) takes the exact binary value, which setScale trims to
                        // 10 places, so 0.1 gives 0.1000000000. The text then follows
                        // decimalFormat, whose locale was read when this object was created, so
                        // its separators and any fraction-digit limit set on it apply.
                        String _amount = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));

                        JSONObject _orderJSON = new JSONObject();
                        try {
                            _orderJSON.put("bizNo", _bizNo);
                            _orderJSON.put("currency", _currency);
                            _orderJSON.put("amount", _amount);
                        } catch (Exception e) {
                        }

                        String _alteredPayload = _orderJSON.toString().replace("\n", "");
                        _timestamp = getAdjustedTimestamp();
                        String _strToSign = _timestamp + "POST/api/v2/transfer-out" + _alteredPayload;
                        _xSignature = hmacSha256Base64(_strToSign, _xSecret);
                        RequestBody _body = RequestBody.create(MediaType.parse("application/json"), _alteredPayload);

                        final String _url = "https://api-futures.kucoin.com/api/v2/transfer-out" + "";

                        apiCall = selectApi(true)
                                        .postSignedRequest(_xApiKey, _xSignature, _timestamp, _xPassphrase, _url, _body );
                    }else{

                        String _DATA_UID = LongFormat.randomString(16);

                        String _bizNo = _DATA_UID;

                        String _currency = currency;

                        String _amount = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));

                        String _sourceAttr = source;
                        // Maps app wallet names to the server's account types, and an unknown name
                        // becomes an empty string that is still sent. Source FUTURES never reaches
                        // here, but target FUTURES can.
                        if(_sourceAttr.equalsIgnoreCase("FUNDING")){
                            _sourceAttr = "main";
                        }else if(_sourceAttr.equalsIgnoreCase("EXCHANGE")){
                            _sourceAttr = "trade";
                        }else if(_sourceAttr.equalsIgnoreCase("MARGIN")){
                            _sourceAttr = "margin";
                        }else if(_sourceAttr.equalsIgnoreCase("FUTURES")){
                            _sourceAttr = "contract";
                        }else{
                            _sourceAttr = "";
                        }

                        // Same mapping for the target wallet.
                        String _targetAttr = target;
                        if(_targetAttr.equalsIgnoreCase("FUNDING")){
                            _targetAttr = "main";
                        }else if(_targetAttr.equalsIgnoreCase("EXCHANGE")){
                            _targetAttr = "trade";
                        }else if(_targetAttr.equalsIgnoreCase("MARGIN")){
                            _targetAttr = "margin";
                        }else if(_targetAttr.equalsIgnoreCase("FUTURES")){
                            _targetAttr = "contract";
                        }else{
                            _targetAttr = "";
                        }

                        JSONObject _orderJSON = new JSONObject();
                        try {
                            _orderJSON.put("clientOid", _bizNo);
                            _orderJSON.put("currency", _currency);
                            _orderJSON.put("from", _sourceAttr);
                            _orderJSON.put("to", _targetAttr);
                            _orderJSON.put("amount", _amount);
                        } catch (Exception e) {
                        }

                        String _alteredPayload = _orderJSON.toString().replace("\n", "");
                        _timestamp = getAdjustedTimestamp();
                        // The path in the signed string must match the inner-transfer URL below.
                        String _strToSign = _timestamp + "POST/api/v2/accounts/inner-transfer" + _alteredPayload;
                        _xSignature = hmacSha256Base64(_strToSign, _xSecret);
                        RequestBody _body = RequestBody.create(MediaType.parse("application/json"), _alteredPayload);

                        final String _url = "https://api.kucoin.com/api/v2/accounts/inner-transfer" + "";

                        apiCall = selectApi(true)
                                        .postSignedRequest(_xApiKey, _xSignature, _timestamp, _xPassphrase, _url, _body );
                    }

                    if(apiCall != null){
                        apiCall.subscribe(new Subscriber() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onNext(Object resultObj) {

                                KUCAPIResponseBaseObject _resultObj = (KUCAPIResponseBaseObject) resultObj;

                                GenericError _response = null;
                                // Unlike the auto-deposit call, a response that arrives but does
                                // not report success is also treated as failure.
                                if(_resultObj == null || !_resultObj.isSuccess()){
                                    _response = new GenericError();
                                }

                                wsubscriber.onNext(_response);
                                wsubscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures map the same way as in setAutoDepositStatus: connection
                                // error text offline, the translated (or, with no translation,
                                // the raw) server message for HTTP errors, otherwise an error
                                // without a message.
                                GenericError _response = new GenericError();
                                NetworkMonitor networkMonitor = NetworkMonitor.getInstance(appContext);
                                if(networkMonitor.isConnected()) {
                                    if (e instanceof HttpException) {
                                        try {
                                            HttpException _ex = (HttpException) e;
                                            String _rawMessage = new JSONObject(_ex.response().errorBody().string()).getString("msg");
                                            String _lang = UserSession.getInstance(appContext).getLanguage();
                                            Observable obs = TranslationService.getInstance(appContext).translate(_rawMessage, "en", _lang);
                                            if(obs != null) {
                                                obs.subscribe(new Subscriber<String>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        GenericError _response = new GenericError();
                                                        _response.setMessage(_rawMessage);
                                                        wsubscriber.onNext(_response);
                                                        wsubscriber.onCompleted();
                                                    }

                                                    @Override
                                                    public void onNext(String translatedMessage) {
                                                        String _translatedMessage = _rawMessage;
                                                        if (translatedMessage != null && !translatedMessage.isEmpty()) {
                                                            _translatedMessage = translatedMessage;
                                                        }
                                                        GenericError _response = new GenericError();
                                                        _response.setMessage(_translatedMessage);
                                                        wsubscriber.onNext(_response);
                                                        wsubscriber.onCompleted();
                                                    }
                                                });
                                            } else {
                                                _response.setMessage(_rawMessage);
                                                wsubscriber.onNext(_response);
                                                wsubscriber.onCompleted();
                                            }
                                        }catch (Exception ex){
                                            wsubscriber.onNext(_response);
                                            wsubscriber.onCompleted();
                                        }
                                    } else {
                                        wsubscriber.onNext(_response);
                                        wsubscriber.onCompleted();
                                    }
                                }else{
                                    _response.setMessage(appContext.getString(R.string.connection_error));
                                    wsubscriber.onNext(_response);
                                    wsubscriber.onCompleted();
                                }
                            }
                        });

                    }else{

                        GenericError _result = new GenericError();
                        wsubscriber.onNext(_result);
                        wsubscriber.onCompleted();

                    }

                }});

    }
}
