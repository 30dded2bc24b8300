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

/**
 * Fetches futures open positions with signed credentials, and emits them through PositionsObserver
 * as a pair of list and error.
 */
class OpenPositionsFetcher implements Observable.OnSubscribe<Pair<List<OpenPositionResponse>, GenericError>> {
    private final String apiKey;
    final String baseCurrency;
    private final APICredentials credentials;
    private final String passphrase;
    final String quoteCurrency;
    final OrdersRepository repository;
    private final String secret;

    OpenPositionsFetcher(OrdersRepository ordersRepository, APICredentials aPICredentials, String str, String str2, String str3, String str4, String str5) {
        this.repository = ordersRepository;
        this.credentials = aPICredentials;
        this.apiKey = str;
        this.secret = str2;
        this.passphrase = str3;
        this.baseCurrency = str4;
        this.quoteCurrency = str5;
    }

    public void call(Subscriber<? super Pair<List<OpenPositionResponse>, GenericError>> subscriber) {
        fetchPositions((Subscriber) subscriber);
    }

    public void fetchPositions(Subscriber<? super Pair<List<OpenPositionResponse>, GenericError>> subscriber) {
        // Positions are requested only when the account type is FUTURES or contract size is
        // applied; any other account has no futures positions and gets an empty list.
        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.repository)).getAccountType().equalsIgnoreCase("FUTURES") || ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.repository)).isContractSizeApplied()) {
            String str = this.apiKey;
            String str2 = this.secret;
            String str3 = this.passphrase;
            APICredentials aPICredentials = this.credentials;
            // Credentials passed as an object override the separate key, secret and passphrase
            // strings. The repository's shared API service is rebuilt for them, and if that fails
            // an empty error is emitted.
            if (aPICredentials != null) {
                str = aPICredentials.getApiKey();
                str2 = this.credentials.getApiSecret();
                str3 = this.credentials.getPassphrase();
                OrdersRepository ordersRepository = this.repository;
                OrdersRepository.setKucoinApi(ordersRepository, ordersRepository.createApi(this.credentials));
                if (OrdersRepository.getKucoinApi(this.repository) == null) {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                    subscriber.onCompleted();
                    return;
                }
            } else {
                // Without a credentials object, the default KuCoin service is used with the
                // strings given.
                OrdersRepository ordersRepository = this.repository;
                OrdersRepository.setKucoinApi(ordersRepository, ordersRepository.getOrderApi());
            }
            // When no key is known yet, the active credentials from the key provider are used
            // instead, and the service is rebuilt for them.
            if (LongFormat.isNullOrEmpty(str)) {
                APICredentials activeCredentials = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.repository)).getActiveCredentials();
                if (activeCredentials != null) {
                    str = activeCredentials.getApiKey();
                    str2 = activeCredentials.getApiSecret();
                    str3 = activeCredentials.getPassphrase();
                    OrdersRepository ordersRepository2 = this.repository;
                    OrdersRepository.setKucoinApi(ordersRepository2, ordersRepository2.createApi(activeCredentials));
                    if (OrdersRepository.getKucoinApi(this.repository) == null) {
                        subscriber.onNext(new Pair<>(null, new GenericError()));
                        subscriber.onCompleted();
                        return;
                    }
                }
            }
            // The signature covers the timestamp plus "GET/api/v1/positions" and uses whichever
            // secret was chosen above. Key, secret and passphrase must therefore come from the
            // same source.
            String adjustedTimestamp = this.repository.getAdjustedTimestamp();
            String signPayload = OrdersRepository.hmacSha256Base64(adjustedTimestamp + "GET/api/v1/positions", str2);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("https://api-futures.kucoin.com/api/v1/positions");
            sb2.append("");
            String sb3 = sb2.toString();
            Observable<KUCFuturesOpenPositionsResponse> fetchOpenPositions = OrdersRepository.getKucoinApi(this.repository).getFuturesOpenPositions(str, signPayload, adjustedTimestamp, str3, sb3);
            if (fetchOpenPositions != null) {
                fetchOpenPositions.subscribe(new PositionsObserver(this, subscriber));
            } else {
                subscriber.onError(null);
            }
        } else {
            subscriber.onNext(new Pair<>(new ArrayList<>(), null));
            subscriber.onCompleted();
        }
    }
}
