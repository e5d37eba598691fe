/*
 * Encrypts UTF-8 text with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * one-line Base64, or null if any step fails.
 */
package com.evdalio.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description: AES/CBC/PKCS5Padding 加密, 结果为 Base64 (NO_WRAP) 文本
 */
public class AESEncryptor {

    public static String encrypt(String key, String iv, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key and iv strings are used as raw UTF-8 bytes. The key must be 16, 24 or 32
            // bytes and the iv 16 bytes; otherwise init throws and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
