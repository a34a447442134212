/*
 * Decodes the lock's configuration reply into string and byte fields; only the constructor that
 * takes a map fills them. Each key is read on its own, in no required order. A key that is absent,
 * null or empty leaves its field at null for strings or 0 for has_super and factory_state, while
 * errorCode is never read here and stays -1. The command id is the same L2_CMD_LOCK_INFO that
 * BleCmdSendUuidRet uses, so the command id alone does not tell the two replies apart.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import com.norbetro.ydbleapi.util.DingTextUtils;

import java.util.HashMap;

/**
 * 请求配置信息回复
 *
 */
public class BleCmdRequestConfigRet extends BleCommand{
    private static final String TAG = "BleCmdRequestConfigRet";
    public int    errorCode = -1;
    /**
     * app_version, hardware_version, protocol_version, zigbee_version, has_super and factory_state
     * match the HttpParam strings exactly, while device_mac, device_sn and device_model match
     * "mac", "sn" and "model" only after dropping the device_ prefix.
     */
    public String device_mac;
    public String device_sn;
    public String device_model;
    public String app_version;
    public String hardware_version;
    public String protocol_version;
    public String zigbee_version;
    public int    has_super;
    public int    factory_state;

    public BleCmdRequestConfigRet() {
        cmdid = BleProtocol.L2_CMD_LOCK_INFO;
    }

    public BleCmdRequestConfigRet(int seqId) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_LOCK_INFO;
    }

    /**
     * Assigns this.seqId directly instead of calling super(seqId), so the BleCommand no-argument
     * constructor runs implicitly first.
     */
    public BleCmdRequestConfigRet(int seqId, HashMap<Integer, byte []> dataMap) {
        this.seqId = seqId;
        cmdid = BleProtocol.L2_CMD_LOCK_INFO;
        if(dataMap != null) {

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_SN)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_SN);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device sn: " + DingTextUtils.convertToHexString(value));
                    // Text fields are built with new String(byte[]) using the platform default
                    // charset over the whole array; for example, the five ASCII bytes 31 2E 30 2E
                    // 32 yield "1.0.2". The log line prints the raw hex before the conversion.
                    device_sn = new String(value);
                    Log.d(TAG, "sn:" + device_sn);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MODEL)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MODEL);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device model: " + DingTextUtils.convertToHexString(value));
                    device_model = new String(value);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MAC)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MAC);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "device mac: " + DingTextUtils.convertToHexString(value));
                    device_mac = new String(value);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_HARDWARE_VERSION)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_HARDWARE_VERSION);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "hardware_version: " + DingTextUtils.convertToHexString(value));
                    hardware_version = new String(value);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_APP_VERSION)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_APP_VERSION);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "app_version: " + DingTextUtils.convertToHexString(value));
                    app_version = new String(value);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_PROTOCOL_VERSION)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_PROTOCOL_VERSION);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "protocol_version: " + DingTextUtils.convertToHexString(value));
                    protocol_version = new String(value);
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_HAS_SUPER)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_HAS_SUPER);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "has_super: " + DingTextUtils.convertToHexString(value));
                    // has_super takes only the first byte, unsigned, so 0x01 gives 1 and 0xFF
                    // gives 255 rather than -1; factory_state follows the same rule.
                    has_super = value[0] & 0xFF;
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_FACTORY_STATE)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_FACTORY_STATE);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "factory_state: " + DingTextUtils.convertToHexString(value));
                    factory_state = value[0] & 0xFF;
                }

            }

            if(dataMap.containsKey(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_ZIGBEE_VERSION)) {
                byte value[] = dataMap.get(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_ZIGBEE_VERSION);
                if(value != null && value.length > 0) {
                    Log.d(TAG, "zigbee version: " + DingTextUtils.convertToHexString(value));
                    zigbee_version = new String(value);
                }

            }

        }
    }
}
