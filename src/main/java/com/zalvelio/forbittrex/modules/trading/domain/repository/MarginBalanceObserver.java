/*
 * Turns the margin account reply of a key check into one APIKeyStatus for the fetcher's key id and
 * account type, then completes the subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;

import rx.Subscriber;

class MarginBalanceObserver extends Subscriber<KUCMarginBalanceResponse> {
    final ApiKeyStatusFetcher fetcher;
    final Subscriber subscriber;

    MarginBalanceObserver(ApiKeyStatusFetcher apiKeyStatusFetcher, Subscriber subscriber) {
        this.fetcher = apiKeyStatusFetcher;
        this.subscriber = subscriber;
    }

    public void onNext(KUCMarginBalanceResponse response) {
        // Any non-null body counts as a working key; its balances are not inspected.
        boolean valid = response != null;
        this.subscriber.onNext(new APIKeyStatus(this.fetcher.keyId, this.fetcher.accountType, valid));
        this.subscriber.onCompleted();
    }

    public void onCompleted() {
    }

    /**
     * Any request failure reports the key as invalid, and the error itself is not passed on.
     */
    public void onError(Throwable th) {
        this.subscriber.onNext(new APIKeyStatus(this.fetcher.keyId, this.fetcher.accountType, false));
        this.subscriber.onCompleted();
    }
}
