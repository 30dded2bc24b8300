/*
 * Receives the translated text of a server error and passes it to the positions subscriber as a
 * (null, GenericError) pair, then completes that subscriber. It falls back to the untranslated
 * message when the translation is empty or fails.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ErrorMessageObserver extends Subscriber<String> {
    final PositionsObserver positionsObserver;
    private final String originalMessage;

    ErrorMessageObserver(PositionsObserver positionsObserver, String originalMessage) {
        this.positionsObserver = positionsObserver;
        this.originalMessage = originalMessage;
    }

    public void onNext(String text) {
        // A null or empty translation is replaced by the server's own message, so the error still
        // carries text.
        if (text == null || text.isEmpty()) {
            text = this.originalMessage;
        }
        GenericError genericError = new GenericError();
        genericError.setMessage(text);
        this.positionsObserver.subscriber.onNext(new Pair(null, genericError));
        this.positionsObserver.subscriber.onCompleted();
    }

    /**
     * Nothing to do here, because onNext and onError already complete the downstream subscriber.
     */
    public void onCompleted() {
    }

    public void onError(Throwable th) {
        GenericError genericError = new GenericError();
        genericError.setMessage(this.originalMessage);
        this.positionsObserver.subscriber.onNext(new Pair(null, genericError));
        this.positionsObserver.subscriber.onCompleted();
    }
}
