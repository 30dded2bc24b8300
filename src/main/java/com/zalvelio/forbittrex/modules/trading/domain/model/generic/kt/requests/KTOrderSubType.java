/*
 * An immutable wrapper around a subtype name. The name is its only state and is returned exactly
 * as given, null included.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests;

/**
 * A variant of an order type, such as a stop or trailing stop of a limit order.
 */
public class KTOrderSubType {

    private final String name;

    public KTOrderSubType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
