/*
 * Loads the open futures positions and emits them as a Pair. The first part is the list and the
 * second a GenericError. fetchPositions chooses the credentials and installs a matching API client
 * on the shared OrdersRepository. It then signs a GET for the positions path and hands the reply
 * to PositionsObserver, which converts and emits it. baseCurrency, quoteCurrency and repository
 * are package-visible because that observer reads them.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenPositionsResponse;

import app.cache.ApiKeyProvider;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

import util.LongFormat;

class OpenPositionsFetcher implements Observable.OnSubscribe<Pair<List<OpenPositionResponse>, GenericError>> {
    private final String apiKey;
    final String baseCurrency;
    /**
     * Optional full credential set. When present it overrides apiKey, secret and passphrase and
     * gets its own API client.
     */
    private final APICredentials credentials;
    private final String passphrase;
    final String quoteCurrency;
    final OrdersRepository repository;
    private final String secret;

    OpenPositionsFetcher(OrdersRepository repository, APICredentials credentials, String apiKey, String secret, String passphrase, String baseCurrency, String quoteCurrency) {
        this.repository = repository;
        this.credentials = credentials;
        this.apiKey = apiKey;
        this.secret = secret;
        this.passphrase = passphrase;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
    }

    public void call(Subscriber<? super Pair<List<OpenPositionResponse>, GenericError>> subscriber) {
        fetchPositions(subscriber);
    }

    public void fetchPositions(Subscriber<? super Pair<List<OpenPositionResponse>, GenericError>> subscriber) {
        // Positions are requested only when the account type is FUTURES or contract size is
        // applied; any other account has no futures positions and gets an empty list.
        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.repository)).getAccountType().equalsIgnoreCase("FUTURES") || ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.repository)).isContractSizeApplied()) {
            // Starts from the constructor strings. Later steps replace all three together, so the
            // key, secret and passphrase come from one source.
            String apiKey = this.apiKey;
            String secret = this.secret;
            String passphrase = this.passphrase;
            if (this.credentials != null) {
                apiKey = this.credentials.getApiKey();
                secret = this.credentials.getApiSecret();
                passphrase = this.credentials.getPassphrase();
                // The client is stored on the repository, not locally, so the request below uses
                // it. A null client ends the fetch with an empty GenericError.
                OrdersRepository.setKucoinApi(this.repository, this.repository.createApi(this.credentials));
                if (OrdersRepository.getKucoinApi(this.repository) == null) {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                    subscriber.onCompleted();
                    return;
                }
            } else {
                // Without explicit credentials, the repository's order client is reused.
                OrdersRepository.setKucoinApi(this.repository, this.repository.getOrderApi());
            }
            // If there is still no key, the fetch falls back to the active credentials from
            // ApiKeyProvider and rebuilds the client for them.
            if (LongFormat.isNullOrEmpty(apiKey)) {
                APICredentials activeCredentials = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.repository)).getActiveCredentials();
                if (activeCredentials != null) {
                    apiKey = activeCredentials.getApiKey();
                    secret = activeCredentials.getApiSecret();
                    passphrase = activeCredentials.getPassphrase();
                    OrdersRepository.setKucoinApi(this.repository, this.repository.createApi(activeCredentials));
                    if (OrdersRepository.getKucoinApi(this.repository) == null) {
                        subscriber.onNext(new Pair<>(null, new GenericError()));
                        subscriber.onCompleted();
                        return;
                    }
                }
            }
            // The timestamp is both signed and sent, so one string serves both. For a timestamp T
            // the prehash is "TGET/api/v1/positions".
            String adjustedTimestamp = this.repository.getAdjustedTimestamp();
            String signature = OrdersRepository.hmacSha256Base64(adjustedTimestamp + "GET/api/v1/positions", secret);
            Observable<KUCFuturesOpenPositionsResponse> positionsObservable = OrdersRepository.getKucoinApi(this.repository).getFuturesOpenPositions(apiKey, signature, adjustedTimestamp, passphrase, "https://api-futures.kucoin.com/api/v1/positions");
            if (positionsObservable != null) {
                positionsObservable.subscribe(new PositionsObserver(this, subscriber));
            } else {
                subscriber.onError(null);
            }
        } else {
            // An empty list with no error means there are no positions, not a failure.
            subscriber.onNext(new Pair<>(new ArrayList<>(), null));
            subscriber.onCompleted();
        }
    }
}
