/*
 * Turns the margin-mode reply into a Pair holding a LeverageItem or a GenericError, sent to the
 * subscriber passed to MarginModeFetch. A successful reply gives the repository's leverage for the
 * symbol plus CROSS or ISOLATED, and the same label is written to the repository's lastMessage.
 * Errors are mapped from the HTTP status and the JSON msg field, and timestamp rejections also
 * trigger a server-time resync.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import app.cache.ApiKeyProvider;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCMarginModeTypeResponse;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class MarginModeResponseSubscriber extends Subscriber {
    final MarginModeFetch marginModeFetch;
    final Subscriber subscriber;

    MarginModeResponseSubscriber(MarginModeFetch marginModeFetch, Subscriber subscriber) {
        this.marginModeFetch = marginModeFetch;
        this.subscriber = subscriber;
    }

    public void handleMarginModeResponse(KUCMarginModeTypeResponse source )
    {
        // Leverage is looked up with the settlement currency when it is non-empty, otherwise with
        // the account's default currency. buildSymbol below still receives the raw settlement
        // currency.
        String currency = (marginModeFetch.settlementCurrency != null && marginModeFetch.settlementCurrency.isEmpty() == false) ? marginModeFetch.settlementCurrency : ApiKeyProvider.getInstance(OrdersRepository.getAppContext(marginModeFetch.repository)).getDefaultCurrency();

        LeverageItem leverageItem = new LeverageItem();
        String symbol = marginModeFetch.repository.buildSymbol(marginModeFetch.baseCurrency, marginModeFetch.quoteCurrency, marginModeFetch.settlementCurrency);
        leverageItem.setLeverage(marginModeFetch.repository.getLeverage(symbol, currency));
        // The comparison ignores case, so "Cross" maps to CROSS. A null reply, missing data or any
        // other mode maps to ISOLATED.
        if (source != null && source.getData() != null && "cross".equalsIgnoreCase(source.getData().getMarginMode())) {
            leverageItem.setMarginType("CROSS");
            marginModeFetch.repository.lastMessage = "CROSS";
        } else {
            leverageItem.setMarginType("ISOLATED");
            marginModeFetch.repository.lastMessage = "ISOLATED";
        }

        subscriber.onNext(new Pair(leverageItem, null));
        subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        try {
            if (e instanceof HttpException) {
                HttpException exception = (HttpException) e;
                // HTTP 429 is answered from the status alone with code ERROR_CODE_0429, and the
                // body is never read.
                if (exception.code() == 429) {
                    error = new GenericError("ERROR_CODE_0429");
                    error.setMessage(OrdersRepository.getAppContext(marginModeFetch.repository).getString(R.string.too_many_api_requests_error_text));
                } else {
                    // A missing body, invalid JSON or missing msg throws, and the catch below
                    // swallows it, so the error is emitted with no message.
                    String errorBody = exception.response().errorBody().string();
                    JSONObject json = new JSONObject(errorBody);
                    String msg = json.getString("msg");

                    if (msg != null) {
                        // A timestamp rejection emits a "(nonce)" error and then resyncs server
                        // time. The return skips the final emission below so the subscriber gets
                        // only one Pair.
                        if (msg.contains("KC-API-TIMESTAMP")) {
                                error = new GenericError();
                                error.setMessage(OrdersRepository.getAppContext(marginModeFetch.repository).getString(R.string.generic_data_error) + " (nonce)");
                                subscriber.onNext(new Pair(null, error));
                                subscriber.onCompleted();

                                marginModeFetch.repository.syncServerTime();
                                return;
                        } else if (msg.contains("KC-API-KEY") || msg.contains("KC-API-SIGN") || msg.contains("KC-API-PASSPHRASE")) {
                            error = new GenericError();
                            error.setMessage(OrdersRepository.getAppContext(marginModeFetch.repository).getString(R.string.settings_invalid_api_keys_error));
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();

                            return;
                        }
                    }

                    // A msg mentioning trading activation is replaced by the
                    // missing-margin-account text, and any other msg is shown as received.
                    if (msg != null && msg.contains("To activate trading")) {
                        error.setMessage(OrdersRepository.getAppContext(marginModeFetch.repository).getString(R.string.margin_account_not_exist_message_error));
                    } else {
                        error.setMessage(msg);
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Reached for 429, other HTTP messages, parse failures and errors that are not HTTP
        // errors. For the last two, the message stays unset.
        subscriber.onNext(new Pair(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object response) {
        handleMarginModeResponse(((KUCMarginModeTypeResponse) response));
    }
}
