/*
 * Turns Base64 ciphertext from the server back into UTF-8 text. Hashing the key string gives 32
 * bytes and hashing the IV string gives 16, so strings of any length fit AES-256 and its block
 * size. Any failure is logged and returns null, and unwrapKey returns its argument unchanged.
 */
package com.xd.vpn;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what the server sends: Base64 text, AES in CBC mode, the key the SHA-256 of the key
 * string and the IV the MD5 of the IV string.
 */
public class Crypto {

    /**
     * Returns null when the text cannot be decrypted.
     */
    public static String decrypt(String key, String text, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Both digests are taken over UTF-8 bytes, so equal strings always give the same key
            // and IV; a wrong key or IV either fails the padding check, landing in the catch, or
            // yields garbled text.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("Crypto", "decrypt: " + e);
            return null;
        }
    }

    /**
     * The key is handed on as it is given.
     */
    public static String unwrapKey(String key) {
        return key;
    }
}
