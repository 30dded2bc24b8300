/*
 * Loads the user's open futures orders from the exchange API and maps each one into an
 * OpenOrderResponse. It then sends a signed request for the last week's stop orders, whose
 * subscriber, FuturesStopOrdersSubscriber, adds them to the same list and emits the combined
 * result. Results reach the downstream subscriber as a Pair of order list and GenericError, with
 * onCompleted following onNext. This class emits by itself only when the request fails or the
 * response has no data; otherwise the stop-order subscriber does the emitting. Credentials and the
 * symbol filter are kept so the second request can be signed after the first answer arrives.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenOrdersResponse;

import java.util.ArrayList;
import java.util.Date;

import network.NetworkMonitor;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

class FuturesOpenOrdersSubscriber extends Subscriber {

    /**
     * Only its repository is used here and in the child subscriber: for context, exchange-info
     * lookups, formatting, conversion, time sync and the API client.
     */
    final OpenOrdersLoader fetcher;
    /**
     * Downstream receiver of the final Pair; the stop-order subscriber also emits to it through
     * parent.subscriber.
     */
    final Subscriber subscriber;
    /**
     * Account type passed to getExchangeItem and convertQuantity and stored on each order,
     * including the stop orders built by the child subscriber.
     */
    final String tradeType;
    /**
     * Optional filter; when null or empty, the stop-order query carries no symbol parameter.
     */
    final String symbol;
    /**
     * The secret, apiKey and passphrase are used only to sign and send the follow-up stop-order
     * request.
     */
    final String secret;
    final String apiKey;
    final String passphrase;

    FuturesOpenOrdersSubscriber(OpenOrdersLoader fetcher, Subscriber subscriber, String tradeType, String symbol, String secret, String apiKey, String passphrase) {
        this.fetcher = fetcher;
        this.subscriber = subscriber;
        this.tradeType = tradeType;
        this.symbol = symbol;
        this.secret = secret;
        this.apiKey = apiKey;
        this.passphrase = passphrase;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {

        // The error starts without a message. It keeps no message for non-HTTP failures, and also
        // when the error body cannot be read or parsed, because the catch below swallows those
        // exceptions.
        GenericError error = new GenericError();
        // When the device is offline, the HTTP details are not examined and a connection-error
        // text is reported instead.
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(fetcher.repository)).isOnline()) {

            if (e instanceof HttpException) {
                try {
                    HttpException exception = (HttpException) e;
                    // Reads the msg field of the JSON error body; the header name it mentions
                    // decides which localized text is shown.
                    String errorMessage = (new JSONObject(exception.response().errorBody().string())).getString("msg");
                    if (errorMessage != null) {
                        // A timestamp complaint is reported with a nonce suffix. resetTimeSync is
                        // then called on the repository, after the downstream subscriber has
                        // already completed.
                        if (errorMessage.contains("KC-API-TIMESTAMP")) {
                            error = new GenericError();
                            error.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.generic_data_error) + " (nonce)");
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                            fetcher.repository.resetTimeSync();
                            return;
                        } else if (errorMessage.contains("KC-API-KEY") || errorMessage.contains("KC-API-SIGN") || errorMessage.contains("KC-API-PASSPHRASE")) {
                            // A mention of the key, signature or passphrase header is reported as
                            // invalid API keys rather than as the raw server text.
                            error = new GenericError();
                            error.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.settings_invalid_api_keys_error));
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                            return;
                        }
                    }
                    // Any other server message is passed through verbatim.
                    error.setMessage(errorMessage);
                } catch (Exception exception) {
                    // ignored
                }
            }

        } else
            error.setMessage(OrdersRepository.getAppContext(fetcher.repository).getString(R.string.connection_error));

        // Shared exit for the offline, non-HTTP, unparsed and unmatched cases. The list slot is
        // null, so consumers can tell a failure from an empty result.
        subscriber.onNext(new Pair<>(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {

        // The cast assumes the upstream observable emits KUCFuturesOpenOrdersResponse; any other
        // type throws ClassCastException here.
        handleFuturesOpenOrdersResponse((KUCFuturesOpenOrdersResponse) o);
    }

    public void handleFuturesOpenOrdersResponse(KUCFuturesOpenOrdersResponse response) {

        // A response without data is reported as a GenericError with no message. A null item list
        // instead yields an empty list that still goes on to the stop-order request.
        if (response != null && response.getData() != null) {
            ArrayList orders = new ArrayList();
            if (response.getData().getItems() != null) {
                for (KUCFuturesOpenOrdersResponse.OrdersResponseObject currentItem : (ArrayList<KUCFuturesOpenOrdersResponse.OrdersResponseObject>) response.getData().getItems()) {
                    OpenOrderResponse order = new OpenOrderResponse();

                    // Items whose symbol has no FUTURES exchange info are skipped, so they never
                    // appear in the result.
                    ExchangeInfoItem exchangeItem = OrdersRepository.findExchangeInfo(fetcher.repository, currentItem.getSymbol(), "FUTURES");
                    if (exchangeItem != null) {

                        long expireDate = exchangeItem.getExpireDate();
                        String valueCode = exchangeItem.getTradingMarket();
                        String priceCode = exchangeItem.getMarket();
                        // The contract name is formatted from the raw codes before the XBT-to-BTC
                        // renaming, so formatContractName sees the exchange's own codes.
                        String baseCurrency = fetcher.repository.formatContractName(valueCode, priceCode, expireDate);
                        if (priceCode != null)
                            priceCode = priceCode.replace("XBT", "BTC");
                        if (valueCode != null)
                            valueCode = valueCode.replace("XBT", "BTC");
                        if (baseCurrency != null)
                            baseCurrency = baseCurrency.replace("XBT", "BTC");
                        order.setBaseCurrency(baseCurrency);
                        order.setQuoteCurrency(valueCode.toUpperCase());
                        order.setSymbol(currentItem.getSymbol());
                        order.setExchangeInfo(fetcher.repository.getExchangeItem(currentItem.getSymbol(), tradeType));

                        order.setOrderId(currentItem.getId());
                        order.setClientOrderId(currentItem.getClientOid());

                        // Sizes arrive as strings; for example, size 10 with filled size 4 gives
                        // amount 10 and remaining 6.
                        double total = Double.valueOf(currentItem.getSize());
                        double filled = Double.valueOf(currentItem.getFilledSize());
                        double remaining = total - filled;
                        order.setAmount(total);
                        order.setRemaining(remaining);

                        double price = Double.valueOf(currentItem.getPrice());
                        order.setPrice(price);

                        double totalFunds = 0.0;
                        // For inverse contracts, funds are size divided by price, so 1000 at a
                        // price of 50000 gives 0.02. A price of zero or below leaves funds at 0
                        // instead of dividing.
                        if (exchangeItem.isInverse()) {
                            if (price > 0.0)
                                totalFunds = total / price;
                        } else {
                            //Linear Contracts
                            totalFunds = total * fetcher.repository.convertQuantity(price, valueCode, priceCode, tradeType);
                            // For linear contracts, the settle currency and scale set below follow
                            // valueCode instead of the market code.
                            priceCode = valueCode;
                        }

                        // Two decimals for USDT or USD, six for any other or null code; for
                        // example, a linear contract whose trading market is USDT gets 2.
                        int settleScale = (priceCode != null && (priceCode.equalsIgnoreCase("USDT") || priceCode.equalsIgnoreCase("USD"))) ? 2 : 6;
                        order.setMarginOrder(true);
                        order.setTotalFunds(totalFunds);
                        order.setSettleCurrency(priceCode);
                        order.setScale(settleScale);

                        order.setOrderType(currentItem.getType());
                        order.setSide(currentItem.getSide());
                        order.setCancelExist(currentItem.isCancelExist());
                        if (currentItem.getStopPrice() != null)
                            order.setStopPrice(Double.valueOf(currentItem.getStopPrice()));
                        // Regular orders carry no trigger direction; only the stop orders appended
                        // later get <= or >=.
                        order.setStopDirection("");
                        try {
                            // createdAt is parsed as a number and truncated to epoch milliseconds.
                            // If parsing fails, the created-at text and millis stay unset and the
                            // order is still added.
                            Double timestamp = Double.valueOf(currentItem.getCreatedAt());
                            Date date = new Date((long) timestamp.doubleValue());
                            order.setCreatedAtText(OrdersRepository.getTimestampFormat(fetcher.repository).format(date));
                            order.setCreatedAtMillis((long) timestamp.doubleValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        order.setAccountType(tradeType);
                        orders.add(order);
                    }
                }
            }


            // Fetch the stop orders of the last week and append them to the open orders
            String timestamp = fetcher.repository.getAdjustedTimestamp();
            // The follow-up request runs even when no regular orders were found; its subscriber
            // emits the combined list.
            String apiPath = "/api/v1/stopOrders";
            long currentTime = System.currentTimeMillis();
            long oneWeekMillis = 604800000L; // 7 days
            // The window is the seven days ending now, in epoch milliseconds: startAt is
            // currentTime minus 604800000.
            long startAt = currentTime - oneWeekMillis;

            // The query string is part of the signed text, so it must be complete, symbol
            // included, before signing.
            String params = "?startAt=" + String.valueOf(startAt) + "&endAt=" + String.valueOf(currentTime);
            if (symbol != null && !symbol.isEmpty())
                params = params + "&symbol=" + symbol;
            String endpoint = apiPath + params;
            // The signature is an HMAC-SHA256 of the timestamp, the method GET and the path with
            // its query, Base64-encoded with the secret; the same timestamp is sent in the
            // request.
            String signature = OrdersRepository.hmacSha256Base64(timestamp + "GET" + endpoint, secret);
            String url = "https://api-futures.kucoin.com" + endpoint;
            Observable observable = fetcher.repository.getKucoinApi(true).fetchFuturesStopOrders(apiKey, signature, timestamp, passphrase, url);
            // If the API client returns no observable, nothing is emitted downstream for this
            // load.
            if (observable != null)
                observable.subscribe(new FuturesStopOrdersSubscriber(this, orders));

        } else {
            // Missing response data is treated as an error with no message, unlike a null item
            // list.
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }
}
