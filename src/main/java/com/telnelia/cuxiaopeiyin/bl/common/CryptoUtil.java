package com.telnelia.cuxiaopeiyin.bl.common;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's local data files: AES/CBC/PKCS5 with a 128-bit key and IV taken from the
 * SHA-256 of the given key bytes, so keys of any length work. decrypt undoes encrypt with the same
 * key; failures surface as RuntimeException.
 */
public class CryptoUtil {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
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
