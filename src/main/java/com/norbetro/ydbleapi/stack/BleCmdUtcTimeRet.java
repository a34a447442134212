/*
 * Holds the reply to a UTC-time request, built either empty, with only a sequence id, or from a
 * map of parameter key to raw bytes whose timestamp and error-code entries are read into fields;
 * each constructor sets cmdid to the set-device-status id, which BleCommand.parseCommand maps to
 * BleCmdEncryptRet instead.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 获取UTC时间回复
 */

public class BleCmdUtcTimeRet extends BleCommand {
    public byte[] encryptData;
    public long timeStamp;
    /**
     * Starts at -1 so a reply without a usable error-code entry stays apart from 0, which
     * BleProtocol names success.
     */
    public int errorCode = -1;

    private static final String TAG = "BleCmdUtcTimeRet";

    public BleCmdUtcTimeRet() {
        cmdid = BleProtocol.L2_CMD_SET_DEVICE_STATUS;
    }

    public BleCmdUtcTimeRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_SET_DEVICE_STATUS;
    }

    public BleCmdUtcTimeRet(int seqId, HashMap<Integer, byte[]> paramsMap) {
        super(seqId);

        cmdid = BleProtocol.L2_CMD_SET_DEVICE_STATUS;
        if (paramsMap != null) {
            // timeStamp keeps its default 0 when the key is absent or its bytes are empty.
            if (paramsMap.containsKey(BleProtocol.L2_CMD_KEY_TIMESTAMP)) {
                byte[] tmp = paramsMap.get(BleProtocol.L2_CMD_KEY_TIMESTAMP);
                if (tmp != null && tmp.length > 0) {
                    Log.d(TAG, "timeStamp: " + DingTextUtils.convertToHexString(tmp));
                    timeStamp = BytesUtilsBE.byteInt(tmp);
                }
            }

            if (paramsMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte[] tmp = paramsMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if (tmp != null && tmp.length > 0) {
                    Log.d(TAG, "encrypt_data: " + DingTextUtils.convertToHexString(tmp));
                    // Only the first byte counts, read unsigned, so a byte 0xFF gives 255 rather
                    // than -1.
                    errorCode = tmp[0] & 0xff;
                }
            }
        }
    }
}
