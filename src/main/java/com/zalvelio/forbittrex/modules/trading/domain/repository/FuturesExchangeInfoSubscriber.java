/*
 * Second stage of the symbol load, subscribed by SpotExchangeInfoSubscriber with itself as parent.
 * It reuses the parent's downstream subscriber and loader. It rebuilds the repository's futures
 * map from the active contract list and indexes futures symbols by base currency. It then links
 * each item to a USDT symbol. Finally it emits the spot map the parent built and clears the
 * repository's busy flag.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCExchangeInfoFuturesResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;

import app.cache.ApiKeyProvider;

import util.LongFormat;

class FuturesExchangeInfoSubscriber extends Subscriber {

    final SpotExchangeInfoSubscriber parent;

    FuturesExchangeInfoSubscriber(SpotExchangeInfoSubscriber parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Errors go straight downstream, without the local-source retry the spot stage performs,
        // and the busy flag is released.
        parent.subscriber.onError(e);
        parent.infoLoader.repository.isBusy = false;
    }

    @Override
    public void onNext(Object o) {
        onFuturesExchangeInfo((KUCExchangeInfoFuturesResponse) o);
    }

    public void onFuturesExchangeInfo(KUCExchangeInfoFuturesResponse response) {
        if (response != null) {
            ArrayList<KUCExchangeInfoFuturesResponse.InfoFuturesResponseObject> allSymbols = response.getData();
            if (allSymbols != null) {
                // The map is cleared only when the response has data, so a null response or null
                // data leaves the previous futures items in place.
                OrdersRepository.getFuturesInfoMap(parent.infoLoader.repository).clear();
                for (KUCExchangeInfoFuturesResponse.InfoFuturesResponseObject kucExchangeInfoItem : allSymbols) {
                    String tradingMarket = kucExchangeInfoItem.getQuoteCurrency(); // Quote currency
                    String market = kucExchangeInfoItem.getBaseCurrency(); // Base currency

                    ExchangeInfoItem item = new ExchangeInfoItem();
                    String symbol = kucExchangeInfoItem.getSymbol();
                    item.setTradingMarket(kucExchangeInfoItem.getQuoteCurrency());
                    item.setMarket(kucExchangeInfoItem.getBaseCurrency());
                    // With the fixed-decimals setting, quantity decimals are forced to 0.
                    // Otherwise they come from the contract's multiplier precision.
                    if (ApiKeyProvider.getInstance(OrdersRepository.getAppContext(parent.infoLoader.repository)).isFixedDecimals())
                        item.setAllowedDecimals(0);
                    else
                        item.setAllowedDecimals(kucExchangeInfoItem.getMultiplierPrecision());
                    item.setAllowedPriceDecimals(kucExchangeInfoItem.getTickPrecision());
                    item.setTickSize(Double.valueOf(kucExchangeInfoItem.getTickSize()));
                    item.setLotSize(kucExchangeInfoItem.getLotSize());
                    item.setMinUnits(String.valueOf(kucExchangeInfoItem.getLotSize()));
                    item.setMarginTradingAllowed(false);
                    item.setMultiplier(kucExchangeInfoItem.getMultiplier());
                    item.setSymbol(symbol);
                    item.setSettleCurrency(kucExchangeInfoItem.getSettleCurrency());
                    item.setQuoteCurrency(kucExchangeInfoItem.getQuoteCurrency());
                    item.setBaseCurrency(kucExchangeInfoItem.getBaseCurrency());
                    item.setInverse(kucExchangeInfoItem.isInverse());
                    item.setCoinIcon(market != null ? market.toLowerCase() : "");
                    item.setMaxLeverage(kucExchangeInfoItem.getMaxLeverage());
                    item.setTakerFee(kucExchangeInfoItem.getTakerFeeRate());

                    // Contracts without an expiry date are perpetual
                    String expDateFormatted = "(Perpetual)";
                    String expDateFormattedSmall = "(Perp.)";
                    // A non-empty raw expiry is parsed as a long. Any non-zero value replaces both
                    // the long and the short label with the same date in parentheses, from the
                    // repository's short date format. An empty or null expiry stores 0.
                    Long expireDate = 0l;
                    if (kucExchangeInfoItem.getExpireDate() != null && !kucExchangeInfoItem.getExpireDate().isEmpty()) {
                        expireDate = Long.valueOf(kucExchangeInfoItem.getExpireDate());
                        if (expireDate != 0l) {
                            try {
                                // The raw value is already in milliseconds, as Date takes it. A
                                // formatting failure keeps the perpetual labels.
                                Date date = new Date(expireDate);
                                expDateFormatted = "(" + OrdersRepository.getShortDateFormat(parent.infoLoader.repository).format(date) + ")";
                                expDateFormattedSmall = expDateFormatted;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    item.setExpireDate(expireDate);
                    item.setMarketTag(expDateFormatted);
                    item.setMarketShortTag(expDateFormattedSmall);
                    // contractVal keeps the raw multiplier as text while contractSize treats -1 as
                    // 1, e.g. a multiplier of -1 gives contractVal "-1.0" and contractSize 1.0.
                    double multiplier = kucExchangeInfoItem.getMultiplier();
                    item.setContractVal(String.valueOf(multiplier));
                    if (multiplier == -1)
                        multiplier = 1.0;
                    item.setContractSize(multiplier);
                    item.setSymbol(symbol);

                    // Both pretty names swap XBT for BTC anywhere in the code, e.g. quote "XBT"
                    // shows as "BTC". Null names stay null.
                    String prettyTradingMarket = tradingMarket;
                    if (prettyTradingMarket != null)
                        prettyTradingMarket = prettyTradingMarket.replace("XBT", "BTC");
                    String prettyMarket = market;
                    if (prettyMarket != null) prettyMarket = prettyMarket.replace("XBT", "BTC");

                    // Set pretty trading market name
                    item.setPrettyTradingMarket(prettyTradingMarket);

                    // Set pretty market name
                    item.setPrettyMarket(prettyMarket);

                    // Every item built here is tagged FUTURES, matching the mode passed when it is
                    // stored below.
                    item.setTradingMode("FUTURES");

                    item.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getAppContext(parent.infoLoader.repository)).getCurrencyName(market));

                    item.setOrderTypes(new ArrayList<>());

                    // The base index keeps one symbol per base currency, so a later contract in
                    // the list with the same base replaces the earlier one.
                    OrdersRepository.callStoreExchangeInfoItem(parent.infoLoader.repository, symbol, item, "FUTURES");
                    if (LongFormat.extractBaseCurrency(symbol) != null)
                        OrdersRepository.getFuturesSymbolsByBase(parent.infoLoader.repository).put(LongFormat.extractBaseCurrency(symbol), symbol);
                }

                // Link each market to its USDT symbol
                HashMap<String, ExchangeInfoItem> futuresInfo = OrdersRepository.getFuturesInfoMap(parent.infoLoader.repository);
                Set set = futuresInfo.entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    ExchangeInfoItem item = (ExchangeInfoItem) mapEntry.getValue();
                    // Runs after the loop, so the base index holds every contract from this
                    // response. Fiat-quoted items point to their own symbol. Others look up the
                    // normalized coin plus "USDT" in the base index, e.g. "ETH" gives key
                    // "ETHUSDT", and get null when no entry has that key.
                    if (item.hasFiatQuoteCurrency()) item.setFiatQuoteSymbol(item.getSymbol());
                    else {
                        String symbol = LongFormat.normalizeCoin(item.getCoin()) + "USDT";
                        item.setFiatQuoteSymbol(OrdersRepository.getFuturesSymbolsByBase(parent.infoLoader.repository).getOrDefault(symbol, null));
                    }
                }
            }
        }

        // Emits the spot map, not the futures map, with a null error, even when the response or
        // its data was null. The futures items are reached through the repository.
        HashMap<String, ExchangeInfoItem> spotInfo = OrdersRepository.getExchangeItems(parent.infoLoader.repository);
        parent.subscriber.onNext(new Pair<>(spotInfo, null));
        parent.subscriber.onCompleted();
        parent.infoLoader.repository.isBusy = false;
    }
}
