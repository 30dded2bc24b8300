/*
 * Maps the reply carrying socket connection details: a token and a list of instance servers, each
 * with an endpoint. buildSocketUrl joins the first server's endpoint and the token into the
 * address to connect to.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCSocketInfoResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    // First instance server endpoint with the token appended, or "" when none is available
    public String buildSocketUrl() {
        // Each link of the chain is checked, so a missing data object, a missing list or an empty
        // list all end here.
        if (data == null || data.getInstanceServers() == null || data.getInstanceServers().isEmpty())
            return "";

        // Only element 0 is used, and the raw list forces the cast. For endpoint E and token T the
        // result is E?token=T, and a null token is concatenated as the text null.
        return ((InstanceServersResponseObject) data.getInstanceServers().get(0)).getEndpoint() + "?token=" + data.getToken();
    }

    public class DataResponseObject {

        /**
         * The element type lets Gson build InstanceServersResponseObject entries even though
         * getInstanceServers() returns the list raw.
         */
        @SerializedName("instanceServers") private ArrayList<InstanceServersResponseObject> instanceServers;
        @SerializedName("token") private String token;

        public ArrayList getInstanceServers() {
            return instanceServers;
        }

        public String getToken() {
            return token;
        }
    }

    public class InstanceServersResponseObject {
        @SerializedName("endpoint") private String endpoint;

        public String getEndpoint() {
            return endpoint;
        }
    }
}
