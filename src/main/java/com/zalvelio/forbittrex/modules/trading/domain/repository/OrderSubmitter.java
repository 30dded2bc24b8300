/*
 * Builds, signs and sends one buy order request for the account type that ApiKeyProvider reports,
 * and reports the outcome to a subscriber. EXCHANGE and MARGIN accounts take one path and FUTURES
 * accounts another, and each turns the options map into order flags and a JSON payload. The
 * payload is signed twice with HMAC-SHA256 (once with the user's secret, once with a signing key
 * from ApiKeyProvider) and posted through the repository's API service. The response goes to
 * SellOrderPlacement or BuyOrderSubscriber. Missing credentials, an unknown account type or a null
 * service observable are reported directly as a Pair of null and a GenericError, followed by
 * onCompleted.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

import app.cache.ApiKeyProvider;

class OrderSubmitter implements Observable.OnSubscribe {
   /**
    * Amount and limit price as doubles. They are only sent after BigDecimal rounding and the
    * repository's decimal formatting.
    */
   final double size;
   final double price;
   /**
    * Optional settings keyed by ORDER_EXECUTION, STOP_PRICE, TRIGGER_TYPE, REDUCE_ONLY and CLOSE,
    * each read as a String. A null map leaves every flag at its default.
    */
   final HashMap options;
   final OrdersRepository repository;
   /**
    * Passed to buildClientOrderId together with the API key and account type.
    */
   final int sequence;
   final String apiKey;
   final String orderType;
   /**
    * Only the futures payload carries this value; the spot and margin path ignores it.
    */
   final String leverage;
   final String quoteAsset;
   final String baseAsset;
   final String apiSecret;
   final String passphrase;

   /**
    * Stores the arguments only; no request is built or sent until submitOrder runs on
    * subscription.
    */
   OrderSubmitter(OrdersRepository ordersRepository, double size, double price, String apiKey, String apiSecret, String passphrase, String baseAsset, String quoteAsset, HashMap options, int sequence, String orderType, String leverage) {
      repository = ordersRepository;
      this.size = size;
      this.price = price;
      this.apiKey = apiKey;
      this.apiSecret = apiSecret;
      this.passphrase = passphrase;
      this.baseAsset = baseAsset;
      this.quoteAsset = quoteAsset;
      this.options = options;
      this.sequence = sequence;
      this.orderType = orderType;
      this.leverage = leverage;
   }

   /**
    * On every local failure it emits exactly one Pair(null, error) and then onCompleted. Otherwise
    * the response handler it subscribes takes over reporting.
    */
   public void submitOrder(Subscriber orderSubscriber) {
      // The account type picks the branch below and also feeds the client order id and the
      // response handler.
      String accountType = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getKucoinAccountType();
      // new BigDecimal(double) keeps the binary expansion, so 0.1 becomes 0.1000000000000000055…,
      // and setScale(10, HALF_DOWN) trims it to 0.1000000000 before the repository formats it.
      String formattedSize = repository.decimalFormat.format((new BigDecimal(size)).setScale(10, RoundingMode.HALF_DOWN));
      String formattedPrice = repository.decimalFormat.format((new BigDecimal(price)).setScale(10, RoundingMode.HALF_DOWN));
      if(!accountType.equalsIgnoreCase("EXCHANGE") && !accountType.equalsIgnoreCase("MARGIN")) {
         // Any account type other than EXCHANGE, MARGIN or FUTURES falls through to the bare
         // GenericError in the else below.
         if(accountType.equalsIgnoreCase("FUTURES")) {
            String timeInForce = "";
            boolean postOnly = false;
            String stopPrice = "";
            String triggerType = "TP";
            boolean reduceOnly = false;
            boolean close = false;
            // Credentials are checked only inside the futures branch; the EXCHANGE/MARGIN branch
            // does its own identical check.
            if(this.apiKey != null && !this.apiKey.isEmpty() && this.apiSecret != null && !this.apiSecret.isEmpty() && this.passphrase != null && !this.passphrase.isEmpty()) {
               String symbol = repository.buildSymbol(this.baseAsset, this.quoteAsset);
               if(this.options != null) {
                  String optionValue;
                  if(this.options.containsKey("ORDER_EXECUTION")) {
                     optionValue = (String)this.options.get("ORDER_EXECUTION");
                     // POST means post-only with no time in force. GTC, FOK and IOC set the time
                     // in force. Any other value leaves both at their defaults: empty and false.
                     if(optionValue.equalsIgnoreCase("GTC")) {
                        timeInForce = "GTC";
                     } else if(optionValue.equalsIgnoreCase("POST")) {
                        timeInForce = "";
                        postOnly = true;
                     } else if(optionValue.equalsIgnoreCase("FOK")) {
                        timeInForce = "FOK";
                     } else if(optionValue.equalsIgnoreCase("IOC")) {
                        timeInForce = "IOC";
                     }
                  }

                  if(this.options.containsKey("STOP_PRICE")) {
                     optionValue = (String)this.options.get("STOP_PRICE");
                     if(optionValue != null && !optionValue.isEmpty()) {
                        // The option string is parsed by BigDecimal, so "12.5" becomes
                        // 12.5000000000 before formatting. An absent or empty option leaves the
                        // stop price empty.
                        stopPrice = repository.decimalFormat.format((new BigDecimal(optionValue)).setScale(10, RoundingMode.HALF_DOWN));
                     }
                  }

                  if(this.options.containsKey("TRIGGER_TYPE")) {
                     optionValue = (String)this.options.get("TRIGGER_TYPE");
                     if(optionValue != null) {
                        // Unmatched or missing trigger types keep the default TP, the same code as
                        // LAST_PRICE.
                        if(optionValue.equalsIgnoreCase("LAST_PRICE")) {
                           triggerType = "TP";
                        } else if(optionValue.equalsIgnoreCase("MARK_PRICE")) {
                           triggerType = "MP";
                        } else if(optionValue.equalsIgnoreCase("INDEX_PRICE")) {
                           triggerType = "IP";
                        }
                     }
                  }

                  if(this.options.containsKey("REDUCE_ONLY")) {
                     optionValue = (String)this.options.get("REDUCE_ONLY");
                     // Only the string "true" (any case) turns the flag on; every other value
                     // leaves it false.
                     if(optionValue.equalsIgnoreCase("true")) {
                        reduceOnly = true;
                     }
                  }

                  if(this.options.containsKey("CLOSE")) {
                     optionValue = (String)this.options.get("CLOSE");
                     if(optionValue.equalsIgnoreCase("true")) {
                        close = true;
                     }
                  }
               }

               // The sequence keeps client ids distinct between orders with the same API key and
               // account type.
               String clientOrderId = repository.buildClientOrderId(this.apiKey, accountType, this.sequence);
               JSONObject payload = new JSONObject();
               String orderEndpoint = null;
               String signPath = "/api/v1/orders";
               String stopFlag = "STOP";

               try {
                  payload.put("clientOid", clientOrderId);
                  payload.put("side", "buy");
                  payload.put("symbol", symbol);
                  payload.put("size", formattedSize);
                  payload.put("leverage", leverage);
                  // Both reduceOnly and closeOrder are added only when set, so false values never
                  // appear in the body.
                  if(reduceOnly) {
                     payload.put("reduceOnly", true);
                  }

                  if(close) {
                     payload.put("closeOrder", true);
                  }

                  // On futures, every order type posts to the same endpoint and signs the same
                  // path. The types differ only in the type field, the price, and the stop fields.
                  if(this.orderType.equalsIgnoreCase("LIMIT")) {
                     orderEndpoint = "https://api-futures.kucoin.com/api/v1/orders";
                     if(!timeInForce.isEmpty()) {
                        payload.put("timeInForce", timeInForce);
                     }

                     // postOnly is sent for limit-type futures orders unless the time in force is
                     // IOC or FOK. With POST selected the body has postOnly true and no
                     // timeInForce key.
                     if(!timeInForce.equalsIgnoreCase("IOC") && !timeInForce.equalsIgnoreCase("FOK")) {
                        payload.put("postOnly", postOnly);
                     }

                     payload.put("type", "limit");
                     payload.put("price", formattedPrice);
                     // Plain orders clear the stop price and the STOP flag, so the response
                     // handler gets empty values for them.
                     stopPrice = "";
                     stopFlag = "";
                  } else if(this.orderType.equalsIgnoreCase("MARKET")) {
                     orderEndpoint = "https://api-futures.kucoin.com/api/v1/orders";
                     payload.put("type", "market");
                     stopPrice = "";
                     stopFlag = "";
                  } else if(this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                     orderEndpoint = "https://api-futures.kucoin.com/api/v1/orders";
                     if(!timeInForce.isEmpty()) {
                        payload.put("timeInForce", timeInForce);
                     }

                     if(!timeInForce.equalsIgnoreCase("IOC") && !timeInForce.equalsIgnoreCase("FOK")) {
                        payload.put("postOnly", postOnly);
                     }

                     payload.put("type", "limit");
                     payload.put("price", formattedPrice);
                     // If no STOP_PRICE option was given, the stop price is sent as an empty
                     // string.
                     payload.put("stopPrice", stopPrice);
                     // On futures, take-profit orders use stop direction "down" and stop-loss
                     // orders use "up".
                     payload.put("stop", "down");
                     payload.put("stopPriceType", triggerType);
                  } else if(this.orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                     orderEndpoint = "https://api-futures.kucoin.com/api/v1/orders";
                     payload.put("type", "market");
                     // The trigger is the STOP_PRICE option, as for the limit conditional types.
                     payload.put("stopPrice", stopPrice);
                     payload.put("stop", "down");
                     payload.put("stopPriceType", triggerType);
                  } else if(this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                     orderEndpoint = "https://api-futures.kucoin.com/api/v1/orders";
                     if(!timeInForce.isEmpty()) {
                        payload.put("timeInForce", timeInForce);
                     }

                     if(!timeInForce.equalsIgnoreCase("IOC") && !timeInForce.equalsIgnoreCase("FOK")) {
                        payload.put("postOnly", postOnly);
                     }

                     payload.put("type", "limit");
                     payload.put("price", formattedPrice);
                     payload.put("stopPrice", stopPrice);
                     payload.put("stop", "up");
                     payload.put("stopPriceType", triggerType);
                  } else if(this.orderType.equalsIgnoreCase("STOP_LOSS")) {
                     orderEndpoint = "https://api-futures.kucoin.com/api/v1/orders";
                     payload.put("type", "market");
                     payload.put("stopPrice", stopPrice);
                     payload.put("stop", "up");
                     payload.put("stopPriceType", triggerType);
                  } else {
                     // An unrecognised order type leaves the payload without a type and sends it
                     // with an empty endpoint and an empty signed path.
                     orderEndpoint = "";
                     signPath = "";
                     stopFlag = "";
                  }

                  try {
                     // Cross margin is added only when the repository's lastMessage equals CROSS.
                     // If lastMessage is null, the resulting exception is swallowed and the field
                     // is skipped.
                     if(repository.lastMessage.equalsIgnoreCase("CROSS")) {
                        payload.put("marginMode", "CROSS");
                     }
                  } catch (Exception ignored) {
                  }
               } catch (Exception ex) {
                  // A failure before the endpoint was chosen leaves the request without one
                  if(orderEndpoint == null) {
                     orderEndpoint = "";
                     signPath = "";
                  }
                  // Even when the endpoint survives a failed put, the STOP flag is cleared.
                  stopFlag = "";
               }

               // The same bodyStr is both signed and sent, so the signature covers exactly the
               // bytes in the request.
               String bodyStr = payload.toString().replace("\n", "");
               // This single timestamp goes into both signatures and the request, so all three
               // must agree.
               String timestamp = repository.getAdjustedTimestamp();
               // The signed text is timestamp, then "POST", then the path, then the body, for
               // example timestamp + "POST/api/v1/orders" + "{\"clientOid\":…}".
               String sign = OrdersRepository.hmacSha256Base64(timestamp + "POST" + signPath + bodyStr, this.apiSecret);
               RequestBody orderRequestBody = RequestBody.create(MediaType.parse("application/json"), bodyStr);
               // Futures requests use the futures key version and signing key from ApiKeyProvider;
               // the spot branch reads the non-futures pair.
               String keyVersion = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getKucoinFuturesKeyVersion();
               // The second signature covers only timestamp + key version + API key, not the order
               // body.
               String partnerSign = OrdersRepository.hmacSha256Base64(timestamp + keyVersion + this.apiKey, ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getKucoinFuturesSigningKey());
               Observable orderObservable = repository.getApiService(true).placeOrder(this.apiKey, sign, timestamp, this.passphrase, keyVersion, partnerSign, orderEndpoint, orderRequestBody);
               // A null observable from placeOrder is reported as a plain GenericError without a
               // message.
               if(orderObservable != null) {
                  // The handler receives the side, symbol, formatted amounts, client id, STOP flag
                  // and stop price, so it can report the result without re-reading the payload.
                  orderObservable.subscribe(new SellOrderPlacement(this, orderSubscriber, stopFlag, symbol, formattedPrice, formattedSize, accountType, clientOrderId, "buy", stopPrice));
               } else {
                  orderSubscriber.onNext(new Pair(null, new GenericError()));
                  orderSubscriber.onCompleted();
               }
            } else {
               // A null or empty API key, secret or passphrase is reported as invalid API keys
               // before anything is sent.
               GenericError error = new GenericError();
               // The message comes from the app's string resources via the repository's context.
               error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
               orderSubscriber.onNext(new Pair(null, error));
               orderSubscriber.onCompleted();
            }
         } else {
            // Unrecognised account type: a GenericError with no message, and no request is sent.
            orderSubscriber.onNext(new Pair(null, new GenericError()));
            orderSubscriber.onCompleted();
         }
      } else if(this.apiKey != null && !this.apiKey.isEmpty() && this.apiSecret != null && !this.apiSecret.isEmpty() && this.passphrase != null && !this.passphrase.isEmpty()) {
         boolean postOnly = false;
         String timeInForce = "";
         // Holds the formatted STOP_PRICE option. It is cleared again for plain limit and market
         // orders.
         String triggerPrice = "";
         String symbol = repository.buildSymbol(this.baseAsset, this.quoteAsset);
         if(this.options != null) {
            String optionValue;
            if(this.options.containsKey("ORDER_EXECUTION")) {
               optionValue = (String)this.options.get("ORDER_EXECUTION");
               // Same ORDER_EXECUTION mapping as the futures branch: POST gives post-only with no
               // time in force.
               if(optionValue.equalsIgnoreCase("GTC")) {
                  timeInForce = "GTC";
               } else if(optionValue.equalsIgnoreCase("POST")) {
                  timeInForce = "";
                  postOnly = true;
               } else if(optionValue.equalsIgnoreCase("FOK")) {
                  timeInForce = "FOK";
               } else if(optionValue.equalsIgnoreCase("IOC")) {
                  timeInForce = "IOC";
               }
            }

            if(this.options.containsKey("STOP_PRICE")) {
               optionValue = (String)this.options.get("STOP_PRICE");
               if(optionValue != null && !optionValue.isEmpty()) {
                  triggerPrice = repository.decimalFormat.format((new BigDecimal(optionValue)).setScale(10, RoundingMode.HALF_DOWN));
               }
            }
         }

         // Built after the option parsing and before the payload, because the payload's clientOid
         // needs it.
         String clientOrderId = repository.buildClientOrderId(this.apiKey, accountType, this.sequence);
         JSONObject payload = new JSONObject();
         String orderEndpoint = null;
         String signPath = "/api/v1/orders";
         String stopFlag = "STOP";

         try {
            payload.put("clientOid", clientOrderId);
            payload.put("side", "buy");
            payload.put("symbol", symbol);
            payload.put("size", formattedSize);
            // Unlike the futures path, time in force and postOnly are added before the type is
            // known, so they also go on market and stop orders.
            if(!timeInForce.isEmpty()) {
               payload.put("timeInForce", timeInForce);
            }

            if(!timeInForce.equalsIgnoreCase("IOC") && !timeInForce.equalsIgnoreCase("FOK")) {
               payload.put("postOnly", postOnly);
            }

            if(this.orderType.equalsIgnoreCase("LIMIT")) {
               // EXCHANGE accounts post to the spot orders path and MARGIN accounts to the margin
               // order path. The signed path changes with the endpoint so the signature matches.
               if(accountType.equalsIgnoreCase("EXCHANGE")) {
                  orderEndpoint = "https://api.kucoin.com/api/v1/orders";
               } else {
                  orderEndpoint = "https://api.kucoin.com/api/v1/margin/order";
                  signPath = "/api/v1/margin/order";
               }
               payload.put("type", "limit");
               payload.put("price", formattedPrice);
               triggerPrice = "";
               stopFlag = "";
            } else if(this.orderType.equalsIgnoreCase("MARKET")) {
               if(accountType.equalsIgnoreCase("EXCHANGE")) {
                  orderEndpoint = "https://api.kucoin.com/api/v1/orders";
               } else {
                  orderEndpoint = "https://api.kucoin.com/api/v1/margin/order";
                  signPath = "/api/v1/margin/order";
               }
               payload.put("type", "market");
               triggerPrice = "";
               stopFlag = "";
            } else if(this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
               // Conditional spot and margin orders all go to the stop-order endpoint whatever the
               // account type.
               orderEndpoint = "https://api.kucoin.com/api/v1/stop-order";
               signPath = "/api/v1/stop-order";
               payload.put("type", "limit");
               payload.put("price", formattedPrice);
               payload.put("stopPrice", triggerPrice);
               // Here take-profit orders use stop "loss" and stop-loss orders use stop "entry",
               // unlike the up/down values on futures.
               payload.put("stop", "loss");
            } else if(this.orderType.equalsIgnoreCase("TAKE_PROFIT")) {
               orderEndpoint = "https://api.kucoin.com/api/v1/stop-order";
               signPath = "/api/v1/stop-order";
               payload.put("type", "market");
               payload.put("stopPrice", triggerPrice);
               payload.put("stop", "loss");
            } else if(this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
               orderEndpoint = "https://api.kucoin.com/api/v1/stop-order";
               signPath = "/api/v1/stop-order";
               payload.put("type", "limit");
               payload.put("price", formattedPrice);
               payload.put("stopPrice", triggerPrice);
               payload.put("stop", "entry");
            } else if(this.orderType.equalsIgnoreCase("STOP_LOSS")) {
               orderEndpoint = "https://api.kucoin.com/api/v1/stop-order";
               signPath = "/api/v1/stop-order";
               payload.put("type", "market");
               payload.put("stopPrice", triggerPrice);
               payload.put("stop", "entry");
            } else {
               // Unrecognised order type: the payload has no type, and the request goes out with
               // an empty endpoint and an empty signed path.
               orderEndpoint = "";
               signPath = "";
               stopFlag = "";
            }
         } catch (Exception ex) {
            // A failure before the endpoint was chosen leaves the request without one
            if(orderEndpoint == null) {
               orderEndpoint = "";
               signPath = "";
            }
            // A failed put clears the STOP flag even when the endpoint was already chosen.
            stopFlag = "";
         }

         // Signing and sending the same string keeps the signature consistent with the transmitted
         // body.
         String bodyStr = payload.toString().replace("\n", "");
         String timestamp = repository.getAdjustedTimestamp();
         String sign = OrdersRepository.hmacSha256Base64(timestamp + "POST" + signPath + bodyStr, apiSecret);
         RequestBody orderRequestBody = RequestBody.create(MediaType.parse("application/json"), bodyStr);
         // Spot and margin requests use the non-futures key version and signing key.
         String keyVersion = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getKucoinKeyVersion();
         String partnerSign = OrdersRepository.hmacSha256Base64(timestamp + keyVersion + this.apiKey, ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getKucoinSigningKey());
         Observable orderObservable = repository.getApiService(true).placeOrder(this.apiKey, sign, timestamp, passphrase, keyVersion, partnerSign, orderEndpoint, orderRequestBody);
         if(orderObservable != null) {
            // The trigger price is passed on so the handler can report conditional orders. The
            // handler does not receive the side.
            orderObservable.subscribe(new BuyOrderSubscriber(this, orderSubscriber, stopFlag, symbol, formattedPrice, formattedSize, accountType, clientOrderId, triggerPrice));
         } else {
            // A null observable from placeOrder is reported as a plain GenericError.
            orderSubscriber.onNext(new Pair(null, new GenericError()));
            orderSubscriber.onCompleted();
         }
      } else {
         // EXCHANGE or MARGIN with a null or empty key, secret or passphrase gets the invalid-keys
         // message, and nothing is sent.
         GenericError error = new GenericError();
         error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
         orderSubscriber.onNext(new Pair(null, error));
         orderSubscriber.onCompleted();
      }
   }

   /**
    * RxJava invokes this for each subscription, so subscribing twice builds and sends two separate
    * orders.
    */
   @Override
   public void call(Object subscriber) {
      this.submitOrder((Subscriber)subscriber);
   }
}
