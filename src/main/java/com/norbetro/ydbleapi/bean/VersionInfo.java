package com.norbetro.ydbleapi.bean;

/**
 * 版本信息（服务器 hardware_info.versions）
 */
public class VersionInfo {
}
