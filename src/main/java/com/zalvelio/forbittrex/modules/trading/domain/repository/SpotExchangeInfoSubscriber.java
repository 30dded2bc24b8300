package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;

import util.LongFormat;
import util.Logger;

/**
 * Rebuilds the spot symbol map, links fiat quote symbols, then chains the futures load. The
 * downstream subscriber gets its result from FuturesExchangeInfoSubscriber, except for a null
 * response or null data.
 */
class SpotExchangeInfoSubscriber extends Subscriber {

    final ExchangeInfoLoader infoLoader;
    final Subscriber subscriber;
    final boolean sandbox;

    SpotExchangeInfoSubscriber(ExchangeInfoLoader loader, Subscriber subscriber, boolean sandbox) {
        this.infoLoader = loader;
        this.subscriber = subscriber;
        this.sandbox = sandbox;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // On the first failure set the flag and load again; afterwards report the error
        if (!OrdersRepository.isUseLocalSource(infoLoader.repository)) {
            // The retry passes the same downstream subscriber, so it still receives one result;
            // loadExchangeInfo sets isBusy again.
            OrdersRepository.setUseLocalSource(infoLoader.repository, true);
            infoLoader.loadExchangeInfo(subscriber);
        } else {
            subscriber.onError(e);
            infoLoader.repository.isBusy = false;
        }
    }

    @Override
    public void onNext(Object o) {
        onExchangeInfo((KUCExchangeInfoResponse) o);
    }

    public void onExchangeInfo(KUCExchangeInfoResponse response) {
        if (response != null && response.getData() != null) {
            // An unsuccessful response is logged and recorded but not returned as an error, and
            // its data is still processed below.
            if (!response.isSuccess()) {
                String details = "";
                try {
                    if (LongFormat.hasValue(response.getMsg()))
                        details += response.getMsg();
                    if (LongFormat.hasValue(response.getCode()))
                        details += " (" + response.getCode() + ")";
                } catch (Exception e) {
                }
                Logger.logError("PERFORM-TIME", "requestExchangeInfo error: " + details);
                Exception error = new Exception("requestExchangeInfoError");
                FirebaseCrashlytics.getInstance().recordException(error);
            }

            // Cleared before rebuilding, so symbols absent from this response don't survive.
            OrdersRepository.getExchangeItems(infoLoader.repository).clear();
            ArrayList<KUCExchangeInfoResponse.InfoResponseObject> allSymbols = response.getData();
            for (KUCExchangeInfoResponse.InfoResponseObject kucExchangeInfoItem : allSymbols) {
                String tradingMarket = kucExchangeInfoItem.getQuoteCurrency(); // Quote currency
                String market = kucExchangeInfoItem.getBaseCurrency(); // Base currency

                ExchangeInfoItem item = new ExchangeInfoItem();
                item.setTradingMarket(tradingMarket);
                item.setMarket(market);
                item.setAllowedDecimals(kucExchangeInfoItem.getBaseIncrementPrecision());
                item.setAllowedPriceDecimals(kucExchangeInfoItem.getPriceIncrementPrecision());
                item.setMinUnits(kucExchangeInfoItem.getBaseIncrement());
                item.setMarginTradingAllowed(kucExchangeInfoItem.isMarginEnabled());
                item.setTickSize(Double.valueOf(kucExchangeInfoItem.getPriceIncrement()));
                item.setLotSize(Double.valueOf(kucExchangeInfoItem.getBaseIncrement()));
                item.setQuoteCurrency(kucExchangeInfoItem.getQuoteCurrency());
                item.setBaseCurrency(kucExchangeInfoItem.getBaseCurrency());
                item.setCoinIcon(market != null ? market.toLowerCase() : "");
                String symbol = kucExchangeInfoItem.getSymbol();
                item.setSymbol(symbol);

                String prettyTradingMarket = tradingMarket;
                // XBT shows as BTC in display names only; symbol and currency fields keep the raw
                // values.
                if (prettyTradingMarket != null) prettyTradingMarket = prettyTradingMarket.replace("XBT", "BTC");
                String prettyMarket = market;
                if (prettyMarket != null) prettyMarket = prettyMarket.replace("XBT", "BTC");

                // Set pretty trading market name
                item.setPrettyTradingMarket(prettyTradingMarket);

                // Set pretty market name
                item.setPrettyMarket(prettyMarket);

                // Set spot
                item.setTradingMode("EXCHANGE");

                item.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(infoLoader.repository)).getCurrencyName(market));

                // Symbols with trading disabled are left out of both the balance map and the
                // registered info.
                if (kucExchangeInfoItem.isEnableTrading()) {
                    String baseCurrency = LongFormat.extractBaseCurrency(symbol);
                    if (baseCurrency != null)
                        OrdersRepository.getBalanceMap(infoLoader.repository).put(baseCurrency, symbol);
                    OrdersRepository.callStoreExchangeInfoItem(infoLoader.repository, symbol, item, "EXCHANGE");
                }
            }

            // Link each market to its USDT symbol
            HashMap<String, ExchangeInfoItem> spotInfo = OrdersRepository.getExchangeItems(infoLoader.repository);
            // Runs after the loop so the balance map holds every symbol from this response. An
            // item whose quote currency is fiat points to its own symbol. Otherwise the key is the
            // normalized coin plus "USDT", e.g. "ETH" gives "ETHUSDT", and a missing key sets
            // null.
            Set set = spotInfo.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                ExchangeInfoItem item = (ExchangeInfoItem) mapEntry.getValue();
                if (item.hasFiatQuoteCurrency()) item.setFiatQuoteSymbol(item.getSymbol());
                else {
                    String symbol = LongFormat.normalizeCoin(item.getCoin()) + "USDT";
                    if (symbol != null)
                        item.setFiatQuoteSymbol(OrdersRepository.getBalanceMap(infoLoader.repository).get(symbol));
                }
            }

            // Sandbox uses another futures host.
            String finalUrl = "https://api-futures.kucoin.com/api/v1/contracts/active";
            if (sandbox)
                finalUrl = "https://api-sandbox-futures.kucoin.com/api/v1/contracts/active";

            // The futures step emits the result and clears isBusy, so nothing is emitted here on
            // success.
            OrdersRepository.callGetFuturesExchangeInfo(infoLoader.repository, finalUrl, infoLoader.refresh).subscribe(new FuturesExchangeInfoSubscriber(this));
        } else {
            // A null response or null data emits the map as it was, since nothing was cleared,
            // with an error that has no message.
            GenericError error = new GenericError();
            subscriber.onNext(new Pair<HashMap<String, ExchangeInfoItem>, GenericError>(OrdersRepository.getExchangeItems(infoLoader.repository), error));
            subscriber.onCompleted();
            infoLoader.repository.isBusy = false;
        }
    }
}
