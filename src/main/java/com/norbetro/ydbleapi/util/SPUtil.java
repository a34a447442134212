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
        if (context != null && (mInstance == null
                || mInstance.mContext != context.getApplicationContext())) {
            mInstance = new SPUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * 读取，返回值的类型与默认值相同（String/Integer/Long/Boolean/Float）；没有存过时返回默认值
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public Object get(String key, Object defaultValue) {
        if (defaultValue instanceof String) {
            return mSp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mSp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSp.getFloat(key, (Float) defaultValue);
        }
        Object value = mSp.getAll().get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 保存，按值的类型存入；其他类型存为字符串
     *
     * @param key   键
     * @param value 值
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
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
