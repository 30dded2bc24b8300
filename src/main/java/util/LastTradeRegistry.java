/*
 * Looks up last prices in a concurrent map whose keys are the symbol and the trading mode joined
 * by an underscore.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last trade price of each market, by symbol and trading mode. A market with no recorded
 * trade has no price: 0.
 */
public class LastTradeRegistry {

    public static final LastTradeRegistry INSTANCE = new LastTradeRegistry();

    private final Map<String, Double> lastPrices = new ConcurrentHashMap<>();

    public double getLastPrice(String symbol, String tradingMode) {
        Double price = lastPrices.get(symbol + "_" + tradingMode);
        // The null check runs before unboxing, so a missing key gives 0 instead of throwing.
        return price != null ? price : 0;
    }
}
