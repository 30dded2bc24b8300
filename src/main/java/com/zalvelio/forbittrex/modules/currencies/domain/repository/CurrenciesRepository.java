/*
 * A lazily created singleton that answers currency lookups without any data behind them: a name is
 * its code, and a rate exists only for two matching codes.
 */
package com.zalvelio.forbittrex.modules.currencies.domain.repository;

import android.content.Context;

/**
 * Names of the currencies the markets trade. The app holds no list of names yet, so a currency
 * is named by its code.
 */
public class CurrenciesRepository {

    private static CurrenciesRepository instance;

    public static synchronized CurrenciesRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CurrenciesRepository();
        }
        return instance;
    }

    public String getCurrencyName(String code) {
        return code;
    }

    /**
     * How many units of one currency buy one unit of the other. The app loads no rates yet, so
     * only a currency against itself has a rate (1); any other pair gives 0, which screens read
     * as no fiat value.
     */
    public double getExchangeRate(String from, String to) {
        // The comparison ignores case, so "usd" to "USD" gives 1 and "USD" to "EUR" gives 0. A
        // null from gives 0 even when to is null too.
        return from != null && from.equalsIgnoreCase(to) ? 1 : 0;
    }
}
