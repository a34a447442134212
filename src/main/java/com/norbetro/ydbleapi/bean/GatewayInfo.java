/*
 * Serializable gateway record whose fields are read-only. With no setters or constructor, a new
 * instance keeps null strings and online 0 until the fields are filled by deserialization or
 * reflection.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 网关信息
 */
public class GatewayInfo implements Serializable {

    /**
     * 网关uuid
     */
    private String uuid;

    /**
     * 网关在线状态
     */
    private int online;

    /**
     * 网关名称
     */
    private String nickname;

    public String getUuid() {
        return uuid;
    }

    public int getOnline() {
        return online;
    }

    public String getNickname() {
        return nickname;
    }
}
