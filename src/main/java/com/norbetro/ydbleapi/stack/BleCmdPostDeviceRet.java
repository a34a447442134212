package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 上报设备信息ACK
 *
 */
public class BleCmdPostDeviceRet extends BleCommand{
    /**
     * TAG reads BleCmdUtcTimeRet, so log lines from this class show that name.
     */
    private static final String TAG = "BleCmdUtcTimeRet";
    /**
     * Never assigned here; stays -1.
     */
    public int errorCode = -1;
    public long timeStamp;
    public byte encryptData[];
    public int bleRssi;

    public BleCmdPostDeviceRet() {
        cmdid = 0x86;
    }

    public BleCmdPostDeviceRet(int seqId) {
        this.seqId = seqId;
        cmdid = 0x86;
    }

    public BleCmdPostDeviceRet(int seqId, HashMap<Integer, byte []> dataMap) {
        super(seqId);
        cmdid = 0x86;
        if(dataMap != null) {
            if(dataMap.containsKey(3)) {
                byte value[] = dataMap.get(3);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "timeStamp: " + DingTextUtils.convertToHexString(value));
                    timeStamp = BytesUtilsBE.byteInt(value);
                }
            }

            if(dataMap.containsKey(8)) {
                byte value[] = dataMap.get(8);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "encrypt_data: " + DingTextUtils.convertToHexString(value));
                    // Stores the array from the map without copying.
                    encryptData = value;
                }
            }

            if(dataMap.containsKey(173)) {
                byte value[] = dataMap.get(173);
                if(value != null && value.length > 0) {
                    // Tag 173 is the signal strength, taken as unsigned, 0 to 255.
                    bleRssi = value[0] & 0xFF;
                }

            }

        }
    }
}
