/*
 * Stand-in for Umeng Share's com.umeng.socialize.PlatformConfig: the WeChat and QQ keys, kept but
 * unused as neither app is installed here.
 */
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setWXFileProvider(String authority) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setQQFileProvider(String authority) {
    }
}
