/*
 * Builds, signs and sends one reduce-only futures order from a ClosePositionRequest, then hands
 * the exchange's answer to OrderResponseSubscriber. submitOrder derives the market, formatted
 * amount and price and a client order id, fills a JSON body by order type, and signs timestamp,
 * method, path and body with apiSecret. A second signature over timestamp, partner id and apiKey
 * uses the provider's signing key. A rate-limit retry calls submitOrder again through RetryTask,
 * which repeats every step.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.cache.ApiKeyProvider;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

class SubmitOrderOnSubscribe implements Observable.OnSubscribe {

    final String apiKey;

    final ClosePositionRequest request;
    final String passphrase;
    final String apiSecret;
    /**
     * Zero or more marks a position-linked order: the response handler then logs the event under
     * the client order id and saves a position order mapping.
     */
    final int positionIdx;

    final OrdersRepository repository;

    /**
     * The fields hold the arguments unchanged. apiKey goes into the client order id, the
     * placeOrder call and the second signature.
     */
    SubmitOrderOnSubscribe(OrdersRepository ordersRepository, ClosePositionRequest closePositionRequest,
                           String apiKey, int positionIndex, String apiSecret, String passphrase) {
        repository = ordersRepository;
        request = closePositionRequest;
        this.apiKey = apiKey;
        positionIdx = positionIndex;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
    }

    @Override
    public void call(Object o) {
        submitOrder((Subscriber) o);
    }

    /**
     * Emits either through the response handler or directly here with an empty GenericError when
     * the body cannot be built or no stream is returned.
     */
    public void submitOrder(final Subscriber subscriber) {
        // The user's selected market is the default; an exchange item on the request overrides it
        // with its trading mode. The result only goes to the response handler, not into the body.
        String market =
                ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSelectedMarket();

        ExchangeInfoItem exchangeInfoItem = request.getExchangeInfoItem();
        if (exchangeInfoItem != null) {
            market = exchangeInfoItem.getTradingMode();
        }

        final String symbol = request.getSymbol();

        final String orderDirection = request.isBuy() ? "buy" : "sell";
        // The sign is dropped and the value rounded to 10 places before decimalFormat renders it,
        // so -2.5 is sent as the format of 2.5000000000. The side comes from isBuy, not from the
        // sign.
        String amount = repository.decimalFormat.format(
                new BigDecimal(Math.abs(request.getAmount())).setScale(10, RoundingMode.HALF_DOWN));
        // The price keeps its sign; it is sent only for limit types but always passed to the
        // response handler.
        String currentPrice = repository.decimalFormat.format(
                new BigDecimal(request.getPrice()).setScale(10, RoundingMode.HALF_DOWN));
        String leverage = request.getLeverage();
        String orderType = request.getOrderType();
        // "FUTURES" is passed whatever the resolved market is.
        String clientOid = repository.buildClientOrderId(apiKey, "FUTURES", positionIdx);

        final JSONObject jsonBody = new JSONObject();
        String stopPrefix = "";
        String stopPrice = "";
        String requestPath = "";
        String stopPriceType = "";

        try {
            jsonBody.put("clientOid", clientOid);
            jsonBody.put("side", orderDirection);
            jsonBody.put("symbol", symbol);

            // This flag only decides whether the quantity key is "size" or "qty".
            boolean futuresV2 = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).isFuturesV2();

            if (!futuresV2) {
                jsonBody.put("size", amount);
            } else {
                jsonBody.put("qty", amount);
            }

            jsonBody.put("leverage", leverage);

            // Margin mode follows isIsolated here but may be forced to CROSS after the type
            // branches.
            if (!request.isIsolated()) {
                jsonBody.put("marginMode", "CROSS");
            } else {
                jsonBody.put("marginMode", "ISOLATED");
            }

            // Every order built here is reduce-only.
            jsonBody.put("reduceOnly", true);

            // Matching is case-insensitive. A null order type throws here, which ends the try and
            // reports a GenericError without sending anything.
            boolean isLimitOrder = orderType.equalsIgnoreCase("LIMIT");

            requestPath = "/api/v1/orders";

            // Limit variants add the request price; market variants omit it.
            if (isLimitOrder) {
                jsonBody.put("type", "limit");
                jsonBody.put("price", currentPrice);
            } else if (orderType.equalsIgnoreCase("MARKET")) {
                jsonBody.put("type", "market");
            } else if (orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                // Trigger mapping, repeated in each stop branch: LAST_PRICE gives TP, INDEX_PRICE
                // gives IP, and null, MARK_PRICE or anything else gives MP.
                String triggerPriceType = request.getTriggerPriceType();
                if (triggerPriceType != null && !triggerPriceType.equalsIgnoreCase("MARK_PRICE")) {
                    if (triggerPriceType.equalsIgnoreCase("LAST_PRICE")) {
                        stopPriceType = "TP";
                    } else if (triggerPriceType.equalsIgnoreCase("INDEX_PRICE")) {
                        stopPriceType = "IP";
                    } else {
                        stopPriceType = "MP";
                    }
                } else {
                    stopPriceType = "MP";
                }

                // Only the stop branches read the stop price, so limit and market orders send no
                // stopPrice and pass an empty one on.
                stopPrice =
                        repository.decimalFormat.format(
                                new BigDecimal(request.getStopPrice()).setScale(10, RoundingMode.HALF_DOWN));

                // Take-profit pairing: a sell sends stop "up", a buy "down"; the stop-loss
                // branches use the opposite pairing.
                final String triggerDirection = orderDirection.equalsIgnoreCase("sell") ? "up" : "down";

                // Lets the response handler track stop orders under "STOP" plus the exchange order
                // id.
                stopPrefix = "STOP";

                jsonBody.put("type", "limit");
                jsonBody.put("price", currentPrice);
                jsonBody.put("stopPrice", stopPrice);
                jsonBody.put("stop", triggerDirection);
                jsonBody.put("stopPriceType", stopPriceType);
            } else if (orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                String triggerPriceType = request.getTriggerPriceType();
                if (triggerPriceType != null && !triggerPriceType.equalsIgnoreCase("MARK_PRICE")) {
                    if (triggerPriceType.equalsIgnoreCase("LAST_PRICE")) {
                        stopPriceType = "TP";
                    } else if (triggerPriceType.equalsIgnoreCase("INDEX_PRICE")) {
                        stopPriceType = "IP";
                    } else {
                        stopPriceType = "MP";
                    }
                } else {
                    stopPriceType = "MP";
                }

                stopPrice =
                        repository.decimalFormat.format(
                                new BigDecimal(request.getStopPrice()).setScale(10, RoundingMode.HALF_DOWN));

                final String triggerDirection = orderDirection.equalsIgnoreCase("sell") ? "up" : "down";

                stopPrefix = "STOP";

                // Market variant: same trigger fields as TAKE_PROFIT_LIMIT but no price.
                jsonBody.put("type", "market");
                jsonBody.put("stopPrice", stopPrice);
                jsonBody.put("stop", triggerDirection);
                jsonBody.put("stopPriceType", stopPriceType);
            } else if (orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                String triggerPriceType = request.getTriggerPriceType();
                if (triggerPriceType != null && !triggerPriceType.equalsIgnoreCase("MARK_PRICE")) {
                    if (triggerPriceType.equalsIgnoreCase("LAST_PRICE")) {
                        stopPriceType = "TP";
                    } else if (triggerPriceType.equalsIgnoreCase("INDEX_PRICE")) {
                        stopPriceType = "IP";
                    } else {
                        stopPriceType = "MP";
                    }
                } else {
                    stopPriceType = "MP";
                }

                stopPrice =
                        repository.decimalFormat.format(
                                new BigDecimal(request.getStopPrice()).setScale(10, RoundingMode.HALF_DOWN));

                // Stop-loss pairing is reversed: a buy sends "up", a sell "down".
                final String triggerDirection = orderDirection.equalsIgnoreCase("buy") ? "up" : "down";

                stopPrefix = "STOP";

                jsonBody.put("type", "limit");
                jsonBody.put("price", currentPrice);
                jsonBody.put("stopPrice", stopPrice);
                jsonBody.put("stop", triggerDirection);
                jsonBody.put("stopPriceType", stopPriceType);
            } else if (orderType.equalsIgnoreCase("STOP_LOSS")) {
                String triggerPriceType = request.getTriggerPriceType();
                if (triggerPriceType != null && !triggerPriceType.equalsIgnoreCase("MARK_PRICE")) {
                    if (triggerPriceType.equalsIgnoreCase("LAST_PRICE")) {
                        stopPriceType = "TP";
                    } else if (triggerPriceType.equalsIgnoreCase("INDEX_PRICE")) {
                        stopPriceType = "IP";
                    } else {
                        stopPriceType = "MP";
                    }
                } else {
                    stopPriceType = "MP";
                }

                stopPrice =
                        repository.decimalFormat.format(
                                new BigDecimal(request.getStopPrice()).setScale(10, RoundingMode.HALF_DOWN));

                final String triggerDirection = orderDirection.equalsIgnoreCase("buy") ? "up" : "down";

                stopPrefix = "STOP";

                jsonBody.put("type", "market");
                jsonBody.put("stopPrice", stopPrice);
                jsonBody.put("stop", triggerDirection);
                jsonBody.put("stopPriceType", stopPriceType);
            } else {
                // Unsupported order types are signed without a request path
                requestPath = "";
            }

            try {
                // When the repository's lastMessage is "CROSS", margin mode becomes CROSS even for
                // an isolated request. A null lastMessage throws here and is ignored, keeping the
                // mode set above.
                if (repository.lastMessage.equalsIgnoreCase("CROSS")) {
                    jsonBody.put("marginMode", "CROSS");
                }
            } catch (Exception ignored) {
                // keep the body built so far
            }
        } catch (Exception ignored) {
            // a body that could not be built is not sent
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
            return;
        }


        // The same string is signed and sent, so any change to it after signing would break the
        // signature.
        String bodyString = jsonBody.toString().replace("\n", "");

        // One timestamp feeds both signatures and the request headers, so they must agree.
        String timeNow = repository.getAdjustedTimestamp();

        // Prehash layout is timestamp, method, path, body; for example timestamp "123" gives
        // "123POST/api/v1/orders{...}", and an unsupported type with its empty path gives
        // "123POST{...}".
        String orderSign = timeNow + "POST" + requestPath + bodyString;

        // Signed with apiSecret through the repository's HMAC helper.
        String signature = OrdersRepository.hmacSha256Base64(orderSign, apiSecret);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyString);

        // partnerId comes from the provider's getApiKey and is distinct from the apiKey field.
        String partnerId = ApiKeyProvider.getInstance(
                        OrdersRepository.getAppContext(repository))
                .getApiKey();

        // The second signature covers timestamp, partner id and API key. It is keyed by the
        // provider's signing key, not apiSecret.
        String apiString = timeNow + partnerId + apiKey;

        String signingKey = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSigningKey();

        String partnerSignature = OrdersRepository.hmacSha256Base64(apiString, signingKey);


        // Buys and sells both go through placeBuyOrder to the fixed futures order URL; the side is
        // carried in the body.
        Observable buyStream = repository.getOrderApi()
                .placeBuyOrder(
                        apiKey,
                        signature,
                        timeNow,
                        passphrase,
                        partnerId, partnerSignature, "https://api-futures.kucoin.com/api/v1/orders", body);
        if (buyStream != null) {

            // stopPrefix holds the "STOP" prefix, while stopPrice holds the formatted trigger
            // price.
            final OrderResponseSubscriber responseSubscriber = new OrderResponseSubscriber(this,
                    subscriber,
                    symbol,
                    market,
                    stopPrefix,
                    currentPrice,
                    amount,
                    orderDirection,
                    orderType,
                    clientOid,
                    stopPrice);
            buyStream.subscribe(responseSubscriber);
        } else {
            // Without a stream the order is not sent and an empty error is emitted at once.
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }
}
