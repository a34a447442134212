package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/**
 * 锁命令数据校验错误同步ACK
 *
 */
public class BleCmdSignErrorRet extends BleCommand{
    /**
     * Reply to a lock data sign error, command 0xA1; -1 means no code was received.
     */
    public int errorCode = -1;
    public BleCmdSignErrorRet() {
        cmdid = 0xA1;
    }

    public BleCmdSignErrorRet(int seqId) {
        this.seqId = seqId;
        cmdid = 0xA1;
    }

    public BleCmdSignErrorRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = 0xA1;
        if(dataMap != null) {
            if(dataMap.containsKey(1)) {
                byte value[] = dataMap.get(1);
                if(value != null && value.length > 0) {
                    // First byte of tag 1, unsigned, 0 to 255.
                    errorCode = value[0] & 0xFF;
                }
            }
        }
    }
}
