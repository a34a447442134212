/*
 * Holds the reply to a get-UUID command: the map constructor copies the error-code entry and the
 * UUID bytes into fields, skipping any entry that is missing or empty, and a null map leaves both
 * fields at their defaults.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 获取uuid命令的返回
 */

public class BleCmdUuidRet extends BleCommand {
    public String uuid;
    /**
     * With no error-code entry this keeps Java's default 0, the same value as ERROR_CODE_SUCCESS.
     */
    public int errorCode;

    private static final String TAG = "BleCmdUuidRet";

    public BleCmdUuidRet() {
        cmdid = BleProtocol.L2_CMD_ID_GET_UUID;
    }

    public BleCmdUuidRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_ID_GET_UUID;
    }

    public BleCmdUuidRet(int seqId, HashMap<Integer, byte[]> paramsMap) {
        super(seqId);

        cmdid = BleProtocol.L2_CMD_ID_GET_UUID;
        if (paramsMap != null) {
            if (paramsMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte[] tmp = paramsMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if (tmp != null && tmp.length > 0) {
                    // Read as a signed byte, so 0xFF becomes -1, unlike the unsigned read in
                    // BleCmdUtcTimeRet.
                    errorCode = tmp[0];
                }
            }
            if (paramsMap.containsKey(BleProtocol.L2_CMD_GET_UUID_KEY_UUID)) {
                byte[] tmp = paramsMap.get(BleProtocol.L2_CMD_GET_UUID_KEY_UUID);
                if (tmp != null && tmp.length > 0) {
                    Log.d(TAG, "uuid: " + DingTextUtils.convertToHexString(tmp));
                    // The raw bytes are decoded with the platform's default charset; the hex log
                    // above shows the undecoded bytes.
                    uuid = new String(tmp);
                }
            }
        }
    }
}
