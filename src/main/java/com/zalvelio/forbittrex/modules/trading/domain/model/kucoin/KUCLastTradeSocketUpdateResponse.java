/*
 * Holds a last-trade socket update for one symbol, keeping the price as the unparsed string from
 * the message.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KUCLastTradeSocketUpdateResponse {
    @Expose
    @SerializedName("price")
    String price;
    @Expose
    @SerializedName("symbol")
    String symbol;

    /**
     * Returns the price text as received. It is null if the message had no "price" key.
     */
    public String getPrice() {
        return price;
    }

    public String getSymbol() {
        return symbol;
    }
}
