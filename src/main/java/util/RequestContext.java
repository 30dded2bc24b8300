/*
 * Exposes one shared instance whose US locale sets the decimal dot and thousands comma for
 * LongFormat.formatPrice, plus an order-kind enum whose only constant is TRAILING_STOP.
 */
package util;

import java.util.Locale;

/**
 * Formatting settings shared by the app, and the kinds of order it knows.
 */
public class RequestContext {

    public static final RequestContext instance = new RequestContext();

    /**
     * Numbers are formatted and sent with a dot as the decimal separator.
     */
    public final Locale locale = Locale.US;

    public enum OrderTypeKind {
        TRAILING_STOP
    }
}
