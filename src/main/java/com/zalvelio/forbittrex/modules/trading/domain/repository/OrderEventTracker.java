/*
 * Records a placed order in the private "order_events" preferences as one comma-joined line
 * holding its symbol, market, side, type, price, quantity, stop price and position index, keyed by
 * the order id. getInstance makes a new tracker on every call, and the Context is the only state
 * it holds.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * The log of the orders the user placed, by order id.
 */
class OrderEventTracker {

    private final Context context;

    private OrderEventTracker(Context context) {
        this.context = context;
    }

    static OrderEventTracker getInstance(Context context) {
        return new OrderEventTracker(context);
    }

    void logOrder(String orderId, String symbol, String market, String side, String orderType, String price,
                  String quantity, String stopPrice, int positionIdx) {
        // Fields are joined with bare commas and nothing is escaped, so a comma inside a field
        // looks the same as a separator; String.join writes a null field as "null", a repeated
        // order id replaces the earlier line, and apply writes to disk asynchronously.
        context.getSharedPreferences("order_events", Context.MODE_PRIVATE).edit()
                .putString(orderId, String.join(",", symbol, market, side, orderType, price, quantity, stopPrice,
                        String.valueOf(positionIdx)))
                .apply();
    }
}
