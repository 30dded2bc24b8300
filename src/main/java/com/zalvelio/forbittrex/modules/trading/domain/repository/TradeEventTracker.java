/*
 * Saves each order placed while trade alerts are on as a comma-joined line of currency id, order
 * name, symbol, price, quantity, side and market, under its order id in the private
 * "tracked_trades" preferences. getInstance builds a new tracker on each call.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * Keeps the orders placed while trade alerts are on, so that their fills can be announced.
 */
class TradeEventTracker {

    private final Context context;

    private TradeEventTracker(Context context) {
        this.context = context;
    }

    static TradeEventTracker getInstance(Context context) {
        return new TradeEventTracker(context);
    }

    void trackOrder(String currencyId, String orderName, String symbol, String price, String quantity,
                    String side, String orderId, String market) {
        // The order id is only the key and is not part of the line; a repeated id replaces the
        // earlier order, nulls are written as "null", and apply saves asynchronously.
        context.getSharedPreferences("tracked_trades", Context.MODE_PRIVATE).edit()
                .putString(orderId, String.join(",", currencyId, orderName, symbol, price, quantity, side, market))
                .apply();
    }
}
