/*
 * Frames and unframes the link layer. constructRequest prepends an 8-byte header of magic, flag,
 * payload length, CRC16 of the payload and a sequence id to an L2 payload, constructAck builds a
 * header-only acknowledgement, and parseMsg checks an incoming frame and yields a BleAck or a
 * BleCommand holding the raw payload, which BleCommand.parseCommand later turns into a typed
 * reply. A single static counter supplies the sequence ids for every request.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

/**
 * 协议栈的数据链路层
 */
public class StackL1 {
    //magic(1)+flag(1)+length(2)+crc(2)+seqId(2)
    public static final int L1_HEADER_LENGTH = 8;

    public static final int L1_MAGIC_NUMBER = 0xab;

    public static final int L1_HEADER_RET_CODE_ERROR = -1;
    public static final int L1_HEADER_RET_CODE_ACK = 1;
    public static final int L1_HEADER_RET_CODE_REQ = 2;

    private static final int PAYLOAD_OFFSET = 8;
    private static final String TAG = "StackL1";

    /**
     * One counter for all requests, with no synchronization; the int keeps growing and only the
     * two bytes that shortBytes produces go into the frame.
     */
    private static int seqId = 0;

    /**
     * 封装Header
     *
     * @param payload L2的payload
     * @return L1的原始数据
     */
    public static byte[] constructRequest(byte[] payload) {
        int payloadLen = payload.length;
        // A 10-byte payload gives an 18-byte frame.
        byte[] ret = new byte[payloadLen + L1_HEADER_LENGTH];
        int index = 0;
        ret[index++] = (byte) L1_MAGIC_NUMBER;
        // A flag byte of 0 leaves bit 3 clear, so parseMsg would read this frame as a command, not
        // an ack.
        ret[index++] = 0;

        byte[] payloadLenByte = BytesUtilsBE.shortBytes(payloadLen);
        System.arraycopy(payloadLenByte, 0, ret, index, 2);
        index += 2;

        // The CRC covers only the payload, not the header.
        int crc = CRC16.getCrc(payload);
        byte[] crcByte = BytesUtilsBE.shortBytes(crc);
        System.arraycopy(crcByte, 0, ret, index, 2);
        index += 2;

        byte[] seqIdByte = BytesUtilsBE.shortBytes(seqId);
        System.arraycopy(seqIdByte, 0, ret, index, 2);
        index += 2;
        // Incremented after being written, so the first frame carries 0.
        seqId++;

        System.arraycopy(payload, 0, ret, index, payloadLen);
        return ret;
    }

    //生成Ack数据
    public static byte[] constructAck(int seqId, boolean ackOk) {
        byte[] ret = new byte[L1_HEADER_LENGTH];
        int index = 0;
        ret[index++] = (byte) L1_MAGIC_NUMBER;
        // 8 is binary 1000, setting bit 3, which parseMsg reads as the ack flag.
        ret[index++] = L1_HEADER_LENGTH;

        // The length and checksum bytes stay zero, and parseMsg does not read them for acks.
        index += 2; //payload length, 不使用
        index += 2; //data check sum, 不使用
        byte[] seqIdByte = BytesUtilsBE.shortBytes(seqId);
        System.arraycopy(seqIdByte, 0, ret, index, 2);
        return ret;
    }

    /**
     * 拆除协议栈的L1层帧头
     *
     * @param data L1的原始数据
     * @return BleMessage对象
     */
    public static BleMessage parseMsg(byte[] data) {
        Log.d(TAG, "BleMessage data:" + DingTextUtils.convertToHexString(data));
        BleMessage msg = null;
        // A null frame or one shorter than 8 bytes falls through and returns null.
        if (data != null && data.length >= L1_HEADER_LENGTH) {
            int magic = data[0] & 0xff;
            if (magic != L1_MAGIC_NUMBER) {
                Log.w(TAG, "StackL1 parseMsg magic error" + magic);
                return msg;
            }

            int ack_flag = data[1] & 0xff;
            // Only bit 3 of the flag counts: 0x08 gives 1 (ack), 0x00 gives 0 (command).
            ack_flag = (ack_flag >> 3) & 1;
            Log.d(TAG, "data[6]:" + (data[6] & 0xff));
            Log.d(TAG, "data[7]:" + (data[7] & 0xff));
            int seqId = BytesUtilsBE.getShort(data[6], data[7]);
            Log.d(TAG, "BleMessage seqId:" + seqId);
            Log.d(TAG, "ackFlag:" + ack_flag);

            if (ack_flag == L1_HEADER_RET_CODE_ACK) {
                msg = new BleAck(seqId);
            } else {
                BleCommand cmd = new BleCommand();
                msg = cmd;

                int payloadLen = BytesUtilsBE.getShort(data[2], data[3]);
                // A payload length of 10 needs at least 18 bytes; shorter frames return null and
                // extra trailing bytes are ignored.
                if (data.length - (payloadLen + L1_HEADER_LENGTH) < 0) {
                    Log.w(TAG, "StackL1 parseMsg len error, payloadLen len=" + payloadLen + " data len=" + data.length);
                    return null;
                }
                byte[] payload = new byte[payloadLen];
                System.arraycopy(data, PAYLOAD_OFFSET, payload, 0, payloadLen);

                //循环冗余检测
                int crcIn = BytesUtilsBE.getShort(data[4], data[5]);
                int crcCalculate = CRC16.getCrc(payload);
                if (crcIn != crcCalculate) {
                    Log.w(TAG, "StackL1 parseMsg crc error, crcIn=" + crcIn + " crcCalculate=" + crcCalculate);
                    // On a CRC mismatch the command is still returned, with errorCode 3 and data
                    // left null, so callers must check errorCode rather than null.
                    cmd.errorCode = 3;
                } else {
                    cmd.data = payload;
                    // Same bytes 6 and 7 as seqId above; only a frame whose CRC matches gets the
                    // sequence id.
                    cmd.seqId = BytesUtilsBE.getShort(data[6], data[7]);
                    Log.d(TAG, "cmd.seqId:" + cmd.seqId + "cmd.msgtype:" + cmd.msgType);
                }
            }

        }
        return msg;
    }
}
