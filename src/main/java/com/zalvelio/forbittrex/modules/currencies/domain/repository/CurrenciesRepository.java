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
}
