/*
 * A singleton that answers whether member coupons are turned off, based on the server's coupon
 * switch.
 */
package com.telnelia.cuxiaopeiyin.data.coupon;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

/**
 * Whether member coupons are off: the server's coupon switch is not set.
 */
public class CouponState {
    private static CouponState instance;
    private final Context context;

    private CouponState(Context context) {
        // Holds the application context when one exists, so the singleton keeps no Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CouponState getInstance(Context context) {
        if (instance == null) {
            instance = new CouponState(context);
        }
        return instance;
    }

    public boolean isDisabled() {
        // RemoteConfig is read on each call, so a changed switch takes effect without rebuilding
        // this object.
        return !RemoteConfig.getInstance(context).getCouponTime();
    }
}
