package com.norbetro.ydbleapi.stack;

/**
 * L1层payload的校验
 * <p>
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no input or output reflection,
 * no final xor. The result is 0..0xFFFF over the whole array.
 */
public class CRC16 {

    public static int getCrc(byte[] data) {
        // Check value: the ASCII bytes of "123456789" give 0x29B1; an empty array gives 0xFFFF.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            // Trims the shifted bits after each byte so the value stays within 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
