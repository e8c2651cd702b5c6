package com.telnelia.cuxiaopeiyin.bl.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's local data: AES/CBC/PKCS5 with a 128-bit key and IV taken from the SHA-256 of
 * the key, so keys of any length work. The byte form is used for the profile file; the text form
 * (Base64 on one line, so several can be stored line by line) for the cache files of samples,
 * charges and coupons. Decrypting text not made with the same key gives "".
 */
public class CipherUtils {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    public static String encrypt(String text, String key) {
        byte[] data = encrypt(text.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.decode(text.trim(), Base64.NO_WRAP);
            return new String(decrypt(data, key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Hex MD5 of a text, e.g. to name a copied file after its source path.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            byte[] aesKey = new byte[16];
            byte[] iv = new byte[16];
            System.arraycopy(digest, 0, aesKey, 0, 16);
            System.arraycopy(digest, 16, iv, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("crypto failed", e);
        }
    }
}
