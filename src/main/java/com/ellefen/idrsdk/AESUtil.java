/*
 * Builds the Api-Token header value by encrypting the app key and the current time in milliseconds
 * with AES in ECB mode, then encoding the result as Base64 without line breaks.
 */
package com.ellefen.idrsdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the Api-Token header that every cloud call carries.
 */
final class AESUtil {

    static final String APP_KEY = "ellefen-idr-demo";
    // 16 bytes: AES-128
    static final String APP_SECRET = "IdrDemoSecret-16";

    private AESUtil() {

    }

    /**
     * Base64 (no wrap) of AES/ECB/PKCS5Padding over "APP_KEY:currentTimeMillis".
     */
    static String genAPIToken() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "AES"));
            String plain = APP_KEY + ":" + System.currentTimeMillis();
            // With a 16-character key and a 13-digit time, the text is 30 bytes; padding brings it
            // to 32 bytes, which Base64 turns into 44 characters.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }
}
