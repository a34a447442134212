/*
 * Holds one password record for a lock: its text fields, timestamps, several int state codes and a
 * YDPermission, together with the int values those codes take. The accessors only read or write
 * fields, without range checks. The class is Serializable but declares no serialVersionUID, so the
 * JVM derives one from the class shape. Adding or removing fields therefore changes that value.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

//一条密码指令对象信息
public class LockPasswordInfo implements Serializable {

    /**
     * Each constant group starts at 1, and values repeat across groups. A stored 1 means
     * NOTIFY_ON, ADD_OPERATION, STAGE_GOING, PWD_STATE_INIT or STATE_VALID, depending only on
     * which field holds it.
     */
    public static final int NOTIFY_ON = 1;
    public static final int NOTIFY_OFF = 2;

    public static final int ADD_OPERATION = 1;
    public static final int DEL_OPERATION = 2;
    public static final int UPDATE_OPERATION = 3;

    public static final int STAGE_GOING = 1;
    public static final int STAGE_FAILED = 2;
    public static final int STAGE_SUCCSS = 3;

    public static final int PWD_STATE_INIT = 1;
    public static final int PWD_STATE_IN_USE = 2;
    public static final int PWD_STATE_WILL_USE = 3;
    public static final int PWD_STATE_OUT_OF_PERMISSION = 4;

    /**
     * These continue the operation codes after UPDATE_OPERATION's 3, making 1 to 5 the full
     * operation range. FROZEN_OPERATION's 4 also equals PWD_STATE_OUT_OF_PERMISSION, so the number
     * alone does not tell them apart.
     */
    public static final int FROZEN_OPERATION = 4;
    public static final int UNFROZEN_OPERATION = 5;

    /**
     * pwd_state
     * 密码状态
     * 1：初始化 2: 使用中 3：将使用 4： 过期 5:密码被冻结
     */
    public static final int PWD_STATE_UNDER_FROZEN = 5;

    /**
     * These two form a pair with the values 1 and 2, the same numbers that the stage and notify
     * groups use.
     */
    public static final int STATE_VALID = 1;
    public static final int STAGE_INVALID = 2;

    /**
     * 密码对应的ID
     */
    private int id;

    /**
     * 密码名称
     */
    private String name;

    /**
     * 密码自定义标签
     */
    private String myLabel;

    /**
     * 密码创建时间
     */
    private long createTime;

    /**
     * 密码描述信息
     */
    private String description;

    /**
     * 具体密码
     */
    private String pwdValue;

    /**
     * 密码创建者，或者操作人ID
     */
    private String authBy;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Starts at 0, as does every int field here until its setter runs. 0 lies outside every
     * constant group in this class, since each group begins at 1.
     */
    private int status = 0;

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    private int is_default;

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    private int operation;

    public int getOperation_stage() {
        return operation_stage;
    }

    public int getPermission_state() {
        return permission_state;
    }

    public void setPermission_state(int permission_state) {
        this.permission_state = permission_state;
    }

    private int permission_state;

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }

    private int operation_stage;

    /**
     * return id
     */
    public int getId() {
        return id;
    }


    public int getPwd_state() {
        return pwd_state;
    }

    public void setPwd_state(int pwd_state) {
        this.pwd_state = pwd_state;
    }


    private int pwd_state;


    public int getNotify() {
        return notify;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    private int notify;
    /**
     * set id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * return name
     */
    public String getName() {
        return name;
    }

    /**
     * set name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * return myLabel
     */
    public String getMyLabel() {
        return myLabel;
    }

    /**
     * set myLabel
     */
    public void setMyLabel(String myLabel) {
        this.myLabel = myLabel;
    }

    /**
     * return createTime
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * set createTime
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * set description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * return pwdValue
     */
    public String getPwdValue() {
        return pwdValue;
    }

    /**
     * set pwdValue
     */
    public void setPwdValue(String pwdValue) {
        this.pwdValue = pwdValue;
    }

    /**
     * return authBy
     */
    public String getAuthBy() {
        return authBy;
    }

    /**
     * set authBy
     */
    public void setAuthBy(String authBy) {
        this.authBy = authBy;
    }


    /**
     * Serializing this record also serializes the referenced YDPermission. Its class must
     * therefore be serializable whenever this field is non-null, or writing fails with
     * NotSerializableException.
     */
    private YDPermission permission;

    public YDPermission getPermission() {
        return permission;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }
}
