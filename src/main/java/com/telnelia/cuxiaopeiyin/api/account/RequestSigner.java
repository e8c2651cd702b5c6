/*
 * Builds request signatures from a counter shared by the whole process, plus SDK and session
 * fields read from PayManager and the stored access token. nextSignature bumps the counter before
 * building, so successive calls differ, while buildSignature on its own reuses the current value.
 */
package com.telnelia.cuxiaopeiyin.api.account;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import java.util.concurrent.atomic.AtomicLong;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

public final class RequestSigner {
    private static final AtomicLong counter = new AtomicLong();

    // The counter, then each session value as "length:value".
    public static String buildSignature(Context context) {
        return buildSignature(context, counter.get());
    }

    private static String buildSignature(Context context, long count) {
        UserInfo user = UserInfo.getInstance();
        StringBuilder signature = new StringBuilder();
        signature.append(count).append(':');
        
        String[] parts = {
            UserInfo.userId,
            UserInfo.sid,
            user.name,
            Boolean.toString(user.isLoggedIn()),
            user.token,
            user.guestId,
            user.deviceId,
            String.valueOf(SharedPrefs.get(context, "access_token", ""))
        };
        for (String s : parts) {
            // A null field is written as "0:", so every field still takes a slot.
            if (s == null) {
                s = "";
            }
            // The length prefix keeps fields apart: "ab","c" gives "2:ab1:c" while "a","bc" gives
            // "1:a2:bc".
            signature.append(s.length()).append(':').append(s);
        }
        return signature.toString();
    }

    public static void incrementCounter() {
        counter.incrementAndGet();
    }

    public static String nextSignature(Context context) {
        return buildSignature(context, counter.incrementAndGet());
    }
}
