/*
 * Checks whether an API key works by making one signed, read-only balance request and emitting a
 * single APIKeyStatus for that key. On subscription, call hands the subscriber to checkStatus.
 * checkStatus reports a missing key or secret as invalid at once, resolves the account type, and
 * signs a request for the spot, margin or futures account. The matching balance observer then
 * reports a non-null reply as valid and any error as invalid.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginBalanceResponse;

import app.cache.ApiKeyProvider;

import rx.Observable;
import rx.Subscriber;

class ApiKeyStatusFetcher implements Observable.OnSubscribe<APIKeyStatus> {
    /**
     * Account type as passed in and copied into each emitted status; it is package-visible so the
     * balance observers can read it.
     */
    final String accountType;
    private final String apiKey;
    private final String secret;
    /**
     * Echoed in every status so the caller can match the result to its key; the balance observers
     * read it too.
     */
    final int keyId;
    final OrdersRepository ordersRepository;
    private final String passphrase;

    ApiKeyStatusFetcher(OrdersRepository ordersRepository, String apiKey, String secret, int keyId, String accountType, String passphrase) {
        this.ordersRepository = ordersRepository;
        this.apiKey = apiKey;
        this.secret = secret;
        this.keyId = keyId;
        this.accountType = accountType;
        this.passphrase = passphrase;
    }

    public void call(Subscriber<? super APIKeyStatus> subscriber) {
        checkStatus(subscriber);
    }

    public void checkStatus(Subscriber<? super APIKeyStatus> subscriber) {
        String signature;
        // A null or empty key cannot be signed or sent, so the key is reported invalid without any
        // network call. The secret check below works the same way.
        if (this.apiKey == null || this.apiKey.isEmpty()) {
            subscriber.onNext(new APIKeyStatus(this.keyId, this.accountType, false));
            subscriber.onCompleted();
            return;
        }
        if (this.secret == null || this.secret.isEmpty()) {
            subscriber.onNext(new APIKeyStatus(this.keyId, this.accountType, false));
            subscriber.onCompleted();
            return;
        }
        String accountType;
        // The field wins when it is set; only a null or empty field falls back to the account type
        // saved in ApiKeyProvider.
        if (this.accountType != null && !this.accountType.isEmpty()) {
            accountType = this.accountType;
        }
        else {
            accountType = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.ordersRepository)).getAccountType();
        }
        // The comparisons ignore case, so "exchange" also takes the spot branch.
        if (accountType.equalsIgnoreCase("EXCHANGE")) {
            // The prehash is the timestamp followed by the method and path, so a timestamp T gives
            // "TGET/api/v1/accounts". The same timestamp string is sent with the signature, so it
            // is read once and reused.
            String timestamp = this.ordersRepository.getAdjustedTimestamp();
            signature = OrdersRepository.hmacSha256Base64(timestamp + "GET/api/v1/accounts", this.secret);
            Observable<KUCBalanceResponse> account = this.ordersRepository.getKucoinApi(true).fetchSpotAccount(this.apiKey, signature, timestamp, this.passphrase, "https://api.kucoin.com/api/v1/accounts");
            // A null observable means no request was built, so the key is reported invalid instead
            // of leaving the subscriber waiting.
            if (account != null) {
                account.subscribe(new SpotBalanceObserver(this, subscriber));
            }
            else {
                subscriber.onNext(new APIKeyStatus(this.keyId, this.accountType, false));
                subscriber.onCompleted();
            }
        }
        else {
            Object balanceRequest;
            if (accountType.equalsIgnoreCase("MARGIN")) {
                String timestamp = this.ordersRepository.getAdjustedTimestamp();
                signature = OrdersRepository.hmacSha256Base64(timestamp + "GET/api/v1/margin/account", this.secret);
                balanceRequest = this.ordersRepository.getKucoinApi(true).fetchMarginAccount(this.apiKey, signature, timestamp, this.passphrase, "https://api.kucoin.com/api/v1/margin/account");
                if (balanceRequest != null) {
                    ((Observable<KUCMarginBalanceResponse>) balanceRequest).subscribe(new MarginBalanceObserver(this, subscriber));
                }
                else {
                    subscriber.onNext(new APIKeyStatus(this.keyId, this.accountType, false));
                    subscriber.onCompleted();
                }
            }
            else if (accountType.equalsIgnoreCase("FUTURES")) {
                String timestamp = this.ordersRepository.getAdjustedTimestamp();
                // The query string is part of the signed path, so the signed text and the
                // requested path carry the same "?currency=XBT".
                signature = OrdersRepository.hmacSha256Base64(timestamp + "GET/api/v1/account-overview?currency=XBT", this.secret);
                balanceRequest = this.ordersRepository.getKucoinApi(true).fetchFuturesAccountOverview(this.apiKey, signature, timestamp, this.passphrase, "https://api-futures.kucoin.com/api/v1/account-overview?currency=XBT");
                if (balanceRequest != null) {
                    ((Observable<KUCFuturesBalanceResponse>) balanceRequest).subscribe(new FuturesBalanceObserver(this, subscriber));
                }
                else {
                    subscriber.onNext(new APIKeyStatus(this.keyId, this.accountType, false));
                    subscriber.onCompleted();
                }
            }
        }
    }
}
