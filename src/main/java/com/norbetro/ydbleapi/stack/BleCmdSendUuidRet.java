/*
 * Decodes the lock's acknowledgement of a sent UUID; only errorCode is read from the map, and the
 * command id L2_CMD_LOCK_INFO is shared with BleCmdRequestConfigRet.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import java.util.HashMap;

/**
 * 上报UUID ACK
 *
 */
public class BleCmdSendUuidRet extends BleCommand{
    private static final String TAG = "BleCmdSendUuidRet";
    public int errorCode = -1;
    public long timeStamp;
    public byte encryptData[];

    public BleCmdSendUuidRet() {
        cmdid = BleProtocol.L2_CMD_LOCK_INFO;
    }

    public BleCmdSendUuidRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_LOCK_INFO;
    }

    public BleCmdSendUuidRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = BleProtocol.L2_CMD_LOCK_INFO;
        if(dataMap != null) {
            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if(value != null && value.length > 0) {
                    // Unsigned first byte, 0 to 255; -1 remains when the key is missing or the
                    // value is empty.
                    errorCode = value[0] & 0xFF;
                    Log.d(TAG, "errorCode:" + errorCode);
                }
            }
        }
    }
}
