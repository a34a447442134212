package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 请求配置信息回复
 *
 */
public class BleCmdRequestConfigRet extends BleCommand{
    /**
     * Config reply, command 0x81, the same id as BleCmdSendUuidRet; the dataMap contents tell them
     * apart.
     */
    private static final String TAG = "BleCmdRequestConfigRet";
    /**
     * Not parsed; stays -1.
     */
    public int    errorCode = -1;
    public String device_mac;
    public String device_sn;
    public String device_model;
    public String app_version;
    public String hardware_version;
    public String protocol_version;
    public String zigbee_version;
    /**
     * Stays 0 when tag 67 is absent, the same as an explicit 0.
     */
    public int    has_super;
    public int    factory_state;

    public BleCmdRequestConfigRet() {
        cmdid = 0x81;
    }

    public BleCmdRequestConfigRet(int seqId) {
        this.seqId = seqId;
        cmdid = 0x81;
    }

    public BleCmdRequestConfigRet(int seqId, HashMap<Integer, byte []> dataMap) {
        this.seqId = seqId;
        cmdid = 0x81;
        if(dataMap != null) {

            // String fields stay null when their tag is absent or empty.
            if(dataMap.containsKey(35)) {
                byte value[] = dataMap.get(35);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device sn: " + DingTextUtils.convertToHexString(value));
                    // String built from raw bytes with the platform default charset.
                    device_sn = new String(value);
                    Log.d(TAG, "sn:" + device_sn);
                }

            }

            if(dataMap.containsKey(32)) {
                byte value[] = dataMap.get(32);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device model: " + DingTextUtils.convertToHexString(value));
                    device_model = new String(value);
                }

            }

            if(dataMap.containsKey(36)) {
                byte value[] = dataMap.get(36);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device mac: " + DingTextUtils.convertToHexString(value));
                    // MAC is taken as text from the bytes, not formatted from binary.
                    device_mac = new String(value);
                }

            }

            if(dataMap.containsKey(51)) {
                byte value[] = dataMap.get(51);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "hardware_version: " + DingTextUtils.convertToHexString(value));
                    hardware_version = new String(value);
                }

            }

            if(dataMap.containsKey(52)) {
                byte value[] = dataMap.get(52);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "app_version: " + DingTextUtils.convertToHexString(value));
                    app_version = new String(value);
                }

            }

            if(dataMap.containsKey(46)) {
                byte value[] = dataMap.get(46);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "protocol_version: " + DingTextUtils.convertToHexString(value));
                    protocol_version = new String(value);
                }

            }

            if(dataMap.containsKey(67)) {
                byte value[] = dataMap.get(67);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "has_super: " + DingTextUtils.convertToHexString(value));
                    // Only the first byte counts, 0 to 255.
                    has_super = value[0] & 0xFF;
                }

            }

            if(dataMap.containsKey(126)) {
                byte value[] = dataMap.get(126);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "factory_state: " + DingTextUtils.convertToHexString(value));
                    // Same tag 126 as BleCmdPostSnRet.factoryState.
                    factory_state = value[0] & 0xFF;
                }

            }

            if(dataMap.containsKey(53)) {
                byte value[] = dataMap.get(53);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "zigbee version: " + DingTextUtils.convertToHexString(value));
                    // Tag 53 is the zigbee version, sent as HttpParam zigbee_version.
                    zigbee_version = new String(value);
                }

            }

        }
    }
}
