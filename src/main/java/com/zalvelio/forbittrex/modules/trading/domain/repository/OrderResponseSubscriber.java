/*
 * Turns the exchange's answer to an order submission into a Pair of ClosePositionResponse and
 * GenericError for the downstream subscriber. onNext passes the decoded response to
 * handleOrderResponse, which on success also feeds the optional tracking, sync and event logging
 * services and records position orders. onError picks between a connection error, a translated
 * exchange message and an empty error, and on a rate limit schedules RetryTask, which calls
 * SubmitOrderOnSubscribe.submitOrder again with the same downstream subscriber. The fields carry
 * the values the submitter used to build the order.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBuyOrderResponse;

import java.util.Timer;
import java.util.TimerTask;

import app.cache.AlertSettings;
import app.cache.ApiKeyProvider;
import app.cache.UserSession;

import network.NetworkMonitor;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import state.AppState;

import translation.TranslationService;

import util.LongFormat;

class OrderResponseSubscriber extends Subscriber {

    /**
     * Downstream receiver; each terminal path in this class ends with onNext then onCompleted on
     * it, except the retry and translation paths.
     */
    final Subscriber subscriber;

    final String symbol;
    final String market;
    final String stopPrefix;
    final String clientOid;
    final String price;
    final String quantity;
    final String side;
    final String orderType;
    final String stopPrice;

    /**
     * Gives access to the repository, apiKey and positionIdx, and is the object a retry resubmits
     * through.
     */
    final SubmitOrderOnSubscribe submitter;

    OrderResponseSubscriber(SubmitOrderOnSubscribe submitOrderOnSubscribe,
                            Subscriber subscriber,
                            String symbol,
                            String market,
                            String stopPrefix,
                            String price,
                            String quantity,
                            String side,
                            String orderType,
                            String clientOid,
                            String stopPrice) {
        submitter = submitOrderOnSubscribe;
        this.subscriber = subscriber;
        this.symbol = symbol;
        this.market = market;
        this.stopPrefix = stopPrefix;
        this.price = price;
        this.quantity = quantity;
        this.side = side;
        this.orderType = orderType;
        this.clientOid = clientOid;
        this.stopPrice = stopPrice;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();

        // Offline failures get the localized connection_error string and skip body parsing.
        if(NetworkMonitor.getInstance(OrdersRepository.getAppContext(submitter.repository)).isConnected()) {

            if (e instanceof HttpException) {
                try {
                    HttpException exception = (HttpException) e;
                    // The error body is read as JSON with "msg" and "code" keys; a missing key or
                    // an unparsable body throws into the catch below, which emits an error with no
                    // message.
                    String errBody = exception.response().errorBody().string();
                    JSONObject json = new JSONObject(errBody);
                    String message = json.getString("msg");
                    String errCode = json.getString("code");

                    // rate limited: retry once the repository allows it
                    if(errCode != null && errCode.equalsIgnoreCase("429000")) {
                        // Retry happens only while the repository permits it; otherwise the
                        // rate-limit message falls through to translation like any other. The
                        // backoff level is raised before scheduling, and nothing is emitted now
                        // because the resubmitted order answers later.
                        if(OrdersRepository.canRetry(submitter.repository)) {
                            OrdersRepository.callIncreaseBackoffLevel(submitter.repository);
                            TimerTask task = new RetryTask(this);
                            // A new Timer runs RetryTask once after 2000 ms on the timer's own
                            // thread.
                            new Timer().schedule(task, 2000L);
                            return;
                        }
                    }

                    // The exchange message is translated from English into the session language;
                    // without a translation it is shown as it is.
                    String sourceLang = "en";
                    String targetLang = UserSession.getInstance(OrdersRepository.getAppContext(submitter.repository)).getLanguage();

                    Observable translationStream =
                            TranslationService.getInstance(OrdersRepository.getAppContext(submitter.repository)).translate(message, sourceLang, targetLang);
                    if (translationStream != null) {
                        // No Pair is emitted here; TranslatedErrorSubscriber is given the
                        // untranslated message along with the stream.
                        translationStream.subscribe(new TranslatedErrorSubscriber(this, message));
                    } else {
                        error.setMessage(message);
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                    }
                } catch (Exception errorObj) {
                    subscriber.onNext(new Pair<>(null, error));
                    subscriber.onCompleted();
                }
            } else {
                // Any failure that is not an HttpException produces an error with no message.
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
            }
        } else {
            error.setMessage(
                            OrdersRepository.getAppContext(submitter.repository)
                                    .getString(R.string.connection_error));
            subscriber.onNext(new Pair<>(null, error));
            subscriber.onCompleted();
        }
    }

    /**
     * Emits one Pair: (response, null) on success, (null, error with the exchange msg) when the
     * exchange reports failure, and (null, empty error) for a null response. The success
     * ClosePositionResponse is created empty; none of its fields are set here.
     */
    public void handleOrderResponse(KUCBuyOrderResponse response) {
        ClosePositionResponse orderResponse = null;
        GenericError error;

        if (response != null) {
            if(response.isSuccess()) {
                orderResponse = new ClosePositionResponse();

                // Tracking, sync and event logging run only when the symbol and market resolve to
                // an exchange item; the position order record below does not depend on it.
                ExchangeInfoItem exchangeInfoItem = submitter.repository.getExchangeItem(symbol, market);

                if (exchangeInfoItem != null) {
                    String currencyId = exchangeInfoItem.getTradingMarket();
                    String orderName = exchangeInfoItem.getMarket();
                    // Stop orders are tracked under a prefixed id, for example prefix "STOP" and
                    // order id "abc" give "STOPabc"; plain orders keep the bare id because the
                    // prefix is empty.
                    String trackedOrderId = stopPrefix + response.getData().getOrderId();
                    AppState.getInstance().setAccountId(ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).getAccountId());
                    boolean orderTracking =
                            ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isOrderTrackingEnabled();
                    boolean priceAlerts =
                            ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isPriceAlertsEnabled();
                    // When the provider defers to AlertSettings, that switch replaces the
                    // provider's own price-alert flag.
                    if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).usesAlertSettings()) {
                        priceAlerts =
                                AlertSettings.getInstance(OrdersRepository.getAppContext(submitter.repository)).isEnabled();
                    }

                    boolean pushEnabled =
                            ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isPushEnabled();

                    // Push tracking needs all three flags; any one false skips trackOrder.
                    boolean pushCondition = orderTracking && priceAlerts && pushEnabled;

                    if (pushCondition) {
                        TradeEventTracker.getInstance(OrdersRepository.getAppContext(submitter.repository))
                                .trackOrder(currencyId, orderName, symbol, price, quantity,
                                        side.toLowerCase(), trackedOrderId, market);
                    }

                    if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isOrderTrackingEnabled()
                            && ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isOrderSyncEnabled()) {
                        String orderId = response.getData().getOrderId();
                        // Registers the exchange order id, with apiKey passed through
                        // LongFormat.parse.
                        OrderTrackerRegistry.getInstance(OrdersRepository.getAppContext(submitter.repository)).register(orderId, market, symbol, orderType, LongFormat.parse(submitter.apiKey));
                    }

                    if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isOrderEventsEnabled()
                            && ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).isOrderTrackingEnabled()) {
                        String orderId = response.getData().getOrderId();
                        // For position-linked orders (positionIdx zero or more) the event is
                        // logged under the client order id instead of the exchange one.
                        if(submitter.positionIdx >= 0) {
                            orderId = clientOid;
                        }
                        OrderEventTracker.getInstance(OrdersRepository.getAppContext(submitter.repository)).logOrder(
                                orderId, symbol, market, side, orderType, price, quantity, stopPrice, submitter.positionIdx);
                    }
                }

                // Saves the client order id to exchange order id mapping for the position index,
                // whether or not the exchange item was found.
                if(submitter.positionIdx >= 0) {
                    String orderId = response.getData().getOrderId();
                    ApiKeyProvider.getInstance(OrdersRepository.getAppContext(submitter.repository)).savePositionOrder(clientOid, orderId, submitter.positionIdx);
                }

                error = null;
            } else {
                error = new GenericError();
                error.setMessage(response.getMsg());
            }
        } else {
            error = new GenericError();
        }

        subscriber.onNext(new Pair<>(orderResponse, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {
        // The order API stream must emit a KUCBuyOrderResponse; any other type fails this cast.
        handleOrderResponse((KUCBuyOrderResponse) o);
    }
}
