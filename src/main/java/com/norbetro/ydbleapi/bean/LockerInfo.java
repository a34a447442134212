/*
 * Serializable record for one door lock. It holds identity (uuid, name, serial number, MAC,
 * model), firmware version strings, setup flags, the parent gateway, creation time, BLE key,
 * battery, online state, and the user's role and acceptance. Identity, version and setup-flag
 * fields have both getters and setters. The uuid, parent, createTime, bleKey, power, online, role
 * and accepted fields only have getters, so they are filled only by deserialization or reflection.
 * Snake_case fields keep their underscores in their accessor names, for example getHas_super.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 门锁信息
 */
public class LockerInfo implements Serializable {

    /**
     * 门锁uuid
     */
    private String uuid;

    /**
     * 门锁名称
     */
    private String name;

    /**
     * 门锁序列号
     */
    private String sn;

    /**
     * 门锁mac地址
     */
    private String mac;

    /**
     * 门锁型号
     */
    private String modelName;

    /**
     * The hardware, protocol, app and zigbee versions are stored as opaque strings; nothing in
     * this class parses or compares them.
     */
    private String hardware_version;

    private String protocol_version;

    private String app_version;

    private String zigbee_version;

    /**
     * 是否有超级管理员
     */
    private int has_super;

    /**
     * 出厂状态
     */
    private int factory_state;

    /**
     * 上级设备（网关uuid，无网关时为"GOD"）
     */
    private String parent;

    /**
     * 创建时间
     */
    private long createTime;

    /**
     * 门锁的蓝牙钥匙
     */
    private BleKeyInfo bleKey;

    /**
     * 电量
     */
    private int power;

    /**
     * 在线状态
     */
    private int online;

    /**
     * 用户角色
     */
    private int role;

    /**
     * 是否已接受
     */
    private int accepted;

    /**
     * uuid has no setter, so it stays null unless the object is filled by deserialization or
     * reflection.
     */
    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getZigbee_version() {
        return zigbee_version;
    }

    public void setZigbee_version(String zigbee_version) {
        this.zigbee_version = zigbee_version;
    }

    public int getHas_super() {
        return has_super;
    }

    public void setHas_super(int has_super) {
        this.has_super = has_super;
    }

    public int getFactory_state() {
        return factory_state;
    }

    public void setFactory_state(int factory_state) {
        this.factory_state = factory_state;
    }

    public String getParent() {
        return parent;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Returns the held BleKeyInfo reference itself rather than a copy, so the caller and this
     * record share one object.
     */
    public BleKeyInfo getBleKey() {
        return bleKey;
    }

    public int getPower() {
        return power;
    }

    public int getOnline() {
        return online;
    }

    public int getRole() {
        return role;
    }

    public int getAccepted() {
        return accepted;
    }
}
