/*
 * Plain holder pairing a lock's BleKeyInfo with its HardwareInfo. The key can only be read and the
 * hardware info can only be written, through one accessor each.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 设备信息（服务器 user_device_info 的 deviceinfo）
 */
public class DeviceInfo {

    /**
     * 当前用户在该门锁上的蓝牙钥匙（token、secret 为密文，同 ble/token）
     */
    private BleKeyInfo token;

    /**
     * 硬件信息
     */
    private HardwareInfo hardwareInfo;

    public BleKeyInfo getToken() {
        return token;
    }

    public void setHardwareInfo(HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }
}
