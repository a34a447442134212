/*
 * Persists a String-to-String HashMap in one app-private file using Java object serialization. The
 * writer replaces the whole file and the reader rebuilds the map from it. I/O failures reach
 * callers only as an empty map on read and a printed stack trace on write.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * 应用私有目录下的文件读写
 */
public class FileUtils {

    /**
     * 从应用私有文件读取HashMap；文件不存在或无法读取时返回空的HashMap，不返回null
     *
     * @param context  context
     * @param fileName 文件名
     * @return HashMap
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> syncHashMapFromFile(Context context, String fileName) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The cast is unchecked. A file holding a different object type throws
            // ClassCastException, which the catch turns into an empty map.
            map = (HashMap<String, String>) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            // 首次使用时文件不存在，返回空表
        }
        return map;
    }

    /**
     * 把HashMap写入应用私有文件，覆盖原内容
     *
     * @param context  context
     * @param map      HashMap
     * @param fileName 文件名
     */
    public static void syncHashMapToFile(Context context, HashMap<String, String> map, String fileName) {
        try {
            // MODE_PRIVATE truncates the file, so the map written becomes its whole content.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
