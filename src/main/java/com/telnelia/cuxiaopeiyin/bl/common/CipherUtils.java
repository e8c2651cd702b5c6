package com.telnelia.cuxiaopeiyin.bl.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts the text of the app's cache files (samples, charges, coupons) with a key: the result is
 * Base64 on one line, so several can be stored line by line. decrypt gives "" for text that was
 * not made by encrypt with the same key.
 */
public class CipherUtils {

    public static String encrypt(String text, String key) {
        byte[] data = CryptoUtil.encrypt(text.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.decode(text.trim(), Base64.NO_WRAP);
            return new String(CryptoUtil.decrypt(data, key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
