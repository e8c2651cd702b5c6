/*
 * Stand-in for the Aliyun number-auth SDK's com.mobile.auth.gatewayauth.PnsReporter (SDK logging).
 */
package com.mobile.auth.gatewayauth;

public class PnsReporter {

    public void setLoggerEnable(boolean enable) {
    }
}
