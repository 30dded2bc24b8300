/*
 * Handles the exchange's reply to a buy order and turns it into a single Pair for the caller's
 * subscriber. On success that Pair holds a BuyOrderResponse with a prefixed order id, and on
 * failure it holds a GenericError. A successful reply also saves the client order id and sends an
 * analytics event. Depending on account flags, it hands the order to trade, fill and stop-loss
 * trackers before recording it with the repository. Failures are sorted by message text or HTTP
 * code. Rate-limit replies schedule one resubmission through BuyRetryTask, and other messages go
 * through the translator with the helper subscribers keeping the raw text as fallback.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import app.cache.ApiKeyProvider;
import cache.TradeSettings;
import app.cache.UserSession;

import analytics.Analytics;
import network.NetworkMonitor;
import translation.Translator;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBuyOrderResponse;

import java.util.Timer;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import util.LongFormat;

class BuyOrderSubscriber extends Subscriber {
    final OrderSubmitter orderSubmitter;
    /**
     * Caller's subscriber. Outcomes reach it directly or through the translation subscribers. The
     * rate-limit path emits nothing here and hands it back to the submitter instead.
     */
    final Subscriber subscriber;
    /**
     * orderPrefix is put before the exchange order id in the result. symbol, quantity and price
     * are the submitted values used for tracking and recording.
     */
    final String orderPrefix, symbol, quantity, price, market, clientOrderId;
    /**
     * Used only when the order is passed to the stop-loss tracker.
     */
    final String stopPrice;

    BuyOrderSubscriber(OrderSubmitter orderSubmitter, Subscriber subscriber, String orderPrefix, String symbol, String quantity, String price, String market, String clientOrderId, String stopPrice) {
        this.orderSubmitter = orderSubmitter;
        this.subscriber = subscriber;
        this.orderPrefix = orderPrefix;
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        this.market = market;
        this.clientOrderId = clientOrderId;
        this.stopPrice = stopPrice;
    }

    @Override
    public void onCompleted() {

    }

    void handleBuyOrderResponse(KUCBuyOrderResponse buyOrderResponse) {
        // A null reply, missing data and a false success flag all count as failure, and msg is
        // null when the reply itself is null.
        if (buyOrderResponse == null || buyOrderResponse.getData() == null || !buyOrderResponse.isSuccess()) {
            String msg = buyOrderResponse != null ? buyOrderResponse.getMsg() : null;
            if (msg != null) {
                // A timestamp rejection reports a generic data error tagged "(nonce)". The caller
                // gets the error first, and only then does the repository resync server time.
                if (msg.contains("KC-API-TIMESTAMP")) {
                    GenericError error = new GenericError();
                    error.setMessage(OrdersRepository.getAppContext(orderSubmitter.repository).getString(R.string.generic_data_error) + " (nonce)");
                    subscriber.onNext(new Pair(null, error));
                    subscriber.onCompleted();

                    orderSubmitter.repository.syncServerTime();
                    return;
                } else if (msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-PASSPHRASE")) {
                    GenericError error = new GenericError();
                    error.setMessage(OrdersRepository.getAppContext(orderSubmitter.repository).getString(R.string.settings_invalid_api_keys_error));
                    subscriber.onNext(new Pair(null, error));
                    subscriber.onCompleted();

                    return;
                }
            }

            // Translate the error message before reporting it
            String translationToken = UserSession.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).getToken();
            // msg is translated even when it is null, and the raw msg becomes the fallback if the
            // translation comes back empty or fails.
            Observable translateObservable = Translator.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).translate(msg, "en", translationToken);
            // A null observable means no translation runs, and the raw message, possibly null, is
            // shown instead.
            if (translateObservable != null) {
                translateObservable.subscribe(new BuyErrorTranslationSubscriber(BuyOrderSubscriber.this, msg));
            } else {
                GenericError error = new GenericError();
                error.setMessage(msg);
                subscriber.onNext(new Pair(null, error));
                subscriber.onCompleted();
            }
            return;
        }

        // Reached only on success. It saves the submitter's client order id rather than this
        // subscriber's clientOrderId field.
        ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).saveClientOrderId(orderSubmitter.clientOrderId);

        // Example: prefix "K-" and exchange id "abc" give "K-abc".
        String orderId = orderPrefix + buyOrderResponse.getData().getOrderId();

        BuyOrderResponse result = new BuyOrderResponse();
        result.setOrderId(orderId);

        Analytics.getInstance().track(ApiKeyProvider.getSession().getUserId());

        boolean isFutures = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isFuturesAccount();
        boolean hedgePosition = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isHedgeMode();
        // When the account has custom settings, TradeSettings decides whether positions are
        // enabled; otherwise this follows hedge mode.
        boolean positionEnabled = (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).hasCustomSettings() ? TradeSettings.get(OrdersRepository.getAppContext(orderSubmitter.repository)).isEnabled() : hedgePosition);
        boolean hasCopyMode = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isCopyEnabled();
        // Trade tracking runs only when all three hold: futures account, positions enabled and
        // copy mode.
        if (isFutures && positionEnabled && hasCopyMode) {
            TradeEventTracker tracker = TradeEventTracker.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository));
            tracker.recordTrade(orderSubmitter.market, orderSubmitter.clientOrderId, symbol, quantity, price, "buy", orderId, market);
        }

        // Fill tracking registers the exchange order id without orderPrefix.
        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isFuturesAccount() && ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isTrackingEnabled()) {
            String futuresOrderId = buyOrderResponse.getData().getOrderId();
            OrderTrackerRegistry fillsTrackingOrder = OrderTrackerRegistry.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository));
            fillsTrackingOrder.register(futuresOrderId, this.market, this.symbol, orderSubmitter.marginMode, LongFormat.format(orderSubmitter.symbol));
        }

        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isStopLossEnabled() && ApiKeyProvider.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isFuturesAccount()) {
            String stopOrderId = buyOrderResponse.getData().getOrderId();
            // A triggerType of zero or more makes the stop tracker key on this subscriber's client
            // order id instead of the exchange order id.
            if (orderSubmitter.triggerType >= 0) {
                stopOrderId = this.clientOrderId;
            }

            OrderEventTracker stopTracker = OrderEventTracker.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository));
            stopTracker.record(stopOrderId, this.symbol, this.market, "buy", orderSubmitter.marginMode, this.quantity, this.price, this.stopPrice, orderSubmitter.triggerType);
        }

        //record the buy order
        try {
            // Price and quantity are strings. If either fails to parse, the order is simply left
            // unrecorded and success is still reported below. Example: price 0.5 and quantity 4
            // record a total of 2.0.
            double rate = Double.valueOf(this.price);
            double quantity = Double.valueOf(this.quantity);
            double total = rate * quantity;
            OrdersRepository.recordOrder(orderSubmitter.repository, market, orderSubmitter.market, orderSubmitter.clientOrderId, rate, total, "BUY");
        } catch (Exception ex) {
        }

        // The success Pair carries the response and a null error.
        subscriber.onNext(new Pair(result, null));
        subscriber.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();

        // The connectivity check runs first, so any error raised while offline reports the
        // connection message, whatever its type.
        boolean isConnected = NetworkMonitor.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).isOnline();
        if (isConnected == false)
        {
            error.setMessage(OrdersRepository.getAppContext(orderSubmitter.repository).getString(R.string.connection_error));
            subscriber.onNext(new Pair(null, error));
            subscriber.onCompleted();

            return;
        }

        if (e instanceof HttpException) {
            HttpException exception = (HttpException) e;
            try {
                // The body is read as JSON with string fields msg and code. A missing body or
                // field, or invalid JSON, lands in the catch, which emits an error with no
                // message.
                String errorBody = exception.response().errorBody().string();
                JSONObject json = new JSONObject(errorBody);
                final String msg = json.getString("msg");
                String code =  json.getString("code");

                    // Code "429000" with a ready repository raises the failure level and schedules
                    // a one-shot Timer that resubmits after 2000 ms. Nothing is emitted now.
                    if ("429000".equalsIgnoreCase(code) == true && OrdersRepository.isReady(orderSubmitter.repository)) {
                        int retryInterval = 2000;
                        OrdersRepository.bumpFailureLevel(orderSubmitter.repository);

                        Timer retryTimer = new Timer();
                        retryTimer.schedule(new BuyRetryTask(BuyOrderSubscriber.this), retryInterval); // Retry once after 2 seconds
                    } else {
                        // Any other code translates msg, with BuyErrorMessageSubscriber keeping
                        // the raw msg as fallback.
                        String translationToken = UserSession.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).getToken();
                        Observable translateObservable = Translator.getInstance(OrdersRepository.getAppContext(orderSubmitter.repository)).translate(msg, "en", translationToken);
                        if (translateObservable != null) {
                            translateObservable.subscribe(new BuyErrorMessageSubscriber(BuyOrderSubscriber.this, msg));
                        } else {
                            error.setMessage(msg);
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();
                        }
                    }
            } catch (Exception ex) {
                subscriber.onNext(new Pair(null, error));
                subscriber.onCompleted();
            }
        } else {
            // Errors that are not HTTP errors emit a GenericError whose message was never set.
            subscriber.onNext(new Pair(null, error));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onNext(Object o) {
        // The cast assumes the upstream emits KUCBuyOrderResponse.
        handleBuyOrderResponse((KUCBuyOrderResponse) o);
    }
}
