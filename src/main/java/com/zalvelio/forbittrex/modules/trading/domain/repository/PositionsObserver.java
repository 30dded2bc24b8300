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

/**
 * Maps a futures open-positions reply into OpenPositionResponse items and emits one Pair. On
 * success that is the list with a null error; otherwise it is a null list with a GenericError.
 */
class PositionsObserver extends Subscriber<KUCFuturesOpenPositionsResponse> {
    final OpenPositionsFetcher fetcher;
    final Subscriber subscriber;

    PositionsObserver(OpenPositionsFetcher openPositionsFetcher, Subscriber subscriber) {
        this.fetcher = openPositionsFetcher;
        this.subscriber = subscriber;
    }

    public void onNext(KUCFuturesOpenPositionsResponse kUCFuturesOpenPositionsResponse) {
        ArrayList arrayList;
        // A null reply or a null data list is reported as an error with no message. An empty data
        // list yields an empty list, not an error.
        if (kUCFuturesOpenPositionsResponse != null && kUCFuturesOpenPositionsResponse.getData() != null) {
            arrayList = new ArrayList();
            Iterator it = kUCFuturesOpenPositionsResponse.getData().iterator();
            while (it.hasNext()) {
                KUCFuturesOpenPositionsResponse.DataResponseObject dataResponseObject = (KUCFuturesOpenPositionsResponse.DataResponseObject) it.next();
                // A position whose fields fail to parse is dropped, and the rest are still
                // reported.
                try {
                    OpenPositionResponse openPositionResponse = new OpenPositionResponse();
                    String symbol = dataResponseObject.getSymbol();
                    ExchangeInfoItem findExchangeInfo = OrdersRepository.callGetExchangeInfoItem(this.fetcher.repository, symbol, "FUTURES");
                    // Positions whose symbol has no futures exchange info are left out.
                    if (findExchangeInfo != null) {
                        openPositionResponse.setInfoItem(findExchangeInfo);
                        long expireDate = findExchangeInfo.getExpireDate();
                        String tradingMarket = findExchangeInfo.getTradingMarket();
                        String market = findExchangeInfo.getMarket();
                        // The contract name is built from the raw names first, and XBT is renamed
                        // to BTC only afterwards for display.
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
                        double doubleValue = Double.valueOf(dataResponseObject.getUnrealisedPnl()).doubleValue();
                        Double.valueOf(dataResponseObject.getCurrentCost()).doubleValue();
                        double doubleValue2 = Double.valueOf(dataResponseObject.getPosMargin()).doubleValue();
                        double doubleValue3 = Double.valueOf(dataResponseObject.getCurrentQty()).doubleValue();
                        // With contract size applied, the stored quantity is converted through the
                        // contract size instead of being the raw contract count.
                        if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).isContractSizeApplied()) {
                            doubleValue3 = LongFormat.applyContractSize(doubleValue3, findExchangeInfo.getContractSize());
                        }
                        // The reply gives the return on equity as a fraction, so 0.125 becomes
                        // 12.5.
                        double doubleValue4 = Double.valueOf(dataResponseObject.getUnrealisedRoePcnt()).doubleValue() * 100.0d;
                        Double valueOf2 = dataResponseObject.getUnrealisedPnl();
                        double doubleValue5 = Double.valueOf(dataResponseObject.getAvgEntryPrice()).doubleValue();
                        double doubleValue6 = Double.valueOf(dataResponseObject.getMarkPrice()).doubleValue();
                        double doubleValue7 = Double.valueOf(dataResponseObject.getRealisedPnl()).doubleValue();
                        // A positive quantity marks a buy position, while zero or a negative
                        // quantity marks a sell.
                        openPositionResponse.setBuy(doubleValue3 > 0.0d);
                        double d = 0.0d;
                        double d2 = 0.0d;
                        double d3 = 0.0d;
                        MarketSummaryItem marketSummaryItem = null;
                        // Live prices come from the cache entry for the symbol, else from the
                        // entry for base plus quote in upper case, e.g. "btc" and "usdt" give
                        // "BTCUSDT". With no entry, last, bid and ask stay 0.
                        if (!(OrdersRepository.getCachedOrders(this.fetcher.repository) == null || this.fetcher.baseCurrency == null || this.fetcher.quoteCurrency == null)) {
                            String marketKey = this.fetcher.baseCurrency.toUpperCase() + this.fetcher.quoteCurrency.toUpperCase();
                            if (OrdersRepository.getCachedOrders(this.fetcher.repository).containsKey(symbol)) {
                                marketSummaryItem = (MarketSummaryItem) OrdersRepository.getCachedOrders(this.fetcher.repository).get(symbol);
                            } else if (OrdersRepository.getCachedOrders(this.fetcher.repository).containsKey(marketKey)) {
                                marketSummaryItem = (MarketSummaryItem) OrdersRepository.getCachedOrders(this.fetcher.repository).get(marketKey);
                            }
                        }
                        if (marketSummaryItem != null) {
                            d = marketSummaryItem.getLast();
                            d2 = marketSummaryItem.getBid();
                            d3 = marketSummaryItem.getAsk();
                        }
                        openPositionResponse.setLastPrice(d);
                        openPositionResponse.setBestBid(d2);
                        openPositionResponse.setBestAsk(d3);
                        openPositionResponse.setUnrealisedPnl(doubleValue);
                        openPositionResponse.setLimit(doubleValue5);
                        openPositionResponse.setPosMargin(doubleValue2);
                        openPositionResponse.setQuantity(doubleValue3);
                        openPositionResponse.setPnlValue(valueOf2);
                        openPositionResponse.setMarkPrice(doubleValue6);
                        openPositionResponse.setRealisedPnl(doubleValue7);
                        openPositionResponse.setUnrealisedRoePcnt(doubleValue4);
                        openPositionResponse.setAutoDepositMargin(dataResponseObject.isAutoDeposit());
                        // Inverse contracts keep margin in the base market, linear ones in the
                        // trading market.
                        openPositionResponse.setMarginMarket(dataResponseObject.isInverse() ? market : tradingMarket);
                        doubleValue = 0.0d;
                        // Inverse value is quantity divided by mark price, e.g. 100 at 50000 gives
                        // 0.002, and a mark price of 0 leaves the value at 0. Linear value is the
                        // raw current quantity times mark price times the contract multiplier. The
                        // sign is dropped in both cases.
                        if (findExchangeInfo.isInverse()) {
                            if (doubleValue6 > 0.0d) {
                                doubleValue = doubleValue3 / doubleValue6;
                            }
                        } else {
                            // The quantity variable is reused for the multiplier here; the
                            // quantity was already stored above.
                            doubleValue3 = LongFormat.toContractMultiplier(findExchangeInfo.getContractVal());
                            doubleValue = dataResponseObject.getCurrentQty() * dataResponseObject.getMarkPrice() * doubleValue3;
                        }
                        openPositionResponse.setValue(Math.abs(doubleValue));
                        // The real leverage is preferred. If it does not read as a valid number,
                        // the set leverage is used instead.
                        String leverage = String.valueOf(dataResponseObject.getRealLeverage());
                        if (!LongFormat.isValidNumber(leverage)) {
                            leverage = String.valueOf(dataResponseObject.getLeverage());
                        }
                        if (leverage != null && !leverage.isEmpty()) {
                            openPositionResponse.setLeverage(leverage);
                            openPositionResponse.setLiquidationPrice(LongFormat.parseDouble(dataResponseObject.getLiquidationPrice()));
                        }
                        if ("ISOLATED".equalsIgnoreCase(dataResponseObject.getMarginMode())) {
                            openPositionResponse.setIsolated(true);
                        }
                        // Only positions still open are listed, and each gets its close request
                        // prepared before it is added.
                        if (dataResponseObject.isOpen()) {
                            openPositionResponse.createClosePositionRequest();
                            arrayList.add(openPositionResponse);
                        }
                    }
                } catch (Exception e) {
                }
            }
            this.subscriber.onNext(new Pair(arrayList, null));
            this.subscriber.onCompleted();
            return;
        }
        this.subscriber.onNext(new Pair(null, new GenericError()));
        this.subscriber.onCompleted();
    }

    /**
     * Offline failures show the connection error. Non-HTTP failures and unreadable error bodies
     * give an error with no message.
     */
    public void onError(Throwable th) {
        String string;
        GenericError genericError = new GenericError();
        if (NetworkMonitor.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).isConnected()) {
            if (th instanceof HttpException) {
                try {
                    HttpException httpException = (HttpException) th;
                    // A body without a "msg" field throws and ends in the catch below, which emits
                    // an empty error.
                    JSONObject jSONObject = new JSONObject(httpException.response().errorBody().string());
                    string = jSONObject.getString("msg");
                    if (string != null) {
                        // A timestamp rejection is reported as a nonce error, and the repository's
                        // time offset is reset after the error is delivered.
                        if (string.contains("KC-API-TIMESTAMP")) {
                            genericError = new GenericError();
                            genericError.setMessage(OrdersRepository.getAppContext(this.fetcher.repository).getString(R.string.generic_data_error) + " (nonce)");
                            this.subscriber.onNext(new Pair(null, genericError));
                            this.subscriber.onCompleted();
                            this.fetcher.repository.syncServerTime();
                            return;
                        } else if (string.contains("KC-API-KEY") || string.contains("KC-API-SIGN") || string.contains("KC-API-PASSPHRASE")) {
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
                    Observable<String> translate = TranslationService.getInstance(OrdersRepository.getAppContext(this.fetcher.repository)).translate(string, "en", language);
                    if (translate != null) {
                        translate.subscribe(new ErrorMessageObserver(this, string));
                    } else {
                        genericError.setMessage(string);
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
