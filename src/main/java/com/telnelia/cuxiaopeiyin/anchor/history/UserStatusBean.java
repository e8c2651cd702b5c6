/*
 * Holds a user's purchase, coin, ad-removal and sharing status, filled from a fastjson JSONObject.
 * Each field is set only when its key is present, so missing keys keep the Java default of 0 or
 * false. The no-argument constructor leaves every field at its default.
 */
package com.telnelia.cuxiaopeiyin.anchor.history;

import com.alibaba.fastjson.JSONObject;

public class UserStatusBean {
    public int voicePurchaseBit;
    /**
     * 本地语音币数量
     */
    public int localCoinCount;
    public boolean isDelAd;
    public boolean isSharedWeibo;

    public UserStatusBean(JSONObject j){
        if (j.containsKey("voicePurchaseBit")){
            voicePurchaseBit = j.getIntValue("voicePurchaseBit");
        }
        if (j.containsKey("localCoinCount")){
            localCoinCount = j.getIntValue("localCoinCount");
        }
        if (j.containsKey("isDelAd")){
            isDelAd = j.getBooleanValue("isDelAd");
        }
        if (j.containsKey("isSharedWeibo")){
            isSharedWeibo = j.getBooleanValue("isSharedWeibo");
        }
    }

    public UserStatusBean() {
    }
}
