/*
 * Receives the translation of an HTTP error message for a failed buy order and passes it on as a
 * failed result. A null or empty translation, or a failed translation, falls back to the
 * untranslated message given at construction. Each value or error ends with the buy order's
 * subscriber getting one Pair with a null result and a GenericError, then completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class BuyErrorMessageSubscriber extends Subscriber {
    /**
     * Holds the caller's subscriber that receives the error.
     */
    final BuyOrderSubscriber buyOrderSubscriber;
    final String fallbackMessage;

    BuyErrorMessageSubscriber(BuyOrderSubscriber buyOrderSubscriber, String fallbackMessage) {
        this.buyOrderSubscriber = buyOrderSubscriber;
        this.fallbackMessage = fallbackMessage;
    }

    public void emitErrorMessage(String translatedMessage)
    {
        // Example: a translation of "" becomes the original message, so no blank error reaches the
        // caller.
        String errorMessage = (translatedMessage == null || translatedMessage.isEmpty()) ? fallbackMessage : translatedMessage;
        GenericError error = new GenericError();
        error.setMessage(errorMessage);
        buyOrderSubscriber.subscriber.onNext(new Pair(null, error));
        buyOrderSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        error.setMessage(fallbackMessage);
        buyOrderSubscriber.subscriber.onNext(new Pair(null, error));
        buyOrderSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {
        // The translation result is cast to String, so a value of any other type throws
        // ClassCastException here.
        emitErrorMessage(((String) o));
    }
}
