/*
 * Receives the translation of a failed sell-order message and passes it on as a failed result. A
 * null or empty translation, or a failed translation, falls back to the raw message given at
 * construction. Each value or error ends with the sell placement's subscriber getting one Pair
 * with a null result and a GenericError, then completion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class SellErrorTranslationSubscriber extends Subscriber  {
    /**
     * Holds the caller's subscriber that receives the error.
     */
    final SellOrderPlacement sellOrderPlacement;
    final String fallbackMessage;

    SellErrorTranslationSubscriber(SellOrderPlacement sellOrderPlacement, String fallbackMessage) {
        this.sellOrderPlacement = sellOrderPlacement;
        this.fallbackMessage = fallbackMessage;
    }

    public void emitErrorMessage(String translatedMessage)
    {
        // Example: a null translation becomes the raw message, which may itself be null.
        String errorMessage = (translatedMessage == null || translatedMessage.isEmpty()) ? fallbackMessage : translatedMessage;
        GenericError error = new GenericError();
        error.setMessage(errorMessage);
        sellOrderPlacement.subscriber.onNext(new Pair(null, error));
        sellOrderPlacement.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        error.setMessage(fallbackMessage);
        sellOrderPlacement.subscriber.onNext(new Pair(null, error));
        sellOrderPlacement.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object object) {
        // The translation result is cast to String, so a value of any other type throws
        // ClassCastException here.
        emitErrorMessage((String) object);
    }
}
