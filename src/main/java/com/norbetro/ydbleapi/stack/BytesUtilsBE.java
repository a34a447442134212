/*
 * Converts between ints and big-endian byte arrays, and between bytes and upper-case hex text.
 * Encoders truncate by casting. Decoders mask each byte with 0xff, so negative bytes read as
 * 0..255.
 */
package com.norbetro.ydbleapi.stack;

/**
 * 大端字节序工具
 */
public class BytesUtilsBE {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    //2字节，高位在前
    public static byte[] shortBytes(int v) {
        // Only the low 16 bits survive. For example, 0x12345 gives {0x23, 0x45}.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    //1字节，取低位
    public static byte[] shortBytes1(int v) {
        return new byte[]{(byte) v};
    }

    //4字节，高位在前
    public static byte[] intBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    //无符号2字节
    public static int getShort(byte hi, byte lo) {
        // The masks stop sign extension. For example, hi 0xFF and lo 0x01 give 65281, not a
        // negative value.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    //所有字节按大端合成int
    public static int byteInt(byte[] b) {
        // With more than 4 bytes the first ones are shifted out, so only the last 4 count. For
        // example, {0x01, 0x02} gives 258, while four 0xFF bytes give -1.
        int ret = 0;
        for (byte bt : b) {
            ret = (ret << 8) | (bt & 0xff);
        }
        return ret;
    }

    /**
     * Two hex digits per byte, separated by one space, e.g. "31 32 33"; null gives "".
     */
    public static String byte2HexStr(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Shift then mask yields the high nibble even for negative bytes. For example, (byte)
            // -1 gives "FF".
            sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    //两位十六进制一字节，无分隔
    public static String bytes2HexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte bt : b) {
            sb.append(HEX[(bt >> 4) & 0x0f]).append(HEX[bt & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Two hex characters per byte; null gives an empty array.
     */
    public static byte[] hexString2Bytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        // An odd-length string silently drops its last character, and a pair that is not hex
        // throws NumberFormatException.
        byte[] ret = new byte[s.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            // Values 0x80..0xFF wrap into negative bytes through the cast.
            ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }
}
