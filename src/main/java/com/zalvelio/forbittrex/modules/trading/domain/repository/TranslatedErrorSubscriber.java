/*
 * Takes the result of translating an order's HTTP error and passes one GenericError Pair, followed
 * by completion, to the subscriber held by an OrderResponseSubscriber. The translated text, an
 * error, or an empty result all lead to the same emission, with the fallback text used whenever no
 * usable translation arrives.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

/**
 * Receives the translated text of an order's HTTP error. Whatever the outcome, the downstream
 * gets an error Pair and then completion.
 */
class TranslatedErrorSubscriber extends Subscriber {
    /**
     * The downstream is reached through its subscriber field, which receives the Pair and the
     * completion.
     */
    final OrderResponseSubscriber responseSubscriber;
    /**
     * Used whenever the translation is null, empty or failed.
     */
    final String fallbackMessage;

    TranslatedErrorSubscriber(OrderResponseSubscriber responseSubscriber, String fallbackMessage) {
        this.responseSubscriber = responseSubscriber;
        this.fallbackMessage = fallbackMessage;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // A failed translation is not passed on as an error; the downstream still gets the
        // fallback message as a normal item.
        emitErrorMessage(null);
    }

    @Override
    public void onNext(Object o) {
        // The item must be a String or null; anything else fails the cast.
        emitErrorMessage((String) o);
    }

    /**
     * A null or empty translation falls back to the untranslated message.
     */
    private void emitErrorMessage(String translatedMessage) {
        GenericError error = new GenericError();
        // Example: "" or null gives the fallback message, while "Saldo insuficiente" is used as it
        // stands.
        error.setMessage(translatedMessage == null || translatedMessage.isEmpty() ? fallbackMessage : translatedMessage);
        // The Pair's first slot is null and the GenericError goes in the second, the same layout
        // subscribeAccountStatus reads, and completion always follows.
        responseSubscriber.subscriber.onNext(new Pair(null, error));
        responseSubscriber.subscriber.onCompleted();
    }
}
