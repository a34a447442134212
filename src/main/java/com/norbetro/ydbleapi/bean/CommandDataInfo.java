/*
 * Carries one command meant for a lock: its byte payload, an executed flag, an int action type, a
 * password id and record, a transKey and a uuid. Each accessor only reads or writes its field
 * without checks, so null and any int value are accepted.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 操作指令对象信息实体类
 * <p>
 * Description：用于存储操作指令的传输的实体类对象
 */
public class CommandDataInfo {

    //传输的指令数组
    private byte[] data;
    //表示指令是否执行过
    private boolean isExecuted;
    //传输指令的操作类型：
    //(例如YD_BLE_MODE_MANAGER_PWD_UPLOAD表示的是：上传管理员密码)
    private int actionType;
    //密码id
    private int passwordId;
    //一条密码指令对象信息
    private LockPasswordInfo passwordInfo;
    private String transKey;
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTransKey() {
        return transKey;
    }

    public void setTransKey(String transKey) {
        this.transKey = transKey;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array also change
     * this command's payload.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isExecuted() {
        return isExecuted;
    }

    public void setExecuted(boolean executed) {
        isExecuted = executed;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getPasswordId() {
        return passwordId;
    }

    public void setPasswordId(int passwordId) {
        this.passwordId = passwordId;
    }

    public LockPasswordInfo getPasswordInfo() {
        return passwordInfo;
    }

    public void setPasswordInfo(LockPasswordInfo passwordInfo) {
        this.passwordInfo = passwordInfo;
    }
}
