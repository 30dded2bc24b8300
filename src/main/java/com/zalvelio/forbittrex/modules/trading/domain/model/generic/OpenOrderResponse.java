/*
 * Read-only order data held in package-private fields with no constructor. A stopPrice of 0 marks
 * a plain order, and isBuy gives the side.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One open order of a market. A stop order has a stop price above 0, the level that triggers it.
 */
public class OpenOrderResponse {
    double price;
    double stopPrice;
    boolean isBuy;

    public double getPrice() {
        return this.price;
    }

    public double getStopPrice() {
        return this.stopPrice;
    }

    public boolean isBuy() {
        return this.isBuy;
    }
}
