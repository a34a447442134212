/*
 * Carries a lock's VersionInfo. The field can be set, but this class offers no getter for it.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 硬件信息（服务器 user_device_info 的 hardware_info）
 */
public class HardwareInfo {

    /**
     * 版本信息
     */
    private VersionInfo versionInfo;

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }
}
