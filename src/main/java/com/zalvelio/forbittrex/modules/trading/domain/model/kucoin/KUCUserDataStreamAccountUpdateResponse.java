/*
 * Maps a balance update for one currency, giving hold, available and total as strings. The fields
 * sit at the top level rather than under a data key, so Gson must be handed the balance object
 * itself.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamAccountUpdateResponse extends KUCAPIResponseBaseObject {

    @SerializedName("hold")
    String hold;
    @SerializedName("available")
    String available;
    @SerializedName("currency")
    String currency;
    @SerializedName("total")
    String total;


    public String getAvailable() {
        return available;
    }

    public String getCurrency() {
        return currency;
    }

    public String getHold() {
        return hold;
    }

    public String getTotal() {
        return total;
    }
}
