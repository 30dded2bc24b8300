/*
 * Builds a one-shot observable that fetches active open orders for the trading mode read from
 * ApiKeyProvider. Spot and margin modes sign a request to the spot orders endpoint with a trade
 * type. Futures mode signs one to the futures orders endpoint. Each response goes to a
 * mode-specific subscriber along with the credentials and symbol. Missing currency or credentials
 * are reported as a Pair value rather than an error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

import app.cache.ApiKeyProvider;

import rx.Observable;
import rx.Subscriber;

class OpenOrdersLoader implements Observable.OnSubscribe {

    final boolean allSymbols;

    final String baseCurrency;
    final String quoteCurrency;

    final OrdersRepository repository;

    OpenOrdersLoader(OrdersRepository repository, String baseCurrency, boolean allSymbols, String quoteCurrency) {
        this.repository = repository;
        this.baseCurrency = baseCurrency;
        this.allSymbols = allSymbols;
        this.quoteCurrency = quoteCurrency;
    }

    @Override
    public void call(Object o) {
        fetchOpenOrders((Subscriber) o);
    }

    public void fetchOpenOrders(Subscriber subscriber) {
        // Without a base currency no request is made, and an empty list with a null error is
        // emitted.
        if (baseCurrency == null || baseCurrency.isEmpty()) {
            subscriber.onNext(new Pair<>(new ArrayList<>(), null));
            subscriber.onCompleted();
            return;
        }
        String currencyPair = "";
        // Only a single-symbol query filters by symbol. The pair is built by buildSymbol with the
        // upper-cased quote first and base second. If the quote is empty the pair stays empty and
        // all symbols are fetched.
        if (!allSymbols) {
            currencyPair = quoteCurrency != null && !quoteCurrency.isEmpty() && baseCurrency != null && !baseCurrency.isEmpty() ? repository.buildSymbol(quoteCurrency.toUpperCase(), baseCurrency.toUpperCase()) : "";
        }

        String tradingMode = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getTradingMode();
        String apiKey = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getApiKey();
        String apiSecret = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getApiSecret();
        String passphrase = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getPassphrase();

        // Mode names compare case-insensitively. A mode other than EXCHANGE, MARGIN or FUTURES
        // matches no branch and nothing is emitted.
        if (tradingMode.equalsIgnoreCase("EXCHANGE") || tradingMode.equalsIgnoreCase("MARGIN")) {

            // The API trade type is TRADE for EXCHANGE and MARGIN_TRADE for MARGIN.
            String tradeType = tradingMode;
            if (tradingMode.equalsIgnoreCase("EXCHANGE")) tradeType = "TRADE";
            else if (tradingMode.equalsIgnoreCase("MARGIN")) tradeType = "MARGIN_TRADE";

            // All three credentials are required here, while the balance loaders check only key
            // and secret.
            if (apiKey == null || apiKey.isEmpty() ||
                    apiSecret == null || apiSecret.isEmpty() ||
                    passphrase == null || passphrase.isEmpty()) {
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
                return;
            }

            String nonce = repository.getAdjustedTimestamp();

            String params = "?status=active&tradeType=" + tradeType;
            if (currencyPair != null && !currencyPair.isEmpty())
                params = params + "&symbol=" + currencyPair;

            // The query string is part of the signed text, so URL and signature are built from the
            // same params, e.g. nonce N with tradeType TRADE and no symbol signs N +
            // "GET/api/v1/orders?status=active&tradeType=TRADE".
            String signatureMessage = nonce + "GET/api/v1/orders" + params;
            String signature = OrdersRepository.hmacSha256Base64(signatureMessage, apiSecret);
            String finalUrl = "https://api.kucoin.com/api/v1/orders" + params;
            Observable observable = repository.getApi(true).getSpotOpenOrders(apiKey, signature, nonce, passphrase, finalUrl);
            // No schedulers are applied here, so threading follows the observable getApi returns.
            // A null observable is reported through onError with a null throwable.
            if (observable != null)
                observable.subscribe(new SpotOpenOrdersSubscriber(this, subscriber, tradingMode, currencyPair, apiSecret, apiKey, passphrase));
            else
                subscriber.onError(null);
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            if (apiKey == null || apiKey.isEmpty() ||
                    apiSecret == null || apiSecret.isEmpty() ||
                    passphrase == null || passphrase.isEmpty()) {
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getAppContext(repository).getString(R.string.settings_invalid_api_keys_error));
                subscriber.onNext(new Pair<>(null, error));
                subscriber.onCompleted();
                return;
            }
            String nonce = repository.getAdjustedTimestamp();
            // Futures orders take no trade type, only the status filter and the optional symbol.
            String params = "?status=active";
            if (currencyPair != null && !currencyPair.isEmpty())
                params = params + "&symbol=" + currencyPair;
            String signatureMessage = nonce + "GET/api/v1/orders" + params;
            String signature = OrdersRepository.hmacSha256Base64(signatureMessage, apiSecret);
            String finalUrl = "https://api-futures.kucoin.com/api/v1/orders" + params;
            Observable observable = repository.getApi(true).getFuturesOpenOrders(apiKey, signature, nonce, passphrase, finalUrl);
            if (observable != null)
                observable.subscribe(new FuturesOpenOrdersSubscriber(this, subscriber, tradingMode, currencyPair, apiSecret, apiKey, passphrase));
            else
                subscriber.onError(null);
        }
    }
}
