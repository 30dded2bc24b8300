/*
 * Places a sell order for the current account type, as an RxJava OnSubscribe whose call hands each
 * subscriber to placeOrder. EXCHANGE and MARGIN accounts share one path and FUTURES accounts have
 * another; each path checks the captured API credentials, builds a JSON body from the fields and
 * the options map, and signs that exact body. It then posts the body through the repository and
 * forwards the reply to a response subscriber. Failures before the post are reported by emitting a
 * Pair of null and a GenericError, followed by onCompleted.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import app.cache.ApiKeyProvider;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds one sell order request and builds and sends it only when subscribed, so nothing reaches
 * the network until some caller subscribes to the wrapping Observable.
 */
class PlaceOrderOnSubscribe implements Observable.OnSubscribe {

    /**
     * Supplies the decimal formatter, the symbol lookup, client order ids, the timestamp, signing
     * and the post call that placeOrder uses.
     */
    final OrdersRepository repository;
    final String apiKey;
    final String apiSecret;
    final String passphrase;
    final String baseCurrency;
    final String quoteCurrency;
    /**
     * Fed to repository.buildClientOrderId together with the API key and account type to make the
     * clientOid.
     */
    final int sequence;
    final double price;
    final double size;
    final String orderType;
    /**
     * Raw map whose keys ORDER_EXECUTION, STOP_PRICE, TRIGGER_TYPE, REDUCE_ONLY and CLOSE are read
     * as Strings; it may be null, in which case every option keeps its default.
     */
    final HashMap options;
    /**
     * Copied into the futures body as given; the spot and margin path never reads it.
     */
    final String leverage;

    /**
     * Only stores the arguments; the request is built later, on each subscription, from these
     * values.
     */
    PlaceOrderOnSubscribe(OrdersRepository repository, double size, double price, String apiKey, String apiSecret, String passphrase, String baseCurrency, String quoteCurrency, HashMap options, int sequence, String orderType, String leverage) {
        this.repository = repository;
        this.size = size;
        this.price = price;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.options = options;
        this.sequence = sequence;
        this.orderType = orderType;
        this.leverage = leverage;
    }

    @Override
    public void call(Object o) {
        // The raw OnSubscribe hands over an Object, so it is cast to the Subscriber that receives
        // the result Pair.
        placeOrder((Subscriber) o);
    }

    /**
     * Only EXCHANGE, MARGIN and FUTURES are handled. Any other account type gets a GenericError
     * with no message.
     */
    public void placeOrder(Subscriber subscriber) {
        //Primero revisamos que tipo de cuenta tiene registrado el usuario para realizar operaciones de trading.
        String accountType = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getAccountType();
        //Realizamos las conversiones de decimales y demás antes de incluirlos en la peticion
        String cleanSize = repository.decimalFormat.format(new BigDecimal(size).setScale(10, RoundingMode.HALF_DOWN));
        // The doubles are rounded to 10 places with HALF_DOWN before formatting. new
        // BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511… and rounds to 0.1000000000 before repository.decimalFormat
        // turns it into text.
        String cleanPrice = repository.decimalFormat.format(new BigDecimal(price).setScale(10, RoundingMode.HALF_DOWN));
        // The account type is compared ignoring case; EXCHANGE and MARGIN share this branch and
        // differ only in the endpoint chosen for limit and market orders.
        if (accountType.equalsIgnoreCase("EXCHANGE") || accountType.equalsIgnoreCase("MARGIN")) {
            //Si por algun medio las API keys se encuentran vacías
            //Notificamos a la UI y no completamos la operación
            if (apiKey == null || apiKey.isEmpty() ||
                    apiSecret == null || apiSecret.isEmpty() ||
                    passphrase == null || passphrase.isEmpty()) {
                // Missing credentials end the call here with a message-bearing error and
                // onCompleted, so no request is signed or sent.
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
                return;
            }
            // The symbol is resolved from the base and quote currencies; it goes into the body and
            // is also passed on to the response subscriber.
            String symbol = repository.getOrderDetailWithStoredKeys(baseCurrency, quoteCurrency);
            String timeInForce = "";
            boolean postOnly = false;
            String stopPrice = "";
            if (options != null) {
                // Normalises the execution option: GTC, FOK and IOC pass through in upper case.
                // POST sets postOnly and leaves timeInForce empty, and any other value leaves it
                // empty.
                if (options.containsKey("ORDER_EXECUTION")) {
                    timeInForce = (String) options.get("ORDER_EXECUTION");
                    if (timeInForce.equalsIgnoreCase("GTC")) {
                        timeInForce = "GTC";
                    } else if (timeInForce.equalsIgnoreCase("POST")) {
                        timeInForce = "";
                        postOnly = true;
                    } else if (timeInForce.equalsIgnoreCase("FOK")) {
                        timeInForce = "FOK";
                    } else if (timeInForce.equalsIgnoreCase("IOC")) {
                        timeInForce = "IOC";
                    } else {
                        timeInForce = "";
                    }
                }
                // The stop price text is parsed with BigDecimal(String) and rounded like size and
                // price; an empty or null value leaves stopPrice empty.
                if (options.containsKey("STOP_PRICE")) {
                    String sPrice = (String) options.get("STOP_PRICE");
                    if (sPrice != null && !sPrice.isEmpty()) {
                        stopPrice = repository.decimalFormat.format(new BigDecimal(sPrice).setScale(10, RoundingMode.HALF_DOWN));
                    }
                }
            }
            // The same id is sent as clientOid and handed to the response subscriber.
            String cleanId = repository.buildClientOrderId(apiKey, accountType, sequence);
            JSONObject productData = new JSONObject();
            //Construimos el RequestBody de la operación, deben cambiar con respecto al tipo de orden
            String url = "";
            // endpoint is the path that gets signed, and url is where the request is sent. Both
            // must name the same path.
            String endpoint = "/api/v1/orders";
            //Marca de orden stop; queda vacía para órdenes limit, market o fallidas
            String stopName = "STOP";
            // Any exception while filling the body clears url, endpoint and stopName in the catch
            // below, and the empty body is still signed and posted.
            try {
                //Sin importar el tipo de operación, estos datos son perennes
                productData.put("clientOid", cleanId);
                // This class only ever sends the sell side.
                productData.put("side", "sell");
                productData.put("symbol", symbol);
                productData.put("size", cleanSize);
                // timeInForce is sent only when set, and postOnly is sent unless the mode is IOC
                // or FOK. For example, GTC gives timeInForce GTC with postOnly false, and POST
                // gives only postOnly true.
                if (!timeInForce.isEmpty()) {
                    productData.put("timeInForce", timeInForce);
                }
                if (timeInForce.equalsIgnoreCase("IOC") == false) {
                    if (timeInForce.equalsIgnoreCase("FOK") == false) productData.put("postOnly", postOnly);
                }
                // Limit and market orders choose their path by account: EXCHANGE keeps the default
                // orders path and MARGIN switches both endpoint and url to the margin order path.
                if (orderType.equalsIgnoreCase("LIMIT")) {
                    if (accountType.equalsIgnoreCase("EXCHANGE")) url = "https://api.kucoin.com/api/v1/orders";
                    else {
                        endpoint = "/api/v1/margin/order";
                        url = "https://api.kucoin.com/api/v1/margin/order";
                    }
                    // Limit and market orders carry no stop marker, so stopName is cleared.
                    stopName = "";
                    try {
                        productData.put("type", "limit");
                        productData.put("price", cleanPrice);
                    } catch (Exception e) {

                    }
                } else {
                    if (orderType.equalsIgnoreCase("MARKET")) {
                        if (accountType.equalsIgnoreCase("EXCHANGE")) url = "https://api.kucoin.com/api/v1/orders";
                        else {
                            endpoint = "/api/v1/margin/order";
                            url = "https://api.kucoin.com/api/v1/margin/order";
                        }
                        stopName = "";
                        try {
                            productData.put("type", "market");
                        } catch (Exception e) {

                        }
                    } else if (orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                        // Conditional orders use the stop-order path for both EXCHANGE and MARGIN
                        // accounts, and keep stopName as STOP unless filling the body fails.
                        endpoint = "/api/v1/stop-order";
                        url = "https://api.kucoin.com/api/v1/stop-order";
                        try {
                            productData.put("type", "limit");
                            productData.put("price", cleanPrice);
                            productData.put("stopPrice", stopPrice);
                            // Take-profit orders are sent with stop set to entry; the stop-loss
                            // branches below use loss instead.
                            productData.put("stop", "entry");
                        } catch (Exception e) {
                            stopName = "";
                        }
                    } else if (orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                        endpoint = "/api/v1/stop-order";
                        url = "https://api.kucoin.com/api/v1/stop-order";
                        try {
                            productData.put("type", "market");
                            // stopPrice is sent even when empty, if STOP_PRICE was absent or
                            // blank.
                            productData.put("stopPrice", stopPrice);
                            productData.put("stop", "entry");
                        } catch (Exception e) {
                            stopName = "";
                        }
                    } else if (orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                        endpoint = "/api/v1/stop-order";
                        url = "https://api.kucoin.com/api/v1/stop-order";
                        try {
                            productData.put("type", "limit");
                            productData.put("price", cleanPrice);
                            productData.put("stopPrice", stopPrice);
                            productData.put("stop", "loss");
                        } catch (Exception e) {
                            stopName = "";
                        }
                    } else if (orderType.equalsIgnoreCase("STOP_LOSS")) {
                        endpoint = "/api/v1/stop-order";
                        url = "https://api.kucoin.com/api/v1/stop-order";
                        try {
                            productData.put("type", "market");
                            productData.put("stopPrice", stopPrice);
                            productData.put("stop", "loss");
                        } catch (Exception e) {
                            stopName = "";
                        }
                    } else {
                        // An unrecognised order type leaves url, endpoint and stopName empty, yet
                        // the request is still built, signed and posted with the base fields.
                        url = "";
                        stopName = "";
                        endpoint = "";
                    }
                }
            } catch (Exception e) {
                url = "";
                stopName = "";
                endpoint = "";
            }

            // Newlines are removed, and this one string is both signed and sent, so the signature
            // covers exactly the bytes in the request.
            String body = (productData.toString().replace("\n","")); //Cabecera de los datos
            String timestamp = repository.getAdjustedTimestamp(); //Cabecera del timestamp
            // The signature is HMAC-SHA256 in Base64 over timestamp, POST, the endpoint path and
            // the body joined with nothing between them. If endpoint and url named different
            // paths, the signed path would not match the request.
            String sign = OrdersRepository.hmacSha256Base64((timestamp+"POST"+endpoint+body), apiSecret); //Cabecera de la firma
            String partnerKey = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getPartnerKey();
            RequestBody readyBody = RequestBody.create(MediaType.parse("application/json"), body); //RequestBody para la operación
            // A second signature covers timestamp, partner key and API key, and is made with the
            // partner secret for spot and margin.
            String partnerSign = OrdersRepository.hmacSha256Base64((timestamp+partnerKey+apiKey), ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getPartnerSecret());

            // The request goes out through the object returned by
            // repository.getFuturesBalance(true), with the prepared url and body.
            Observable call = repository.getFuturesBalance(true).postOrder(apiKey, sign, timestamp, passphrase, partnerKey, partnerSign, url, readyBody);
            // When postOrder returns an Observable, the response subscriber takes over emitting to
            // the caller and this method returns at once.
            if(call != null) {
                // The response subscriber receives stopName, symbol, the cleaned price and size,
                // the account type, the client id, the side and the stop price.
                call.subscribe(new ExchangeOrderResponseSubscriber(this,subscriber,stopName,symbol,cleanPrice,cleanSize,accountType,cleanId,"sell",stopPrice));
                return;
            }
            // Without an Observable to subscribe to, the caller gets a GenericError with no
            // message and the stream completes.
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        } else if(accountType.equalsIgnoreCase("FUTURES")) {
            //Si por algun medio las API keys se encuentran vacías
            //Notificamos a la UI y no completamos la operación
            if (apiKey == null || apiKey.isEmpty() ||
                    apiSecret == null || apiSecret.isEmpty() ||
                    passphrase == null || passphrase.isEmpty()) {
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
                return;
            }
            // The futures path repeats the credential check, symbol lookup and option parsing, and
            // adds a trigger type plus reduce-only and close flags.
            String symbol = repository.getOrderDetailWithStoredKeys(baseCurrency, quoteCurrency);
            String timeInForce = "";
            // The trigger defaults to TP; LAST_PRICE maps to TP, MARK_PRICE to MP and INDEX_PRICE
            // to IP, and any other value keeps TP.
            String triggerType = "TP";
            boolean reduceOnly = false;
            boolean closeOrder = false;
            boolean postOnly = false;
            String stopPrice = "";
            if (options != null) {
                if (options.containsKey("ORDER_EXECUTION")) {
                    timeInForce = (String) options.get("ORDER_EXECUTION");
                    if (timeInForce.equalsIgnoreCase("GTC")) {
                        timeInForce = "GTC";
                    } else if (timeInForce.equalsIgnoreCase("POST")) {
                        timeInForce = "";
                        postOnly = true;
                    } else if (timeInForce.equalsIgnoreCase("FOK")) {
                        timeInForce = "FOK";
                    } else if (timeInForce.equalsIgnoreCase("IOC")) {
                        timeInForce = "IOC";
                    } else {
                        timeInForce = "";
                    }
                }
                if (options.containsKey("STOP_PRICE")) {
                    String sPrice = (String) options.get("STOP_PRICE");
                    if (sPrice != null && !sPrice.isEmpty()) {
                        stopPrice = repository.decimalFormat.format(new BigDecimal(sPrice).setScale(10, RoundingMode.HALF_DOWN));
                    }
                }
                if (options.containsKey("TRIGGER_TYPE")) {
                    String trigger = (String) options.get("TRIGGER_TYPE");
                    if(trigger != null) {
                        if(trigger.equalsIgnoreCase("LAST_PRICE")) triggerType = "TP";
                        else if(trigger.equalsIgnoreCase("MARK_PRICE")) triggerType = "MP";
                        else if(trigger.equalsIgnoreCase("INDEX_PRICE")) triggerType = "IP";
                    }
                }
                // reduceOnly and closeOrder turn on only for the text true, ignoring case, and are
                // added to the body only when on.
                if (options.containsKey("REDUCE_ONLY")) {
                    String reduce = (String) options.get("REDUCE_ONLY");
                    if(reduce.equalsIgnoreCase("true")) reduceOnly = true;
                }
                if (options.containsKey("CLOSE")) {
                    String close = (String) options.get("CLOSE");
                    if(close.equalsIgnoreCase("true")) closeOrder = true;
                }
            }
            String cleanId = repository.buildClientOrderId(apiKey, accountType, sequence);
            JSONObject productData = new JSONObject();
            //Construimos el RequestBody de la operación, deben cambiar con respecto al tipo de orden
            String url = "https://api-futures.kucoin.com/api/v1/orders";
            String endpoint = "/api/v1/orders";
            //Marca de orden stop; queda vacía para órdenes limit, market o fallidas
            String stopName = "STOP";
            try {
                //Sin importar el tipo de operación, estos datos son perennes
                productData.put("clientOid", cleanId);
                productData.put("side", "sell");
                productData.put("symbol", symbol);
                productData.put("size", cleanSize);
                // Leverage and the optional flags are set before the type-specific fields, for
                // every futures order type.
                productData.put("leverage", leverage);
                if(reduceOnly) productData.put("reduceOnly", true);
                if(closeOrder) productData.put("closeOrder", true);
                //El margin mode solo se agrega si los datos del tipo de orden se completaron
                boolean addMarginMode = true;
                // When a type branch fails, addMarginMode is set to false so marginMode is not
                // added; an unknown type leaves it true.
                if(orderType.equalsIgnoreCase("LIMIT")) {
                    stopName = "";
                    try {
                        // Only limit-priced futures orders carry timeInForce and postOnly, under
                        // the same IOC and FOK rule as the spot path; market-priced ones omit
                        // both.
                        if(timeInForce.isEmpty() == false) {
                            productData.put("timeInForce", timeInForce);
                        }
                        if(timeInForce.equalsIgnoreCase("IOC") == false) {
                            if(timeInForce.equalsIgnoreCase("FOK") == false) productData.put("postOnly", postOnly);
                        }
                        productData.put("type", "limit");
                        productData.put("price", cleanPrice);
                    } catch (Exception e) {
                        addMarginMode = false;
                    }
                } else {
                    if(orderType.equalsIgnoreCase("MARKET")) {
                        stopName = "";
                        try {
                            productData.put("type", "market");
                        } catch (Exception e) {
                            addMarginMode = false;
                        }
                    } else if(orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                        try {
                            if(timeInForce.isEmpty() == false) {
                                productData.put("timeInForce", timeInForce);
                            }
                            if(timeInForce.equalsIgnoreCase("IOC") == false) {
                                if(timeInForce.equalsIgnoreCase("FOK") == false) productData.put("postOnly", postOnly);
                            }
                            productData.put("type", "limit");
                            productData.put("price", cleanPrice);
                            productData.put("stopPrice", stopPrice);
                            // Futures take-profit orders use stop up and stop-loss orders use stop
                            // down, each with stopPriceType set from the trigger option.
                            productData.put("stop", "up");
                            productData.put("stopPriceType", triggerType);
                        } catch (Exception e) {
                            stopName = "";
                            addMarginMode = false;
                        }
                    } else if(orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                        try {
                            productData.put("type", "market");
                            productData.put("stopPrice", stopPrice);
                            productData.put("stop", "up");
                            productData.put("stopPriceType", triggerType);
                        } catch (Exception e) {
                            stopName = "";
                            addMarginMode = false;
                        }
                    } else if(orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                        try {
                            if(timeInForce.isEmpty() == false) {
                                productData.put("timeInForce", timeInForce);
                            }
                            if(timeInForce.equalsIgnoreCase("IOC") == false) {
                                if(timeInForce.equalsIgnoreCase("FOK") == false) productData.put("postOnly", postOnly);
                            }
                            productData.put("type", "limit");
                            productData.put("price", cleanPrice);
                            productData.put("stopPrice", stopPrice);
                            productData.put("stop", "down");
                            productData.put("stopPriceType", triggerType);
                        } catch (Exception e) {
                            stopName = "";
                            addMarginMode = false;
                        }
                    } else if(orderType.equalsIgnoreCase("STOP_LOSS")) {
                        try {
                            productData.put("type", "market");
                            productData.put("stopPrice", stopPrice);
                            productData.put("stop", "down");
                            productData.put("stopPriceType", triggerType);
                        } catch (Exception e) {
                            stopName = "";
                            addMarginMode = false;
                        }
                    } else {
                        // An unknown futures type clears url, endpoint and stopName, and the body
                        // keeps only the common fields.
                        url = "";
                        stopName = "";
                        endpoint = "";
                    }
                }
                // marginMode CROSS is added only when repository.lastMessage equals CROSS,
                // ignoring case. Any exception here, including a null lastMessage, is caught and
                // leaves marginMode out.
                if(addMarginMode) {
                    //Revisamos el margin mode del usuario seleccionado, pues si es Cross Margin, debemos solicitarlo en la operación.
                    try {
                        if(repository.lastMessage.equalsIgnoreCase("CROSS")) productData.put("marginMode", "CROSS");
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {
                // A failure while building the common fields clears url, endpoint and stopName, as
                // on the spot path.
                url = "";
                stopName = "";
                endpoint = "";
            }

            String body = (productData.toString().replace("\n","")); //Cabecera de los datos
            String timestamp = repository.getAdjustedTimestamp(); //Cabecera del timestamp
            String sign = OrdersRepository.hmacSha256Base64((timestamp+"POST"+endpoint+body), apiSecret); //Cabecera de la firma
            // Futures requests use the futures partner key and secret instead of the spot ones,
            // with the same signing scheme.
            String partnerKey = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getFuturesPartnerKey();
            RequestBody readyBody = RequestBody.create(MediaType.parse("application/json"), body); //RequestBody para la operación
            String partnerSign = OrdersRepository.hmacSha256Base64((timestamp+partnerKey+apiKey), ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getFuturesPartnerSecret());

            Observable call = repository.getFuturesBalance(true).postOrder(apiKey, sign, timestamp, passphrase, partnerKey, partnerSign, url, readyBody);
            if(call != null) {
                // Futures replies go to FuturesOrderResponseSubscriber, which receives the same
                // arguments as the spot response subscriber.
                call.subscribe(new FuturesOrderResponseSubscriber(this,subscriber,stopName,symbol,cleanPrice,cleanSize,accountType,cleanId,"sell",stopPrice));
                return;
            }
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        } else {
            // Any account type other than EXCHANGE, MARGIN or FUTURES ends with a messageless
            // GenericError and onCompleted.
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }

}
