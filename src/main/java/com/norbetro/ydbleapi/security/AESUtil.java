package com.norbetro.ydbleapi.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
public class AESUtil {

    /**
     * AES/ECB/NoPadding; the key is the key string's raw bytes (16 for AES-128) and data must be
     * a multiple of 16 bytes. The output has the length of the input.
     */
    public static byte[] encryptEbc(String key, byte[] data) throws Exception {
        // getBytes() uses the platform charset; init throws unless the key comes to 16, 24 or 32
        // bytes.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(data);
    }
}
