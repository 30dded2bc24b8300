/*
 * Parses an API-key info reply through Gson, matching fields to JSON keys by their @SerializedName
 * values. The base class supplies the reply code and message. The data object holds the key's
 * details, and this class adds a permission check on top of them.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCAPIKeyInfoResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private AccountInfoResponseObject data;

    /**
     * Returns true only when data and its permission text both exist and that text contains "Spot"
     * or "Futures" as a case-sensitive substring. For example, "General,Futures" gives true, while
     * "General" gives false, as does a reply with no data key.
     */
    public boolean hasSpotOrFuturesPermission(){
        return data != null && data.permission != null && (data.permission.contains("Spot") || data.permission.contains("Futures"));
    }

    public AccountInfoResponseObject getAccountInfo(){
        return data;
    }

    public class AccountInfoResponseObject {

        @SerializedName("apiKey")
        String apiKey;

        @SerializedName("apiVersion")
        String apiVersion;

        @SerializedName("createdAt")
        String createdAt;

        @SerializedName("ipWhitelist")
        String ipWhitelist;

        @SerializedName("isMaster")
        String isMaster;

        public String getPermission() {
            return permission;
        }

        @SerializedName("permission")
        String permission;

        public String getRemark() {
            return remark;
        }

        @SerializedName("remark")
        String remark; //Label of the API

        public String getUid() {
            return uid;
        }

        @SerializedName("uid")
        String uid;

    }

}
