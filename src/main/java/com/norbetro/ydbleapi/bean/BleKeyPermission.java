package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 蓝牙钥匙权限（服务器 token.permission）
 */
public class BleKeyPermission implements Serializable {

    /**
     * The permission status as the server sends it.
     */
    private int status;

    /**
     * Returns 0 when nothing has set the field.
     */
    public int getStatus() {
        return status;
    }
}
