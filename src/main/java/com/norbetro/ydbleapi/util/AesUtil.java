/*
 * Single-step decryption helper for server data. Any failure is thrown to the caller as an
 * exception, including a wrong key length, bad padding or malformed Base64.
 */
package com.norbetro.ydbleapi.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器下发数据的AES解密
 */
public class AesUtil {

    /**
     * AES/CBC/PKCS5Padding 解密。密钥为key的UTF-8字节（16字节），IV与密钥相同；
     * 密文为标准Base64（用 android.util.Base64，minSdk 22 没有 java.util.Base64），明文为UTF-8。
     *
     * @param cipherText Base64密文
     * @param key        16字节密钥
     * @return 明文
     */
    public static String cbcDecrypt(String cipherText, String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must be 16 bytes and reuses the key bytes. So only a key whose UTF-8 form is
        // exactly 16 bytes passes init; any other length throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
