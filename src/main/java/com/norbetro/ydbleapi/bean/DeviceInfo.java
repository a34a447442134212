package com.norbetro.ydbleapi.bean;

/**
 * 设备信息（服务器 user_device_info 的 deviceinfo）
 */
public class DeviceInfo {

    /**
     * 硬件信息
     */
    private HardwareInfo hardwareInfo;

    public void setHardwareInfo(HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }
}
