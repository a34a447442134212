/*
 * Decodes the lock's serial-number report into a device serial string and a factory-state byte;
 * errorCode is not read from the map here and stays -1.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 上报序列号ACK
 *
 */
public class BleCmdPostSnRet extends BleCommand{
    private static final String TAG = "BleCmdPostSnRet";
    public int errorCode = -1;

    public String device_sn;
    public int factoryState;
    public BleCmdPostSnRet() {
        cmdid = BleProtocol.L2_CMD_POST_SN;
    }

    public BleCmdPostSnRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_POST_SN;
    }

    public BleCmdPostSnRet(int seqId, HashMap<Integer, byte []> dataMap) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_POST_SN;
        if(dataMap != null) {

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_SN)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_SN);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device sn: " + DingTextUtils.convertToHexString(value));
                    // new String(byte[]) uses the platform default charset over the whole array,
                    // so any trailing zero bytes would remain inside device_sn.
                    device_sn = new String(value);
                    Log.d(TAG, "sn:" + device_sn);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_FACTORY_STATE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_FACTORY_STATE);
                if(value != null && value.length > 0) {
                    // Read unsigned from the first byte, 0 to 255; it stays 0 when the key is
                    // absent, so a missing state looks the same as state 0.
                    factoryState = value[0] & 0xFF;
                    Log.d(TAG, "factoryState:" + factoryState);
                }

            }

        }
    }
}
