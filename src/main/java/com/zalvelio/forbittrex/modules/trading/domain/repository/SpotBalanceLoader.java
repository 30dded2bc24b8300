/*
 * Builds a one-shot observable that signs and sends the spot accounts request with the stored key,
 * secret and passphrase. It passes the response and level to SpotBalanceSubscriber. Failures here
 * emit Pair(null, GenericError) instead of calling onError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class SpotBalanceLoader implements Observable.OnSubscribe {

    final String apiKey;
    final String apiSecret;
    final String passphrase;

    final int level;

    final OrdersRepository repository;

    SpotBalanceLoader(OrdersRepository repository, String apiKey, String apiSecret, String passphrase, int level) {
        this.repository = repository;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
        this.level = level;
    }

    @Override
    public void call(Object o) {
        fetchSpotBalance((Subscriber) o);
    }

    public void fetchSpotBalance(Subscriber subscriber) {
        // Only key and secret are checked. If either is missing, no request is made and the error
        // carries no message.
        if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
            return;
        }

        String nonce = repository.getAdjustedTimestamp();
        // The signed text is the timestamp, method and path with no body, e.g. nonce N gives N +
        // "GET/api/v1/accounts", so it goes with the path used in finalUrl.
        String signatureMessage = nonce + "GET/api/v1/accounts";
        String signature = OrdersRepository.hmacSha256Base64(signatureMessage, apiSecret);
        String finalUrl = "https://api.kucoin.com/api/v1/accounts";
        Observable<KUCBalanceResponse> observable = repository.getApi(true).getSpotAccounts(apiKey, signature, nonce, passphrase, finalUrl);
        // The call runs on the io scheduler and delivers results on the Android main thread.
        if (observable != null)
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SpotBalanceSubscriber(this, subscriber));
        else {
            GenericError error = new GenericError();
            subscriber.onNext(new Pair<>(null, error));
            subscriber.onCompleted();
        }
    }
}
