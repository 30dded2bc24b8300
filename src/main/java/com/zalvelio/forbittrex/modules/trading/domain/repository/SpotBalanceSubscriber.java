/*
 * Turns the spot accounts response or failure into a Pair of BrokerInfoItem and GenericError for
 * the loader's subscriber. A successful response builds a BrokerInfoItem with the key suffix,
 * level, enabled state and fixed spot permissions. Unlike the futures permissions, these allow
 * deposit, withdraw and transfer. The item is saved through saveSpotInfo and then emitted.
 * Failures are emitted as values rather than through onError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import app.cache.ApiKeyProvider;

import network.NetworkMonitor;

import rx.Subscriber;

class SpotBalanceSubscriber extends Subscriber {

    final SpotBalanceLoader loader;
    final Subscriber subscriber;

    SpotBalanceSubscriber(SpotBalanceLoader loader, Subscriber subscriber) {
        this.loader = loader;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();

        // Online HTTP failures use the "msg" field of the JSON error body, and a parse failure
        // leaves the message unset. Offline failures use the connection_error string.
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
        onSpotBalance((KUCBalanceResponse) o);
    }

    public void onSpotBalance(KUCBalanceResponse response) {
        if (response != null) {
            BrokerInfoItem info = new BrokerInfoItem();
            // The suffix is the key's last seven characters, so a key shorter than seven
            // characters makes substring throw.
            info.setKeySuffix(loader.apiKey.substring(loader.apiKey.length() - 7));

            info.setLevel(loader.level);
            // When isSandbox reports true the item is enabled whatever its level. Outside sandbox,
            // a non-zero level is enabled only up to getMaxLevel, e.g. max 2 enables levels 1 and
            // 2 while level 3 keeps the item's default.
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
            info.setAllowDeposit(true);
            info.setAllowWithdraw(true);
            info.setAllowTransfer(true);
            info.setAllowOrders(true);
            info.setAllowCancel(true);
            info.setAllowTrade(true);
            info.setAllowMargin(false);

            // Stored before emitting, so BrokerInfoStore already holds the item when the
            // subscriber runs.
            BrokerInfoStore.getInstance(OrdersRepository.getAppContext(loader.repository)).saveSpotInfo(info);
            subscriber.onNext(new Pair<BrokerInfoItem, GenericError>(info, null));
            subscriber.onCompleted();
        } else {
            // A null response emits an error with no message.
            subscriber.onNext(new Pair<BrokerInfoItem, GenericError>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }
}
