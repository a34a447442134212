package com.norbetro.ydbleapi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写
 */
public class SPUtil {

    private static final String SP_NAME = "ydbleapi";

    private static SPUtil mInstance = null;

    private Context mContext;

    private SharedPreferences mSp;

    private SPUtil(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取实例。实例跟随传入的 Application；context 为 null 时返回已有实例（没有则为 null）
     */
    public static synchronized SPUtil getInstance(Context context) {
        // Rebuilt whenever a different application context arrives, so the instance keeps the
        // Application and never an Activity.
        if (context != null && (mInstance == null
                || mInstance.mContext != context.getApplicationContext())) {
            mInstance = new SPUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * 读取字符串；没有存过时返回默认值
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public Object get(String key, Object defaultValue) {
        // Stored values and defaultValue must be Strings; any other type throws ClassCastException
        // at the cast.
        return mSp.getString(key, (String) defaultValue);
    }

    /**
     * 保存字符串
     *
     * @param key   键
     * @param value 值
     */
    public void put(String key, Object value) {
        // apply() writes to disk later, but a read right after already sees the new value in
        // memory.
        mSp.edit().putString(key, (String) value).apply();
    }

    /**
     * 删除
     *
     * @param key 键
     */
    public void remove(String key) {
        mSp.edit().remove(key).apply();
    }
}
