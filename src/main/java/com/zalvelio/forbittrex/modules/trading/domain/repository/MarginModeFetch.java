/*
 * Supplies the work for an Observable that asks the KuCoin futures API for the margin mode of one
 * symbol. When subscribed, it picks futures or spot credentials by the stored account type. If any
 * credential is missing, it fails early with an invalid-keys error. Otherwise it builds a signed
 * GET request and subscribes MarginModeResponseSubscriber to the reply, which emits a Pair to the
 * same subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import app.cache.ApiKeyProvider;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Observable;
import rx.Subscriber;

class MarginModeFetch implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final String baseCurrency, quoteCurrency, settlementCurrency;

    MarginModeFetch(OrdersRepository repository, String baseCurrency, String quoteCurrency, String settlementCurrency) {
        this.repository = repository;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.settlementCurrency = settlementCurrency;
    }

    public void fetchMarginMode(Subscriber sub) {
        boolean isFutures = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).isFutures();
        // The index chooses one stored credential set, and the same index is used for the key,
        // secret and passphrase.
        int keyIndex = isFutures ? ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getFuturesKeyIndex() : ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSpotKeyIndex();

        String apiKey = isFutures ? ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getFuturesApiKey(keyIndex) : ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSpotApiKey(keyIndex);
        String secretKey = isFutures ? ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getFuturesSecret(keyIndex) : ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSpotSecret(keyIndex);
        String apiPassphrase = isFutures ? ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getFuturesPassphrase(keyIndex) : ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSpotPassphrase(keyIndex);

        // A null or empty key, secret or passphrase is rejected before any network call, with one
        // Pair holding the error and then completion.
        if (apiKey == null || apiKey.isEmpty() || secretKey == null || secretKey.isEmpty() || apiPassphrase == null || apiPassphrase.isEmpty()) {
            GenericError error = new GenericError();
            error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
            sub.onNext(new Pair(null, error));
            sub.onCompleted();
            return;
        }

        String symbol = repository.buildSymbol(baseCurrency, quoteCurrency, settlementCurrency);

        // The timestamp goes into the signed string and is also passed with the request, so both
        // must use this same value.
        String timestamp = repository.getAdjustedTimestamp();
        String parameters = "?symbol=" + symbol;

        String endpoint = "/api/v2/position/getMarginMode";

        // Signed payload: timestamp + method + endpoint + query
        String signatureMessage = timestamp + "GET" + endpoint + parameters;
        // Example: timestamp "1000" and symbol "X" produce the signed text
        // "1000GET/api/v2/position/getMarginMode?symbol=X", which is signed with the secret key.
        String signature = OrdersRepository.hmacSha256Base64(signatureMessage, secretKey);
        String url = "https://api-futures.kucoin.com" + endpoint + parameters;
        Observable marginModeObservable = repository.getApiService(true).getMarginMode(apiKey, signature, timestamp, apiPassphrase, url);

        if (marginModeObservable != null) {
            marginModeObservable.subscribe(new MarginModeResponseSubscriber(this, sub));
        } else {
            // With no observable, the subscriber gets onError with a null throwable instead of a
            // Pair.
            sub.onError(null);
        }
    }

    @Override
    public void call(Object o) {
        // The fetch runs again for each subscription to the Observable.
        fetchMarginMode((Subscriber) o);
    }
}
