/*
 * Converts a spot trade-history response into LastTradeItem objects and emits them in reversed
 * order to the downstream subscriber as a Pair with a GenericError. An SSL handshake failure
 * resets the session connection and API clients and reruns FetchTradesOnSubscribe.fetchTrades;
 * other errors emit a null list with an empty error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LastTradeItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCLastTradesResponse;

import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.SSLHandshakeException;

import app.cache.UserSession;

import rx.Subscriber;

class ReversedTradesSubscriber extends Subscriber {

    final FetchTradesOnSubscribe fetch;
    final Subscriber subscriber;

    ReversedTradesSubscriber(FetchTradesOnSubscribe fetchTradesOnSubscribe, Subscriber subscriber) {
        fetch = fetchTradesOnSubscribe;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // The connection and API clients are reset before refetching, so the repeated request runs
        // after the reset.
        if (e instanceof SSLHandshakeException) {//ssl problem
            UserSession.getInstance(OrdersRepository.getAppContext(fetch.repository)).resetConnection();
            OrdersRepository.resetApiClients(fetch.repository);
            fetch.fetchTrades(subscriber);
        } else {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }

    @Override
    public void onNext(Object o) {
        handleReversedTradesResponse((KUCLastTradesResponse) o);
    }

    /**
     * A null response or null data gives an empty list plus an error; an empty data list gives an
     * empty list with no error.
     */
    public void handleReversedTradesResponse(KUCLastTradesResponse response) {
        ArrayList<LastTradeItem> tradesList = new ArrayList<>();
        GenericError error = null;

        if (response == null || response.getData() == null) {
            error = new GenericError();
        } else {
            for (KUCLastTradesResponse.LastTradesResponseObject item : response.getData()) {
                LastTradeItem tradeItem = new LastTradeItem();
                tradeItem.setPrice(Double.valueOf(item.getPrice()));
                tradeItem.setSize(Double.valueOf(item.getSize()));
                // Only a side equal to "buy" in any case marks a buy; a null or any other side
                // counts as a sell.
                tradeItem.setBuy(item.getSide() != null && item.getSide().equalsIgnoreCase("buy"));
                tradeItem.setValid(true);
                try {
                    // nanoseconds to milliseconds
                    tradeItem.setTimestamp(Long.valueOf(item.getTime()) / 1000000);
                } catch (Exception dateError) {
                    dateError.printStackTrace();
                }

                tradesList.add(tradeItem);
            }
        }

        // Flips the response order; after an error the list is empty and nothing changes.
        Collections.reverse(tradesList);

        subscriber.onNext(new Pair<>(tradesList, error));
        subscriber.onCompleted();
    }
}
