/*
 * Decodes the lock's unlock reply into one error code, read unsigned from the first byte of the
 * error-code entry, with -1 left when no non-empty entry is present.
 */
package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/**
 * 锁解锁操作
 */
public class BleCmdUnlockRet extends  BleCommand{
    public int errorCode = -1;
    public BleCmdUnlockRet(){
        cmdid = BleProtocol.L2_CMD_ID_UNLOCK;
    }

    public BleCmdUnlockRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_ID_UNLOCK;
    }

    /**
     * Calls super(seqId) before setting cmdid, so this class's value replaces anything the parent
     * constructor assigns to cmdid.
     */
    public BleCmdUnlockRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = BleProtocol.L2_CMD_ID_UNLOCK;
        if(dataMap != null) {
            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if(value != null && value.length > 0) {
                    errorCode = value[0] & 0xFF;
                }
            }
        }
    }
}
