/*
 * Decodes the lock's acknowledgement of a bind step, reading only the step number from the map;
 * errorCode is never filled by this class and stays -1.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 锁上报绑定步骤ACK
 *
 */
public class BleCmdPostBindStepRet extends BleCommand{
    private static final String TAG = "BleCmdPostBindStepRet";
    public int errorCode = -1;

    public int lock_bind_step_num;
    public BleCmdPostBindStepRet() {
        cmdid = BleProtocol.L2_CMD_POST_BIND_STEP;
    }

    public BleCmdPostBindStepRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_POST_BIND_STEP;
    }

    public BleCmdPostBindStepRet(int seqId, HashMap<Integer, byte []> dataMap) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_POST_BIND_STEP;
        if(dataMap != null) {

            if(dataMap.containsKey(BleProtocol.L2_KEY_LOCK_BIND_STEP_NUM)) {
                byte value[] = dataMap.get(BleProtocol.L2_KEY_LOCK_BIND_STEP_NUM);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device sn: " + DingTextUtils.convertToHexString(value));
                    // The first byte is read unsigned, 0 to 255, and lock_bind_step_num stays 0
                    // when the key is missing, null or empty, so a step of 0 cannot be told apart
                    // from no data.
                    lock_bind_step_num = value[0] & 0xFF;
                    Log.d(TAG, "lock_bind_step_num:" + lock_bind_step_num);
                }

            }

        }
    }
}
