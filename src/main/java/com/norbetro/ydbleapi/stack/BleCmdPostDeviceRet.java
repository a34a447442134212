/*
 * Decodes the lock's device-data report into a timestamp, an encrypted payload and a
 * signal-strength byte. Keys that are absent or empty leave 0, null and 0. errorCode is not read
 * here, so it stays -1.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 上报设备信息ACK
 *
 */
public class BleCmdPostDeviceRet extends BleCommand{
    private static final String TAG = "BleCmdUtcTimeRet";
    public int errorCode = -1;
    public long timeStamp;
    public byte encryptData[];
    public int bleRssi;

    public BleCmdPostDeviceRet() {
        cmdid = BleProtocol.L2_CMD_POST_DEVICE_DATA;
    }

    public BleCmdPostDeviceRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_POST_DEVICE_DATA;
    }

    public BleCmdPostDeviceRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = BleProtocol.L2_CMD_POST_DEVICE_DATA;
        if(dataMap != null) {
            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_TIMESTAMP)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_TIMESTAMP);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "timeStamp: " + DingTextUtils.convertToHexString(value));
                    timeStamp = BytesUtilsBE.byteInt(value);
                }
            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_ENCRYPT_DATA)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_ENCRYPT_DATA);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "encrypt_data: " + DingTextUtils.convertToHexString(value));
                    // The field refers to the map's array itself, not a copy.
                    encryptData = value;
                }
            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_KEY_LOCK_BLE_RSSI)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_KEY_LOCK_BLE_RSSI);
                if(value != null && value.length > 0) {
                    // Read unsigned, so the value lies between 0 and 255 and is stored that way; a
                    // raw byte 0xC4 becomes 196, not -60.
                    bleRssi = value[0] & 0xFF;
                }

            }

        }
    }
}
