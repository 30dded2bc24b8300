/*
 * Carries one leverage value, defaulting to 1.0, plus a margin type string. It offers the leverage
 * as a double, as a plain string, or as a string formatted through LongFormat with two decimals.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import util.LongFormat;

public class LeverageItem {
    double leverage = 1.0d;
    String marginType = "";
    double longLeverage = 0.0d;
    double shortLeverage = 0.0d;

    public LeverageItem() {
    }

    public double getLeverage() {
        return this.leverage;
    }

    public String getFormattedLeverage() {
        return LongFormat.formatDecimal(this.leverage, 2, false);
    }

    /**
     * String.valueOf keeps a decimal part, so a leverage of 20 gives "20.0".
     */
    public String getLeverageAsString() {
        return String.valueOf(this.leverage);
    }

    public double getLongLeverage() {
        return this.longLeverage;
    }

    public String getMarginType() {
        return this.marginType;
    }

    public double getShortLeverage() {
        return this.shortLeverage;
    }

    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    public void setMarginType(String marginType) {
        this.marginType = marginType;
    }

    /**
     * The text is parsed only when LongFormat.isValidNumber accepts it; otherwise leverage keeps
     * its default. So "abc" gives 1.0 and "20" gives 20.0.
     */
    public LeverageItem(String leverageText) {
        if (LongFormat.isValidNumber(leverageText)) {
            this.leverage = Double.valueOf(leverageText).doubleValue();
        }
    }
}
