/*
 * Starts the combined spot and futures symbol load: it marks the repository busy, picks the
 * sandbox or live symbols endpoint from ApiKeyProvider, and hands the response to
 * SpotExchangeInfoSubscriber, which chains the futures load and emits the result.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import app.cache.ApiKeyProvider;

import rx.Observable;
import rx.Subscriber;

class ExchangeInfoLoader implements Observable.OnSubscribe {

    final OrdersRepository repository;
    final boolean refresh;

    ExchangeInfoLoader(OrdersRepository repository, boolean refresh) {
        this.repository = repository;
        this.refresh = refresh;
    }

    @Override
    public void call(Object o) {
        loadExchangeInfo((Subscriber) o);
    }

    public void loadExchangeInfo(Subscriber subscriber) {
        repository.isBusy = true;
        boolean sandbox = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).isSandboxMode();
        String finalUrl = sandbox ? "https://openapi-sandbox.kucoin.com/api/v1/symbols" : "https://api.kucoin.com/api/v1/symbols";

        Observable observable = OrdersRepository.callGetExchangeInfo(repository, finalUrl, refresh);
        if (observable != null)
            observable.subscribe(new SpotExchangeInfoSubscriber(this, subscriber, sandbox));
        else {
            // Without an observable no request runs, so null is emitted and the busy flag is
            // cleared right here.
            subscriber.onNext(null);
            subscriber.onCompleted();
            repository.isBusy = false;
        }
    }

}
