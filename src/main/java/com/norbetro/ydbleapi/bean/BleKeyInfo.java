package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 蓝牙密钥信息
 */
public class BleKeyInfo implements Serializable {

    /**
     * The class is Serializable, so renaming or retyping any field changes the serialized form of
     * stored keys.
     */
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The ID of BleKey
     */
    private int id;

    /**
     * The token for open the ble lock.
     */
    private String token;

    /**
     * The aes_secret for open the ble lock.
     */
    private String secret;

    /**
     * The aes_counter_prefix for open the ble lock.
     */
    private String aesCounterPrefix;

    /**
     * The mac address of the ble lock.
     */
    private String address;

    /**
     * the permission of the key
     */
    private BleKeyPermission permission;

    /**
     * This reads through permission, which this class never assigns; if nothing else sets it, the
     * call throws NullPointerException.
     */
    public int getPermission_status() {
        return permission.getStatus();
    }


    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    /**
     * The operation value is kept as given; nothing here checks its range.
     */
    private int operation;

    private int operation_stage;

    public int getOperation_stage() {
        return operation_stage;
    }

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }

    /**
     * the ble service state of the ble lock
     */
    private int ble_state;

    public int getBle_state() {
        return ble_state;
    }

    public void setBle_state(int ble_state) {
        this.ble_state = ble_state;
    }

    /**
     * the permission end time
     */
    private long permission_end;

    public long getPermission_end() {
        return permission_end;
    }

    public void setPermission_end(long permission_end) {
        this.permission_end = permission_end;
    }

    /**
     * the permission begin time
     */
    private long permission_begin;

    public long getPermission_begin() {
        return permission_begin;
    }

    public void setPermission_begin(long permission_begin) {
        this.permission_begin = permission_begin;
    }

    /**
     * This field is separate from getPermission_status, which reads the nested permission object
     * instead.
     */
    private int permission_state;

    public int getPermission_state() {
        return permission_state;
    }

    public void setPermission_state(int permission_state) {
        this.permission_state = permission_state;
    }

    /**
     * the time of  the key modify
     */
    private long mtime;

    /**
     * Is default
     */
    private int is_default;

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    private int threshold;

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    private int used;

    public String getTransKey() {
        return transKey;
    }

    public void setTransKey(String transKey) {
        this.transKey = transKey;
    }

    /**
     * the transKey of BleKey
     */
    private String transKey;

    /**
     * return id
     */
    public int getId() {
        return id;
    }

    /**
     * set id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * return token
     */
    public String getToken() {
        return token;
    }

    /**
     * set token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * return aesSecret
     */
    public String getAesSecret() {
        // The accessor names say aesSecret but the field is named secret; code that reads fields
        // by name sees "secret".
        return secret;
    }

    /**
     * set aesSecret
     */
    public void setAesSecret(String aesSecret) {
        this.secret = aesSecret;
    }

    /**
     * return aesCounterPrefix
     */
    public String getAesCounterPrefix() {
        return aesCounterPrefix;
    }

    /**
     * set aesCounterPrefix
     */
    public void setAesCounterPrefix(String aesCounterPrefix) {
        this.aesCounterPrefix = aesCounterPrefix;
    }

    /**
     * return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * set address
     */
    public void setAddress(String address) {
        this.address = address;
    }
}
