/*
 * Fetches recent public trades for one instrument and hands them to an Rx subscriber. fetchTrades
 * resolves the market, builds the instrument symbol through the repository and, for a futures
 * market, reads the futures trade-history endpoint through TradesSubscriber; every other market
 * reads the spot history endpoint through ReversedTradesSubscriber. Both converters emit a Pair of
 * trade list and error, and call fetchTrades again with the same downstream subscriber after an
 * SSL handshake failure.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import rx.Observable;
import rx.Subscriber;

import app.cache.ApiKeyProvider;

class FetchTradesOnSubscribe implements Observable.OnSubscribe {
    public FetchTradesOnSubscribe(OrdersRepository ordersRepository, String requestedMarket,
                                  String symbolBase,
                                  String symbolQuote) {
        repository = ordersRepository;
        this.requestedMarket = requestedMarket;
        this.symbolBase = symbolBase;
        this.symbolQuote = symbolQuote;
    }

    final OrdersRepository repository;

    final String symbolBase, symbolQuote, requestedMarket;

    @Override
    public void call(Object o) {
        fetchTrades((Subscriber) o);
    }

    public void fetchTrades(Subscriber subscriber) {
        String market;

        // An empty requested market counts as absent, so the stored selection is used.
        if (requestedMarket != null && !requestedMarket.isEmpty()) {
            market = requestedMarket;
        } else {
            // Read on every call, so a refetch after an SSL reset sees the selection current at
            // that time.
            market = ApiKeyProvider.getInstance(OrdersRepository.getAppContext(repository)).getSelectedMarket();
        }

        String requestedInstrument = repository.buildSymbol(symbolBase, symbolQuote, market);

        // The match ignores case, so "futures" or "Futures" also take this branch.
        if(market.equalsIgnoreCase("FUTURES")) {
            String requestString =
                    String.format("https://api-futures.kucoin.com/api/v1/trade/history?symbol=%1$s", requestedInstrument);
            Observable fetchStream =
                    repository.getPublicApi().getLastTrades(requestString);

            if(fetchStream != null) {
                fetchStream.subscribe(new TradesSubscriber(this, subscriber));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        } else {
            String requestString =
                    String.format("https://api.kucoin.com/api/v1/market/histories?symbol=%1$s", requestedInstrument);
            Observable fetchStream =
                    repository.getPublicApi().getLastTrades(requestString);

            if(fetchStream != null) {
                fetchStream.subscribe(new ReversedTradesSubscriber(this, subscriber));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        }

    }
}
