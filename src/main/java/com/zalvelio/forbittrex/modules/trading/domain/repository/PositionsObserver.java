/*
 * Converts the futures positions reply into OpenPositionResponse objects. It emits either (list,
 * null) or (null, GenericError) to the fetcher's subscriber. onNext joins each raw position with
 * exchange info from the repository, optional contract-size scaling and cached market prices.
 * onError turns a failure into a user message based on connectivity and the server's msg field,
 * and may hand translation to ErrorMessageObserver. Each path completes the downstream subscriber,
 * either here or through that observer.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCFuturesOpenPositionsResponse;

import app.cache.ApiKeyProvider;
import app.cache.UserSession;

import network.NetworkMonitor;

import translation.TranslationService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import util.LongFormat;

class PositionsObserver extends Subscriber<KUCFuturesOpenPositionsResponse> {
    final OpenPositionsFetcher fetcher;
    /**
     * Package-visible so ErrorMessageObserver can emit to it and complete it.
     */
    final Subscriber subscriber;

    PositionsObserver(OpenPositionsFetcher openPositionsFetcher, Subscriber subscriber) {
        this.fetcher = openPositionsFetcher;
        this.subscriber = subscriber;
    }

    public void onNext(KUCFuturesOpenPositionsResponse response) {
        ArrayList positions;
        // A missing body or data list is reported as an error pair. An empty data list instead
        // yields an empty list with no error.
        if (response != null && response.getData() != null) {
            positions = new ArrayList();
            Iterator it = response.getData().iterator();
            while (it.hasNext()) {
                KUCFuturesOpenPositionsResponse.DataResponseObject dataResponseObject = (KUCFuturesOpenPositionsResponse.DataResponseObject) it.next();
                try {
                    OpenPositionResponse openPositionResponse = new OpenPositionResponse();
                    String symbol = dataResponseObject.getSymbol();
                    // Looks up the symbol in the FUTURES exchange info. A position with no entry
                    // is left out of the result.
                    ExchangeInfoItem exchangeInfo = OrdersRepository.callGetExchangeInfoItem(this.fetcher.repository, symbol, "FUTURES");
                    if (exchangeInfo != null) {
                        openPositionResponse.setInfoItem(exchangeInfo);
                        long expireDate = exchangeInfo.getExpireDate();
                        String tradingMarket = exchangeInfo.getTradingMarket();
                        String market = exchangeInfo.getMarket();
                        // The contract name is built before XBT is rewritten, so
                        // formatContractName sees the raw spelling. The displayed names use BTC,
                        // so "XBTUSDTM" becomes "BTCUSDTM".
                        String contractName = this.fetcher.repository.formatContractName(tradingMarket, market, expireDate);
                        if (market != null) {
                            market = market.replace("XBT", "BTC");
                        }
                        if (tradingMarket != null) {
                            tradingMarket = tradingMarket.replace("XBT", "BTC");
                        }
                        if (contractName != null) {
                            contractName = contractName.replace("XBT", "BTC");
                        }
                        openPositionResponse.setTradingMarket(tradingMarket);
                        openPositionResponse.setExchange(contractName);
                        openPositionResponse.setSymbol(symbol);
                        double unrealisedPnl = dataResponseObject.getUnrealisedPnl();
                        double posMargin = dataResponseObject.getPosMargin();
                        double quantity = dataResponseObject.getCurrentQty();
                        // When contract size is applied, the count is scaled by the instrument's
                        // contract size. Later uses of quantity, including the side and the
                        // inverse value, see the scaled figure.
                        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).isContractSizeApplied()) {
                            quantity = LongFormat.applyContractSize(quantity, exchangeInfo.getContractSize());
                        }
                        // Scaled by 100, so a reported 0.125 is stored as 12.5.
                        double unrealisedRoePcnt = dataResponseObject.getUnrealisedRoePcnt() * 100.0d;
                        double avgEntryPrice = dataResponseObject.getAvgEntryPrice();
                        double markPrice = dataResponseObject.getMarkPrice();
                        double realisedPnl = dataResponseObject.getRealisedPnl();
                        // The side comes from the sign: only a positive quantity is marked as a
                        // buy.
                        openPositionResponse.setBuy(quantity > 0.0d);
                        double lastPrice = 0.0d;
                        double bestBid = 0.0d;
                        double bestAsk = 0.0d;
                        MarketSummaryItem marketSummaryItem = null;
                        // Prices come only from the cached summaries, looked up by symbol first
                        // and then by upper-case base+quote. For example, "btc" and "usdt" give
                        // "BTCUSDT". With no cache, no currencies or no match, all three prices
                        // stay 0.
                        if (!(OrdersRepository.getCachedOrders(this.fetcher.repository) == null || this.fetcher.baseCurrency == null || this.fetcher.quoteCurrency == null)) {
                            String marketKey = this.fetcher.baseCurrency.toUpperCase() + this.fetcher.quoteCurrency.toUpperCase();
                            if (OrdersRepository.getCachedOrders(this.fetcher.repository).containsKey(symbol)) {
                                marketSummaryItem = (MarketSummaryItem) OrdersRepository.getCachedOrders(this.fetcher.repository).get(symbol);
                            } else if (OrdersRepository.getCachedOrders(this.fetcher.repository).containsKey(marketKey)) {
                                marketSummaryItem = (MarketSummaryItem) OrdersRepository.getCachedOrders(this.fetcher.repository).get(marketKey);
                            }
                        }
                        if (marketSummaryItem != null) {
                            lastPrice = marketSummaryItem.getLast();
                            bestBid = marketSummaryItem.getBid();
                            bestAsk = marketSummaryItem.getAsk();
                        }
                        openPositionResponse.setLastPrice(lastPrice);
                        openPositionResponse.setBestBid(bestBid);
                        openPositionResponse.setBestAsk(bestAsk);
                        openPositionResponse.setUnrealisedPnl(unrealisedPnl);
                        openPositionResponse.setLimit(avgEntryPrice);
                        openPositionResponse.setPosMargin(posMargin);
                        openPositionResponse.setQuantity(quantity);
                        // Unrealised PnL fills both its own field and the PnL value.
                        openPositionResponse.setPnlValue(unrealisedPnl);
                        openPositionResponse.setMarkPrice(markPrice);
                        openPositionResponse.setRealisedPnl(realisedPnl);
                        openPositionResponse.setUnrealisedRoePcnt(unrealisedRoePcnt);
                        openPositionResponse.setAutoDepositMargin(dataResponseObject.isAutoDeposit());
                        // This uses the position's inverse flag, while the value below uses the
                        // instrument's flag.
                        openPositionResponse.setMarginMarket(dataResponseObject.isInverse() ? market : tradingMarket);
                        double value = 0.0d;
                        // The inverse value is the possibly scaled quantity divided by the mark
                        // price, so 1000 / 50000 gives 0.02. A mark price of 0 or below leaves the
                        // value at 0. The linear value uses the raw count times the mark price
                        // times the multiplier, so -3 × 2000 × 0.01 gives -60, stored as 60.
                        if (exchangeInfo.isInverse()) {
                            if (markPrice > 0.0d) {
                                value = quantity / markPrice;
                            }
                        } else {
                            double multiplier = LongFormat.toContractMultiplier(exchangeInfo.getContractVal());
                            value = dataResponseObject.getCurrentQty() * dataResponseObject.getMarkPrice() * multiplier;
                        }
                        openPositionResponse.setValue(Math.abs(value));
                        // Real leverage is preferred. When its string form fails
                        // LongFormat.isValidNumber, the nominal leverage is used instead.
                        String leverage = String.valueOf(dataResponseObject.getRealLeverage());
                        if (!LongFormat.isValidNumber(leverage)) {
                            leverage = String.valueOf(dataResponseObject.getLeverage());
                        }
                        // The liquidation price is set only together with the leverage and is
                        // parsed from the server's string.
                        if (leverage != null && !leverage.isEmpty()) {
                            openPositionResponse.setLeverage(leverage);
                            openPositionResponse.setLiquidationPrice(LongFormat.parseDouble(dataResponseObject.getLiquidationPrice()));
                        }
                        if ("ISOLATED".equalsIgnoreCase(dataResponseObject.getMarginMode())) {
                            openPositionResponse.setIsolated(true);
                        }
                        // Only positions flagged open are returned, and each gets its close
                        // request prepared before it is added.
                        if (dataResponseObject.isOpen()) {
                            openPositionResponse.createClosePositionRequest();
                            positions.add(openPositionResponse);
                        }
                    }
                } catch (Exception e) {
                }
            }
            this.subscriber.onNext(new Pair(positions, null));
            this.subscriber.onCompleted();
            return;
        }
        this.subscriber.onNext(new Pair(null, new GenericError()));
        this.subscriber.onCompleted();
    }

    public void onError(Throwable th) {
        String message;
        GenericError genericError = new GenericError();
        // The server body is examined only while the network monitor reports a connection.
        // Offline, the result gets the connection error text.
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).isConnected()) {
            if (th instanceof HttpException) {
                try {
                    HttpException httpException = (HttpException) th;
                    // org.json's getString throws when "msg" is absent, and the catch below turns
                    // that into a GenericError with no message.
                    JSONObject json = new JSONObject(httpException.response().errorBody().string());
                    message = json.getString("msg");
                    if (message != null) {
                        // The error is emitted and completed first, then syncServerTime runs, so
                        // the result does not wait for the sync.
                        if (message.contains("KC-API-TIMESTAMP")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.fetcher.repository).getString(R.string.generic_data_error) + " (nonce)");
                            this.subscriber.onNext(new Pair(null, genericError));
                            this.subscriber.onCompleted();
                            this.fetcher.repository.syncServerTime();
                            return;
                        } else if (message.contains("KC-API-KEY") || message.contains("KC-API-SIGN") || message.contains("KC-API-PASSPHRASE")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.fetcher.repository).getString(R.string.settings_invalid_api_keys_error));
                            this.subscriber.onNext(new Pair(null, genericError));
                            this.subscriber.onCompleted();
                            return;
                        }
                    }
                    // Any other server message is translated from English into the session
                    // language before being shown; without a translation it is shown as it is.
                    String language = UserSession.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).getLanguage();
                    Observable<String> translate = TranslationService.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).translate(message, "en", language);
                    // When translation is available, completion is left to ErrorMessageObserver;
                    // otherwise the untranslated message is emitted here.
                    if (translate != null) {
                        translate.subscribe(new ErrorMessageObserver(this, message));
                    } else {
                        genericError.setMessage(message);
                        this.subscriber.onNext(new Pair(null, genericError));
                        this.subscriber.onCompleted();
                    }
                    return;
                } catch (Exception e) {
                    this.subscriber.onNext(new Pair(null, genericError));
                    this.subscriber.onCompleted();
                    return;
                }
            }
            // A failure that is not an HTTP error, while online, yields a GenericError with no
            // message.
            this.subscriber.onNext(new Pair(null, genericError));
            this.subscriber.onCompleted();
            return;
        }
        genericError.setMessage(OrdersRepository.getAppContext(this.fetcher.repository).getString(R.string.connection_error));
        this.subscriber.onNext(new Pair(null, genericError));
        this.subscriber.onCompleted();
    }

    public void onCompleted() {
    }
}
