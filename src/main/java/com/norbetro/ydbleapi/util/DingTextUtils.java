/*
 * Renders bytes as upper-case hex text, two characters per byte.
 */
package com.norbetro.ydbleapi.util;

/**
 * 文本工具
 */
public class DingTextUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串，每字节两位大写字符，无分隔；null 返回空串
     */
    public static String convertToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Shift then mask gives the high nibble for negative bytes too. For example, (byte)
            // 0x9A gives "9A".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
