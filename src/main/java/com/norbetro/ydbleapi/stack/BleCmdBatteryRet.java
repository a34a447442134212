/*
 * Decodes the lock's battery report reply from a map of protocol keys to byte arrays into public
 * fields. Keys that are absent, null or empty leave the defaults: -1 for errorCode and battery, 0
 * for timeStamp.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 电池信息上报回复
 */
public class BleCmdBatteryRet extends BleCommand{
    private static final String TAG = "BleCmdBatteryRet";

    public int errorCode = -1;
    public int battery = -1;
    public long timeStamp;

    public BleCmdBatteryRet() {
        cmdid = BleProtocol.L2_CMD_SET_DEVICE_STATUS;
    }

    public BleCmdBatteryRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_SET_DEVICE_STATUS;
    }

    /**
     * Each one-byte field takes only value[0] and masks it with 0xFF, so it ranges from 0 to 255
     * and extra bytes are ignored; byte 0xC8 yields 200, not -56.
     */
    public BleCmdBatteryRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = BleProtocol.L2_CMD_SET_DEVICE_STATUS;

        if(dataMap != null) {
            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_TIMESTAMP)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_TIMESTAMP);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "timeStamp: " + DingTextUtils.convertToHexString(value));
                    // The timestamp bytes are converted by BytesUtilsBE.byteInt and stored in the
                    // long field.
                    timeStamp = BytesUtilsBE.byteInt(value);
                }
            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ERR_CODE);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "errorCode: " + DingTextUtils.convertToHexString(value));
                    errorCode = value[0] & 0xFF;
                }
            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_BATTERY)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_BATTERY);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "battery: " + DingTextUtils.convertToHexString(value));
                    battery = value[0] & 0xFF;
                }
            }

        }
    }
}
