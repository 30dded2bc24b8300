/*
 * Adapts an OpenPositionResponse into the fields of a market close order. Each getter reads
 * through to the wrapped position when called, so nothing is copied at construction.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A market order that closes the whole of an open position: the opposite side, for its
 * quantity, reduce-only.
 */
public class ClosePositionRequest {

    private final OpenPositionResponse position;

    public ClosePositionRequest(OpenPositionResponse position) {
        this.position = position;
    }

    public ExchangeInfoItem getExchangeInfoItem() {
        return position.getInfoItem();
    }

    public String getSymbol() {
        return position.getSymbol();
    }

    /**
     * The side of the closing order: a long position is closed by selling.
     */
    public boolean isBuy() {
        // Reverses the position's side: a short position (isBuy false) gives true, meaning a buy
        // order closes it.
        return !position.isBuy();
    }

    public double getAmount() {
        return position.getQuantity();
    }

    public double getPrice() {
        // Price and stop price are both 0, because a market order carries neither.
        return 0;
    }

    public double getStopPrice() {
        return 0;
    }

    public String getLeverage() {
        return position.getLeverage();
    }

    public String getOrderType() {
        return "MARKET";
    }

    public String getTriggerPriceType() {
        return null;
    }

    public boolean isIsolated() {
        return position.isIsolated();
    }
}
