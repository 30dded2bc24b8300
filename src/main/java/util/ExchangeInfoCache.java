/*
 * Keeps exchange info items in a concurrent map under keys of the form market:symbol, through the
 * single enum constant.
 */
package util;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The app-wide copy of the markets' exchange info, by market type and symbol.
 */
public enum ExchangeInfoCache {
    INSTANCE;

    private final ConcurrentHashMap<String, ExchangeInfoItem> items = new ConcurrentHashMap<>();

    public void store(String symbol, ExchangeInfoItem item, String market) {
        // A later store for the same market and symbol replaces the earlier item.
        items.put(market + ":" + symbol, item);
    }
}
