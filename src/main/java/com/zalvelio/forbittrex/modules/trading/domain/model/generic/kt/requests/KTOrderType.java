/*
 * An immutable pair of an order type's name and its RequestContext.OrderTypeKind, fixed at
 * construction. Both are returned exactly as given and may be null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests;

import util.RequestContext;

/**
 * An order type a market offers, and the kind of order it is.
 */
public class KTOrderType {

    private final String name;
    private final RequestContext.OrderTypeKind kind;

    public KTOrderType(String name, RequestContext.OrderTypeKind kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public RequestContext.OrderTypeKind getKind() {
        return kind;
    }
}
