/*
 * Registers an order for syncing by storing its market, symbol, order type and account as one
 * comma-joined line under its order id in the private "synced_orders" preferences. Every
 * getInstance call builds a new registry, and instances share only the preferences file.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * Registers placed orders whose state is kept in step with the exchange.
 */
class OrderTrackerRegistry {

    private final Context context;

    private OrderTrackerRegistry(Context context) {
        this.context = context;
    }

    static OrderTrackerRegistry getInstance(Context context) {
        return new OrderTrackerRegistry(context);
    }

    void register(String orderId, String market, String symbol, String orderType, double account) {
        // String.valueOf renders the double account with a decimal point, so 3 is stored as "3.0";
        // registering the same order id again overwrites the line, and apply does not wait for the
        // write.
        context.getSharedPreferences("synced_orders", Context.MODE_PRIVATE).edit()
                .putString(orderId, String.join(",", market, symbol, orderType, String.valueOf(account)))
                .apply();
    }
}
