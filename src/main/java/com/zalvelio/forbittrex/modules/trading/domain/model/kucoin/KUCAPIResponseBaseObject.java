/*
 * Holds the code and msg fields shared by the reply classes that extend it, and decides from the
 * code alone whether a reply counts as success.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCAPIResponseBaseObject {

    @SerializedName("code")
    private String code;

    @SerializedName("msg")
    private String msg;

    public String getCode(){
        return code;
    }

    public String getMsg(){
        return msg;
    }

    /**
     * Only the code text "200000" succeeds. A null code, as left by a reply without that key,
     * returns false.
     */
    public boolean isSuccess(){
        return (code != null && code.equalsIgnoreCase("200000"));
    }

    public void setMsg(String msg){
        this.msg = msg;
    }

}
