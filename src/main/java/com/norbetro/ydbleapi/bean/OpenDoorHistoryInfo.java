/*
 * Serializable entry for one door-opening event: the event id, the opening method, the id of the
 * password or key used, and the event time. source and sourceid can only be written here, while
 * eventid and time can be both read and written.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 开门历史记录
 */
public class OpenDoorHistoryInfo implements Serializable {

    /**
     * 事件ID
     */
    private int eventid;

    /**
     * 开门方式
     */
    private int source;

    /**
     * 开门方式对应的ID（密码ID、钥匙ID）
     */
    private int sourceid;

    /**
     * 事件时间
     */
    private long time;

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setSourceid(int sourceid) {
        this.sourceid = sourceid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
