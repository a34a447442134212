/*
 * Thin wrapper over android.util.Log that keeps a tag per instance and one switch shared by all
 * instances.
 */
package com.norbetro.ydbleapi.util;

import android.util.Log;

/**
 * 带开关的日志，经 android.util.Log 输出
 */
public class MyLogger {

    /**
     * 日志开关，所有 tag 共用
     */
    private static boolean sLogEnabled = true;

    private final String mTag;

    private MyLogger(String tag) {
        mTag = tag;
    }

    /**
     * 取得指定 tag 的日志对象
     */
    public static MyLogger ddLog(String tag) {
        // Each call builds a new instance; loggers with the same tag are not shared.
        return new MyLogger(tag);
    }

    /**
     * 打开或关闭日志
     */
    public void enableLog(boolean enable) {
        // Writes the static flag, so calling this on any logger turns logging on or off for every
        // tag.
        sLogEnabled = enable;
    }

    public void e(String msg) {
        if (sLogEnabled) {
            Log.e(mTag, msg);
        }
    }

    public void d(String msg) {
        if (sLogEnabled) {
            Log.d(mTag, msg);
        }
    }
}
