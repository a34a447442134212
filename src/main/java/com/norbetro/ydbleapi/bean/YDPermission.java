/*
 * Serializable permission made of a status plus begin and end times in seconds, all readable and
 * writable. Nothing here checks that begin precedes end or gives meaning to status values.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 权限信息：状态及起止时间
 */
public class YDPermission implements Serializable {

    /**
     * 权限状态
     */
    private int status;

    /**
     * 权限开始时间（秒）
     */
    private long begin;

    /**
     * 权限结束时间（秒）
     */
    private long end;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
