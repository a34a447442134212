package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 锁上报绑定步骤ACK
 *
 */
public class BleCmdPostBindStepRet extends BleCommand{
    /**
     * Reply to the bind step report, command 0xA0.
     */
    private static final String TAG = "BleCmdPostBindStepRet";
    /**
     * errorCode is never set by this parser and stays -1.
     */
    public int errorCode = -1;

    public int lock_bind_step_num;
    public BleCmdPostBindStepRet() {
        cmdid = 0xA0;
    }

    public BleCmdPostBindStepRet(int seqId) {
        this.seqId = seqId;
        cmdid = 0xA0;
    }

    public BleCmdPostBindStepRet(int seqId, HashMap<Integer, byte []> dataMap) {
        // Sets seqId directly rather than through super(seqId) as other replies do.
        this.seqId = seqId;
        cmdid = 0xA0;
        if(dataMap != null) {

            if(dataMap.containsKey(172)) {
                byte value[] = dataMap.get(172);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device sn: " + DingTextUtils.convertToHexString(value));
                    // The log label says device sn, but the value is the bind step number from tag
                    // 172, 0 to 255.
                    lock_bind_step_num = value[0] & 0xFF;
                    Log.d(TAG, "lock_bind_step_num:" + lock_bind_step_num);
                }

            }

        }
    }
}
