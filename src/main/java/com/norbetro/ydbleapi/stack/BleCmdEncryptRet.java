/*
 * Decodes a reply carrying an error code, a timestamp and an encrypted payload from a map of
 * protocol keys to byte arrays. Unlike the fixed-command replies, the command id is supplied by
 * the caller, so the class can be built for any command id.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 加密数据回复
 *
 */
public class BleCmdEncryptRet extends BleCommand{
    private static final String TAG = "BleCmdEncryptRet";
    public int     errorCode = -1;
    public long    timeStamp;
    /**
     * Stays null unless the map holds a non-empty payload; it then refers to the map's own array
     * rather than a copy, so a change to either is seen by both.
     */
    public byte    encryptData[];

    public BleCmdEncryptRet(int cmdId){
        cmdid = cmdId;
    }

    public BleCmdEncryptRet(int cmdid, int seqId) {
        this.seqId = seqId;
        this.cmdid = cmdid;
    }

    public BleCmdEncryptRet(int cmdId, int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = cmdId;

        if(dataMap != null) {
            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "errorCode: " + DingTextUtils.convertToHexString(value));
                    // errorCode keeps -1 when the key is missing or empty, so -1 means no code
                    // arrived, while any received byte gives a value from 0 to 255.
                    errorCode = value[0] & 0xFF;
                }
            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_TIMESTAMP)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_TIMESTAMP);
                if(value != null && value.length > 0) {
                    timeStamp = BytesUtilsBE.byteInt(value);
                    Log.d(TAG, "timeStamp: " + timeStamp);
                }
            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ENCRYPT_DATA)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ENCRYPT_DATA);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "encrypt_data: " + DingTextUtils.convertToHexString(value));
                    encryptData = value;
                }
            }
        }
    }
}
