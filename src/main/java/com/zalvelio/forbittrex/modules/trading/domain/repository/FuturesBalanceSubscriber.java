/*
 * Turns the futures account overview response or failure into a Pair of BrokerInfoItem and
 * GenericError for the loader's subscriber. A successful response builds a BrokerInfoItem with the
 * key suffix, level, enabled state and fixed futures permissions. It saves the item to
 * BrokerInfoStore and then emits it. Failures are emitted as values rather than through onError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import app.cache.ApiKeyProvider;

import network.NetworkMonitor;

import rx.Subscriber;

class FuturesBalanceSubscriber extends Subscriber {

    final FuturesBalanceLoader loader;
    final Subscriber subscriber;

    FuturesBalanceSubscriber(FuturesBalanceLoader loader, Subscriber subscriber) {
        this.loader = loader;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();

        // Online HTTP failures take their message from the "msg" field of the JSON error body, and
        // any parse failure leaves the message unset. Offline failures use the connection_error
        // string, and other online errors keep a GenericError with no message.
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(loader.repository)).isOnline()) {
            if (e instanceof HttpException) {
                try {
                    retrofit2.HttpException exception = (HttpException) e;
                    String errorMessage = new JSONObject(exception.response().errorBody().string()).getString("msg");
                    error.setMessage(errorMessage);
                } catch (Exception ex) {
                }
            }
        } else
            error.setMessage(OrdersRepository.getAppContext(loader.repository).getString(R.string.connection_error));
        subscriber.onNext(new Pair<BrokerInfoItem, GenericError>(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {
        onFuturesBalance((KUCFuturesBalanceResponse) o);
    }

    public void onFuturesBalance(KUCFuturesBalanceResponse response) {
        if (response != null) {
            BrokerInfoItem info = new BrokerInfoItem();
            // Keeps the last seven characters of the key, so the key must be at least seven
            // characters long or substring throws.
            info.setKeySuffix(loader.apiKey.substring(loader.apiKey.length() - 7));

            info.setLevel(loader.level);
            // When isSandbox reports true the item is enabled whatever its level. Outside sandbox,
            // a non-zero level is enabled only if it does not exceed getMaxLevel, e.g. with max 3,
            // level 2 is enabled and level 4 keeps the item's default.
            if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(loader.repository)).isSandbox()) {
                info.setEnabled(true);
            } else {
                if (loader.level == 0) {
                    // Level 0 follows the auto-enable setting
                    info.setEnabled(ApiKeyProvider.getInstance(OrdersRepository.getAppContext(loader.repository)).isAutoEnable());
                } else {
                    int levelMax = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(loader.repository)).getMaxLevel();
                    if ((loader.level <= levelMax)) {
                        info.setEnabled(true);
                    }
                }
            }

            // Hardcoded values
            info.setAllowDeposit(false);
            info.setAllowWithdraw(false);
            info.setAllowTransfer(false);
            info.setAllowOrders(true);
            info.setAllowCancel(true);
            info.setAllowTrade(true);
            info.setAllowMargin(false);

            // Saved before emitting, so the store already holds the item when the subscriber sees
            // it.
            BrokerInfoStore.getInstance(OrdersRepository.getAppContext(loader.repository)).saveFuturesInfo(info);
            subscriber.onNext(new Pair<BrokerInfoItem, GenericError>(info, null));
            subscriber.onCompleted();
        } else {
            subscriber.onNext(new Pair<BrokerInfoItem, GenericError>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }
}
