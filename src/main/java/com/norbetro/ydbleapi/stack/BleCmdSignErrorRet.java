/*
 * Decodes the lock's reply reporting a data-check error, keeping only an unsigned one-byte error
 * code that stays -1 when the map or key is missing or the value is empty.
 */
package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/**
 * 锁命令数据校验错误同步ACK
 *
 */
public class BleCmdSignErrorRet extends BleCommand{
    public int errorCode = -1;
    public BleCmdSignErrorRet() {
        cmdid = BleProtocol.L2_CMD_POST_SIGN_ERROR_INFO;
    }

    public BleCmdSignErrorRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_POST_SIGN_ERROR_INFO;
    }

    public BleCmdSignErrorRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = BleProtocol.L2_CMD_POST_SIGN_ERROR_INFO;
        if(dataMap != null) {
            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if(value != null && value.length > 0) {
                    // Bytes after the first are ignored, so the bytes 0x05 0x01 give errorCode 5.
                    errorCode = value[0] & 0xFF;
                }
            }
        }
    }
}
