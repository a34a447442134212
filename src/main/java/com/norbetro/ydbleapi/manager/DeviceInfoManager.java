/*
 * Keeps a process-wide, file-backed cache of a user's door locks, gateways and Bluetooth keys. It
 * also keeps per-lock password and open-door history lists that live only in files. Every list is
 * stored with Java object serialization in app-private files opened through the context, and read
 * failures leave an empty or unchanged list instead of throwing. Locks and gateways load in the
 * constructor, and locks are reloaded on getLockerList and getLockerInfo. Bluetooth keys are
 * reloaded from their file before each lookup or add, so the file is the reference copy.
 * updateLockList reconciles cached locks with a list from the network by dropping, adding,
 * replacing and merging keys, and most changes are written to file right away.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.GatewayInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceInfoManager {

    /**
     * Base file names. The lock and gateway files use the name alone, while the password and
     * history names get a per-lock suffix taken from the lock uuid from index 10 onward.
     */
    private static final String FILE_LOCKER_DATA = "lockers";
    private static final String FILE_CENTER_DATA = "centers";
    private static final String FILE_PWD_DATA = "pwds";
    private static final String FILE_HISTORY_DATA = "historys";
    /**
     * Values for mNetStatus, which starts as offline.
     */
    public static final int NET_STATUS_ONLINE = 1;
    public static final int NET_STATUS_OFFLINE = 2;
    public static final int ROLE_MASTER = 1;
    public static final int ROLE_SLAVER = 2;
    public static final int NET_CONNECT_TIME_OUT = 3;// 连网超时
    private static final String TAG = "DeviceInfoManager";
    /**
     * Built lazily by getInstance and never reset in this class.
     */
    private static DeviceInfoManager mManager = null; // 单例
    /**
     * Reads refill this list in place, so references returned by getLockerList see later reloads
     * unless setLockerList swaps the list.
     */
    private ArrayList<LockerInfo> mLockers; // 门锁列表
    private ArrayList<GatewayInfo> mCenters; // 网关列表
    private ArrayList<BleKeyInfo> mBleKeyList; // 蓝牙钥匙列表
    /**
     * Map from uuid to Bluetooth address, replaced wholesale each time getAddrList reloads it from
     * file.
     */
    private HashMap<String, String> mAddrs; // 蓝牙地址列表
    /**
     * Application context, so the long-lived singleton holds no shorter-lived context; every file
     * open goes through it.
     */
    private Context mContext; // 暂时用来获取路径

    private int mNetStatus = NET_STATUS_OFFLINE; // 网络状态
    /**
     * Read once at construction and used in the Bluetooth key file name and the address map file
     * name, so a later change of phone number is not picked up.
     */
    private String mUserName; // 用户手机号

    /**
     * 构造函数
     * 
     * @param context
     *            context
     */
    private DeviceInfoManager(Context context) {
        // 初始化变量
        mLockers = new ArrayList<LockerInfo>();
        mCenters = new ArrayList<GatewayInfo>();
        mBleKeyList = new ArrayList<BleKeyInfo>();
        mAddrs = new HashMap<String, String>();
        mContext = context.getApplicationContext();
        // Reads YDBleManager's singleton, so that instance must exist before this manager is first
        // built, or this line throws.
        mUserName = YDBleManager.getInstance().getPhoneNum();

        // 初始化设备数据
        syncDevicesFromFile();
    }

    /**
     * 获取实例
     * 
     * @param context
     *            context
     * @return DeviceInfoManager实例
     */
    public static synchronized DeviceInfoManager getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls still build only one
        // instance.
        if (mManager == null) {
            if (null == context) {
                // A null context gives null only while no instance exists; once one is built, the
                // argument is ignored.
                return null;
            }
            mManager = new DeviceInfoManager(context.getApplicationContext());
        }
        return mManager;
    }

    /**
     * 添加门锁设备
     * 
     * @param di
     *            门锁信息
     */
    public synchronized void addLockerInfo(LockerInfo di) {
        // No duplicate check is made, so adding a uuid already cached creates a second entry.
        // updateLockList only adds uuids it has not cached.
        mLockers.add(di);
        sortByCreateTime();
        syncDevicesToFile();
    }

    public synchronized void sortByCreateTime() {
        // Null, empty or single-item lists need no sorting.
        if (mLockers == null || mLockers.size() <= 1) {
            return;
        }
        // Sorts ascending by create time, so the oldest lock comes first.
        Collections.sort(mLockers, new LockerComparator());
    }

    /**
     * 查找是否已经存在此门锁
     * 
     * @param di
     *            门锁信息
     * @return 是否存在
     */
    public synchronized boolean findLockerInfo(LockerInfo di) {
        // Matching uses every compared field, not just the uuid. A cached lock with the same uuid
        // but a different power level gives false.
        for (LockerInfo devInfo : mLockers) {
            if (lockerInfoEqual(di, devInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找是否已经存在此网关
     * 
     * @param di
     *            网关信息
     * @return 是否存在
     */
    public synchronized boolean findCenterInfo(GatewayInfo di) {
        for (GatewayInfo devInfo : mCenters) {
            if (centerInfoEqual(di, devInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the in-memory list without reloading from file, and calls equals on each cached
     * uuid, so a cached lock with a null uuid would throw.
     */
    public synchronized boolean findLockInfoById(String uuid) {
        for (LockerInfo devInfo : mLockers) {
            if (devInfo.getUuid().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 门锁信息是否相等
     * 
     * @param device1
     *            门锁1
     * @param device2
     *            门锁2
     * @return 是否相等
     */
    private boolean lockerInfoEqual(LockerInfo device1, LockerInfo device2) {
        Log.e(TAG, "lockerInfoEqual");
        // The plain fields are checked first, so any difference returns false before the Gson
        // serialization below.
        if ((!TextUtils.equals(device1.getUuid(), device2.getUuid()))
                || (device1.getPower() != device2.getPower())
                || (device1.getOnline() != device2.getOnline())
                || (device1.getRole() != device2.getRole())
                || (device1.getAccepted() != device2.getAccepted())
                || (!TextUtils.equals(device1.getParent(), device2.getParent()))
                || (device1.getCreateTime() != device2.getCreateTime())) {
            return false;
        }
        // Bluetooth keys are compared by their Gson JSON text, so two distinct objects with equal
        // field values match, and two null keys both become "null" and match.
        Gson gson = new Gson();
        if (!TextUtils.equals(gson.toJson(device1.getBleKey()), gson.toJson(device2.getBleKey()))) {
            Log.d(TAG, "蓝牙钥匙发生改变");
            return false;
        }
        return true;
    }

    /**
     * 网关信息是否相等
     * 
     * @param device1
     *            网关1
     * @param device2
     *            网关2
     * @return 是否相等
     */
    private boolean centerInfoEqual(GatewayInfo device1, GatewayInfo device2) {
        // Only uuid, online flag and nickname are compared; other gateway fields are ignored.
        if ((!TextUtils.equals(device1.getUuid(), device2.getUuid()))
                || (device1.getOnline() != device2.getOnline())
                || (!TextUtils.equals(device1.getNickname(), device2.getNickname()))) {
            return false;
        }
        return true;
    }

    /**
     * 门锁无人管理
     * 
     * @param lockUuid
     *            lockUuid
     * @return 门锁无人管理
     */
    public boolean lockIsNoCenter(String lockUuid) {
        // Each getLockerInfo call reloads locks from file, and this may call it three times. The
        // result is true only for a cached lock whose parent is "GOD" ignoring case; an unknown
        // uuid gives false.
        return getLockerInfo(lockUuid) != null
                && getLockerInfo(lockUuid).getParent() != null
                && getLockerInfo(lockUuid).getParent().equalsIgnoreCase("GOD");
    }

    /**
     * 从文件同步出锁的密码列表
     * 
     * @return 密码列表
     */
    public ArrayList<LockPasswordInfo> syncPwdFromFile(String lockUuid) {
        ArrayList<LockPasswordInfo> lockPasswords = new ArrayList<LockPasswordInfo>();
        FileInputStream fis;
        try {
            // The file name is "pwds" plus the uuid from index 10 onward: "abcdefghij1234" gives
            // "pwds1234". A null uuid or one shorter than 10 characters throws inside the try and
            // is absorbed like a missing file.
            fis = mContext.openFileInput(FILE_PWD_DATA + lockUuid.substring(10));
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Unchecked cast: the file must hold the ArrayList written by syncPwdToFile.
            lockPasswords = (ArrayList<LockPasswordInfo>) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            // A missing file on first use, a class mismatch or a bad uuid all return the empty
            // list made above, so callers cannot tell "no data" from "unreadable".
            e.printStackTrace();
        }

        // Never null, so callers can loop over the result without checking.
        return lockPasswords;
    }

    /**
     * 把锁的密码数据保存到文件
     * 
     * @param pwds
     *            密码列表
     */

    public void syncPwdToFile(ArrayList<LockPasswordInfo> pwds, String lockUuid) {
        try {
            // Uses the same suffix rule as the read. MODE_PRIVATE replaces the whole file. A uuid
            // under 10 characters throws StringIndexOutOfBoundsException out of this method,
            // because only file and I/O errors are caught.
            FileOutputStream fos = mContext.openFileOutput(FILE_PWD_DATA
                    + lockUuid.substring(10), Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(pwds);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新本地密码
     * 
     * @param pwdId
     * @param reqPwd
     */
    public synchronized void updatePwd(String lockuuid, int pwdId,
            LockPasswordInfo reqPwd) {

        // 从文件读取密码数据
        ArrayList<LockPasswordInfo> pwds = syncPwdFromFile(lockuuid);
        // Reads from file, swaps the first entry with a matching id in place so list order is
        // kept, and stops. If no id matches, the list is written back unchanged. The id inside
        // reqPwd is not checked against pwdId.
        for (int i = 0; i < pwds.size(); i++) {
            LockPasswordInfo pwd = pwds.get(i);
            if (pwd.getId() == pwdId) {
                pwds.remove(i);
                pwds.add(i, reqPwd);
                break;
            }
        }

        syncPwdToFile(pwds, lockuuid);
    }

    /**
     * 通过密码ID查找密码信息
     * 
     * @param userId
     * @return
     */
    public synchronized LockPasswordInfo findPwd(String lockuuid, int userId) {

        // Each call reads the file fresh; nothing is cached in memory.
        List<LockPasswordInfo> pwds = syncPwdFromFile(lockuuid);

        LockPasswordInfo lockPwd = null;
        // Returns the first entry whose id matches, or null when none does or the file cannot be
        // read.
        for (int i = 0; i < pwds.size(); i++) {
            lockPwd = pwds.get(i);
            if (lockPwd.getId() == userId) {
                Log.d(TAG, "find lockpassword");
                return lockPwd;
            }
        }
        return null;

    }

    /**
     * 删除密码
     * 
     * @param pwdID
     */
    public synchronized void deletePwd(String lockuuid, int pwdID) {
        // 从文件读取密码数据
        ArrayList<LockPasswordInfo> pwds = syncPwdFromFile(lockuuid);

        LockPasswordInfo lockPwd = null;
        // The loop scans the whole list instead of stopping at the first match, then the result is
        // written back to the lock's file.
        for (int i = 0; i < pwds.size(); i++) {
            lockPwd = pwds.get(i);
            if (lockPwd.getId() == pwdID) {
                Log.d(TAG, "delete lockpassword");
                pwds.remove(i);
            }
        }

        syncPwdToFile(pwds, lockuuid);
    }

    /**
     * Merges server and local passwords by id, with server entries winning. Server ids {1,2} and
     * file ids {2,3} give server 1, server 2 and file 3. Duplicate ids within the server list keep
     * the last one.
     */
    public void updatePwdLocal(ArrayList<LockPasswordInfo> reqPwdList,
            String lockuuid) {
        ArrayList<LockPasswordInfo> newList = new ArrayList<LockPasswordInfo>();
        ArrayList<LockPasswordInfo> nativeList = syncPwdFromFile(lockuuid);
        Map<Integer, LockPasswordInfo> map = new HashMap<Integer, LockPasswordInfo>();

        for (LockPasswordInfo model : reqPwdList) {
            map.put(model.getId(), model);
        }

        for (LockPasswordInfo model : nativeList) {
            // A local entry survives only when the server list lacks its id.
            if (!map.containsKey(model.getId())) {
                map.put(model.getId(), model);
            }
        }

        // HashMap iteration order decides the saved order, which need not match either input list.
        Iterator<Map.Entry<Integer, LockPasswordInfo>> iter = map.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, LockPasswordInfo> entry = iter.next();
            LockPasswordInfo value = entry.getValue();
            newList.add(value);
        }
        syncPwdToFile(newList, lockuuid);
    }

    /**
     * Mirrors syncPwdFromFile for history records, but failures are dropped without a stack trace
     * and give an empty list.
     */
    public ArrayList<OpenDoorHistoryInfo> syncHistoryFromFile(String lockUuid) {
        ArrayList<OpenDoorHistoryInfo> lockHistorys = new ArrayList<OpenDoorHistoryInfo>();
        FileInputStream fis;
        try {
            fis = mContext.openFileInput(FILE_HISTORY_DATA
                    + lockUuid.substring(10));
            ObjectInputStream ois = new ObjectInputStream(fis);
            lockHistorys = (ArrayList<OpenDoorHistoryInfo>) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
        }

        return lockHistorys;
    }

    public void syncHistoryToFile(ArrayList<OpenDoorHistoryInfo> heistorys,
            String lockUuid) {
        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_HISTORY_DATA
                    + lockUuid.substring(10), Context.MODE_PRIVATE);

            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(heistorys);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges by record time, so two records with the same time collapse into one, and the server
     * record wins over the local one.
     */
    public void updateHistoryLocal(ArrayList<OpenDoorHistoryInfo> reqHistoryList,
                                   String lockuuid) {
        ArrayList<OpenDoorHistoryInfo> newList = new ArrayList<OpenDoorHistoryInfo>();
        ArrayList<OpenDoorHistoryInfo> nativeList = syncHistoryFromFile(lockuuid);
        Map<Long, OpenDoorHistoryInfo> map = new HashMap<Long, OpenDoorHistoryInfo>();

        for (OpenDoorHistoryInfo model : reqHistoryList) {
            map.put(model.getTime(), model);
        }

        // Local records are kept only for times the server list does not contain.
        for (OpenDoorHistoryInfo model : nativeList) {
            if (!map.containsKey(model.getTime())) {
                map.put(model.getTime(), model);
            }
        }

        Iterator<Map.Entry<Long, OpenDoorHistoryInfo>> iter = map.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, OpenDoorHistoryInfo> entry = iter.next();
            OpenDoorHistoryInfo value = entry.getValue();
            newList.add(value);
        }

        // The list is sorted newest first: times 100, 300, 200 are saved as 300, 200, 100.
        Collections.sort(newList, new Comparator<OpenDoorHistoryInfo>() {
            @Override
            public int compare(OpenDoorHistoryInfo c1, OpenDoorHistoryInfo c2) {
            // An earlier c1 returns 1, which places larger times ahead.
            if (c1.getTime() < c2.getTime()) {
                    return 1;
                } else if (c1.getTime() == c2.getTime()) {
                    return 0;
                }
                return -1;
            };
        });
        syncHistoryToFile(newList, lockuuid);
    }

    /**
     * 从文件同步地址
     */
    private void syncAddrFromFile() {
        // The file key is built from the current user's phone number; the loaded map replaces
        // mAddrs outright.
        mAddrs = FileUtils.syncHashMapFromFile(mContext, mUserName+"_uuid_addr");
    }
    
    /**
     * 同步地址到文件
     */
    private void syncAddrToFile() {
        FileOutputStream fos;
        // A null map writes nothing.
        if (null != mAddrs) {
            try {
                fos = mContext.openFileOutput("blueAddress.data",
                        Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mAddrs);
                oos.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存设备数据到文件
     */
    private synchronized void syncDevicesToFile() {
        // Both files are rewritten on every call, even if only one list changed. Each has its own
        // try, so a failed lock write does not stop the gateway write.
        FileOutputStream fos;
        if (null != mLockers) {
            Log.d(TAG, "保存门锁信息到文件" + mLockers.size());
            try {
                fos = mContext.openFileOutput(FILE_LOCKER_DATA,
                        Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mLockers);
                oos.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (null != mCenters) {
            try {
                fos = mContext.openFileOutput(FILE_CENTER_DATA,
                        Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mCenters);
                oos.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从文件获取设备同步到内存
     */
    @SuppressWarnings("unchecked")
    private synchronized boolean syncDevicesFromFile() {
        // Each list is cleared and refilled only after its file reads successfully. A missing or
        // corrupt file keeps the current memory contents, and the list object itself is reused
        // rather than replaced.
        FileInputStream fis;

        ArrayList<LockerInfo> lockers = new ArrayList<LockerInfo>();
        try {
            fis = mContext.openFileInput(FILE_LOCKER_DATA);

            ObjectInputStream ois = new ObjectInputStream(fis);
            lockers = (ArrayList<LockerInfo>) ois.readObject();
            // Clearing happens after readObject succeeds, so a failed read never empties the
            // cache.
            mLockers.clear();
            mLockers.addAll(lockers);
            ois.close();
            fis.close();
        } catch (Exception e) {
        }

        ArrayList<GatewayInfo> centers = new ArrayList<GatewayInfo>();
        try {
            fis = mContext.openFileInput(FILE_CENTER_DATA);

            ObjectInputStream ois = new ObjectInputStream(fis);
            centers = (ArrayList<GatewayInfo>) ois.readObject();
            mCenters.clear();
            mCenters.addAll(centers);
            ois.close();
            fis.close();
        } catch (Exception e) {
        }

        // Always true, whether or not either file could be read.
        return true;
    }

    /**
     * 获取网络状态
     * 
     * @return 网络状态
     */
    public int getNetStatus() {
        return mNetStatus;
    }

    /**
     * 设置网络状态
     * 
     * @param status
     *            网络状态
     */
    public void setNetStatus(int status) {
        // Any int is accepted; it is not checked against the NET_STATUS constants.
        mNetStatus = status;
    }

    public synchronized void updateLockList(ArrayList<LockerInfo> reqLockers) {
        Log.d(TAG, "lockerInfos size:" + reqLockers.size());
        // Collects the server uuids without duplicates, for the membership checks below.
        ArrayList<String> uuidServerList = new ArrayList<String>();
        ArrayList<String> uuidLocalList = new ArrayList<String>();
        for (int i = 0; i < reqLockers.size(); i++) {
            if (!uuidServerList.contains(reqLockers.get(i).getUuid())) {
                uuidServerList.add(reqLockers.get(i).getUuid());
            }
        }

        // Drops cached locks missing from the server list, along with their Bluetooth keys, and
        // each drop writes the files. removeLockerInfo deletes the first lock with that uuid,
        // which is index i here because every earlier uuid is on the server list.
        for (int i = 0; i < mLockers.size(); i++) {
            if (!uuidServerList.contains(mLockers.get(i).getUuid())) {
                String dUuid = mLockers.get(i).getUuid();
                removeLockerInfo(dUuid);
                clearUpBleKey(dUuid);
                // 列表已缩短，重新检查当前位置
                i--;
            }
        }
        // Local uuids are gathered after the removals, so only surviving locks count as already
        // present.
        for (int j = 0; j < mLockers.size(); j++) {
            if (!uuidLocalList.contains(mLockers.get(j).getUuid())) {
                uuidLocalList.add(mLockers.get(j).getUuid());
            }
        }
        // Adds server locks not yet cached. Each add re-sorts by create time and writes the files.
        for (int k = 0; k < reqLockers.size(); k++) {
            if (!uuidLocalList.contains(reqLockers.get(k).getUuid())) {
                addLockerInfo(reqLockers.get(k));
            }
        }
        // Every server lock then replaces the cached entry with the same uuid, including ones just
        // added. Its key is merged by addBleKey, which ignores a null key, only when the
        // YDBleManager instance exists.
        for (LockerInfo locker : reqLockers) {
            updateLock(locker);
            if (YDBleManager.getInstance() != null) {
                addBleKey(locker.getBleKey());
            }
        }
    }

    /**
     * 更新锁信息
     * 
     * @param locker
     *            从网络获取到的锁信息
     */
    public synchronized void updateLock(LockerInfo locker) {
        // Replaces the whole cached object for the first matching uuid. An unknown uuid changes
        // nothing and writes nothing, and the list is not re-sorted even if the create time
        // changed.
        boolean updateFlag = false;
        Log.d(TAG, "更新门锁信息");
        for (int i = 0; i < mLockers.size(); i++) {
            LockerInfo info = mLockers.get(i);
            if (TextUtils.equals(info.getUuid(), locker.getUuid())) {
                updateFlag = true;
                mLockers.set(i, locker);
                break;
            }
        }
        if (updateFlag) {
            syncDevicesToFile();
        }
    }

    /**
     * 保存蓝牙钥匙到文件
     */
    private synchronized void syncBleKeysToFile() {
        // The file name appends mUserName, so each phone number has its own key file; a null name
        // is appended as "null".
        if (null != mBleKeyList) {
            try {
                FileOutputStream fos = mContext.openFileOutput(
                        "blekey.data" + mUserName, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mBleKeyList);
                oos.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从文件同步蓝牙钥钥到缓存列表
     */
    @SuppressWarnings("unchecked")
    private synchronized ArrayList<BleKeyInfo> syncBleKeysFromFile() {
        // Recreated if null, since other methods may replace the list.
        if (null == mBleKeyList) {
            mBleKeyList = new ArrayList<BleKeyInfo>();
        }

        // On a failed read, memory is kept but the returned list is empty, so the return value and
        // mBleKeyList can differ.
        ArrayList<BleKeyInfo> blekeys = new ArrayList<BleKeyInfo>();
        try {
            FileInputStream fis = mContext.openFileInput("blekey.data"
                    + mUserName);

            ObjectInputStream ois = new ObjectInputStream(fis);
            blekeys = (ArrayList<BleKeyInfo>) ois.readObject();
            mBleKeyList.clear();
            mBleKeyList.addAll(blekeys);
            ois.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blekeys;
    }

    /**
     * 根据uuid清除蓝牙钥匙
     * 
     * @param uuid
     *            需要清除的uuid
     */
    public synchronized void clearUpBleKey(String uuid) {
        // Builds a filtered copy instead of removing in place. It works on the in-memory list
        // without reloading from file, and that list then overwrites the file.
        if (!TextUtils.isEmpty(uuid)) {
            ArrayList<BleKeyInfo> newList = new ArrayList<BleKeyInfo>();
            if (mBleKeyList != null) {
                for (BleKeyInfo key : mBleKeyList) {
                    if (!TextUtils.equals(uuid, key.getUuid())) {
                        newList.add(key);
                    }
                }
                mBleKeyList = newList;
            }
        } else {
            // An empty or null uuid drops every key, and the empty list is saved.
            mBleKeyList = new ArrayList<BleKeyInfo>();
        }
        // The file is written even when no key matched.
        syncBleKeysToFile();
    }

    /**
     * 添加或更新添加蓝牙钥匙
     * 
     * @param newKey
     *            蓝牙钥匙
     */
    public synchronized void addBleKey(BleKeyInfo newKey) {
        if (null == newKey) {
            return;
        }
        // Reloads first, so the merge sees keys saved by earlier calls.
        syncBleKeysFromFile();
        int location = 0;
        boolean locate = false;
        ArrayList<BleKeyInfo> newList = new ArrayList<BleKeyInfo>();
        if (mBleKeyList != null) {
            for (int i = 0; i < mBleKeyList.size(); i++) {
                BleKeyInfo key = mBleKeyList.get(i);
                // Stops at the first stored key with the same uuid.
                if (TextUtils.equals(newKey.getUuid(), key.getUuid())) {
                    locate = true;
                    location = i;
                    break;
                } else {
                    locate = false;
                }
            }
            // A replacement key inherits the stored address and transKey when its own are null,
            // and the caller's object is modified. Stored {U, addr1, T} plus new {U, null, T2}
            // saves {U, addr1, T2}.
            if (locate) {
                BleKeyInfo tempKey = mBleKeyList.get(location);
                String address = tempKey.getAddress();
                String transKey = tempKey.getTransKey();
                if (newKey.getAddress() == null) {
                    newKey.setAddress(address);
                }
                if (newKey.getTransKey() == null) {
                    newKey.setTransKey(transKey);
                }
                mBleKeyList.set(location, newKey);
            } else {
                // A uuid not yet stored is appended at the end.
                mBleKeyList.add(newKey);
            }
            syncBleKeysToFile();
        }

    }

    /**
     * 根据蓝牙地址获取蓝牙token
     * 
     * @param addr
     *            蓝牙地址
     * @return 蓝牙token
     */
    public synchronized BleKeyInfo getBleKeyByAddr(String addr) {
        // An empty or null address returns null without touching the file.
        if (TextUtils.isEmpty(addr)) {
            return null;
        }
        syncBleKeysFromFile();
        if (null != mBleKeyList) {
            for (BleKeyInfo key : mBleKeyList) {
                // Keys with an empty token are skipped, so the search continues to a later key
                // with the same address that has a token.
                if (TextUtils.equals(addr, key.getAddress())) {
                    if (!TextUtils.isEmpty(key.getToken())) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据uuid获取蓝牙钥匙
     * 
     * @param uuid
     *            设备uuid
     * @return 蓝牙token
     */
    public synchronized BleKeyInfo getBleKey(String uuid) {
        // Same rules as getBleKeyByAddr, but matching on uuid: null or empty input gives null, and
        // keys without a token are skipped.
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        syncBleKeysFromFile();
        if (null != mBleKeyList) {
            for (BleKeyInfo key : mBleKeyList) {
                if (TextUtils.equals(uuid, key.getUuid())) {
                    if (!TextUtils.isEmpty(key.getToken())) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 更新center信息
     * 
     * @param gateway
     *            从网络获取到的center信息
     */
    public synchronized void updateCenter(GatewayInfo gateway) {
        // Replaces the first gateway with the same uuid. An unknown uuid writes nothing, and
        // gateways are not reloaded from file before the search, unlike locks.
        boolean updateFlag = false;
        for (int i = 0; i < mCenters.size(); i++) {
            GatewayInfo info = mCenters.get(i);
            if (TextUtils.equals(info.getUuid(), gateway.getUuid())) {
                updateFlag = true;
                mCenters.set(i, gateway);
                break;
            }
        }
        if (updateFlag) {
            syncDevicesToFile();
        }
    }

    /**
     * 判断是否有设备，总是返回true
     * 
     * @return 是否有设备
     */
    public boolean hasDevice() {
        return true;
    }

    /**
     * 判断是否含有门锁，总是返回true
     * 
     * @return 是否含有门锁
     */
    public boolean hasLocker() {
        return true;
    }

    /**
     * 获取地址列表
     * 
     * @return 地址列表
     */
    public HashMap<String, String> getAddrList() {
        // Reloads from file on every call, which discards anything set through setAddrList.
        syncAddrFromFile();
        return mAddrs;
    }

    /**
     * 设置地址列表
     * 
     * @param addrs
     *            地址列表
     */
    public synchronized void setAddrList(HashMap<String, String> addrs) {
        // Changes memory only; nothing is written, and the next getAddrList overwrites it.
        mAddrs = addrs;
    }

    /**
     * 根据uuid寻找蓝牙地址
     * 
     * @param uuid
     *            uuid
     * @return 蓝牙地址
     */
    public String fingAddrByUuid(String uuid) {
        // Returns an empty string, not null, when no key matches, including when uuid is null.
        String addr = "";
        // Called for its side effect of refreshing mAddrs from file.
        getAddrList();
        Iterator<Map.Entry<String, String>> it = mAddrs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // Keys are compared ignoring case, unlike getAddressByUuid.
            if (entry.getKey().equalsIgnoreCase(uuid)) {
                addr = entry.getValue();
                break;
            }
        }
        return addr;
    }

    /**
     * 获取门锁列表
     * 
     * @return 门锁列表
     */
    public synchronized ArrayList<LockerInfo> getLockerList() {
        // Returns the live cached list, not a copy. Caller edits change the cache but are only
        // saved when another method writes.
        syncDevicesFromFile();
        return mLockers;
    }

    /**
     * 设置设备列表
     * 
     * @param lockers
     *            门锁信息
     */
    public synchronized void setLockerList(ArrayList<LockerInfo> lockers) {
        // Only the reference is replaced; nothing is sorted or written. The next reload clears the
        // passed list and refills it with the file contents.
        mLockers = lockers;
    }

    /**
     * 删除门锁信息
     * 
     * @param uuid
     *            uuid
     */
    public synchronized void removeLockerInfo(String uuid) {
        if (null == mLockers || mLockers.size() == 0) {
            return;
        }
        // The index counts up to the match, and found separates a real match from having reached
        // the last element.
        int index = -1;
        boolean found = false;
        for (LockerInfo info : mLockers) {
            index++;
            if (TextUtils.equals(uuid, info.getUuid())) {
                found = true;
                break;
            }
        }
        // Only the first lock with that uuid is removed, and the files are written only when one
        // was found.
        if (found && index >= 0 && index < mLockers.size()) {
            mLockers.remove(index);
            syncDevicesToFile();
        }
    }

    /**
     * 获取网关列表
     * 
     * @return 网关列表
     */
    public synchronized ArrayList<GatewayInfo> getCenterList() {
        // Returns the live list without reloading from file.
        return mCenters;
    }

    /**
     * 设置网关列表
     * 
     * @param centers
     *            网关列表
     */
    public synchronized void setCenterList(ArrayList<GatewayInfo> centers) {
        mCenters = centers;
    }

    /**
     * 获取门锁数量
     * 
     * @return 门锁数量
     */
    public synchronized int getLockerCount() {
        // Uses the cached list without reloading from file.
        return mLockers.size();
    }

    /**
     * 获取网关数量
     * 
     * @return 网关数量
     */
    public synchronized int getCenterCount() {
        return mCenters.size();
    }

    /**
     * 删除网关信息
     * 
     * @param uuid
     *            网关uuid
     */
    public synchronized void removeCenterInfo(String uuid) {
        if (null == mCenters || mCenters.size() == 0) {
            return;
        }
        // Same index-and-flag search as removeLockerInfo, applied to gateways.
        int index = -1;
        boolean found = false;
        for (GatewayInfo info : mCenters) {
            index++;
            if (TextUtils.equals(uuid, info.getUuid())) {
                found = true;
                break;
            }
        }
        if (found && index >= 0 && index < mCenters.size()) {
            mCenters.remove(index);
            syncDevicesToFile();
        }
    }

    /**
     * 初始化蓝牙钥匙
     * 
     * @param uuid
     *            门锁uuid
     * @param addr
     *            蓝牙地址
     */
    public synchronized int initialBleKey(String uuid, String addr) {
        // The reload runs before the empty-argument check, so it happens even when 0 is returned
        // early.
        syncBleKeysFromFile();
        int ret = 0;
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(addr)) {
            return ret;
        }

        if (null != mBleKeyList) {
            for (BleKeyInfo key : mBleKeyList) {
                if (TextUtils.equals(uuid, key.getUuid())) {
                    // Changes the object inside mBleKeyList, so the write below saves it. Returns
                    // 1 when a key with that uuid was found, otherwise 0.
                    key.setAddress(addr);
                    ret = 1;
                    break;
                }
            }
        }
        // Reached only with non-empty arguments, and the file is rewritten even when no key
        // matched.
        syncBleKeysToFile();
        return ret;
    }

    /**
     * 根据uuid获取门锁信息
     * 
     * @param uuid
     *            uuid
     * @return 门锁信息
     */
    public synchronized LockerInfo getLockerInfo(String uuid) {
        // Reloads locks from file on each call, then returns the live cached object for the first
        // matching uuid.
        syncDevicesFromFile();
        if (null != mLockers) {
            for (LockerInfo info : mLockers) {
                if (TextUtils.equals(info.getUuid(), uuid)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 根据uuid查找网关信息
     * 
     * @param uuid
     *            uuid
     * @return 网关信息
     */
    public synchronized GatewayInfo getCenterInfo(String uuid) {
        // Searches gateways in memory only.
        if (null != mCenters) {
            for (GatewayInfo info : mCenters) {
                if (TextUtils.equals(info.getUuid(), uuid)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 根据uuid更新门锁信息
     * 
     * @param locker
     *            门锁信息
     */
    public synchronized void updateLockerName(LockerInfo locker) {
        // Copies only the name onto the cached object; other fields of the argument are ignored,
        // unlike updateLock.
        boolean updateFlag = false;
        for (int i = 0; i < mLockers.size(); i++) {
            LockerInfo info = mLockers.get(i);
            if (TextUtils.equals(info.getUuid(), locker.getUuid())) {
                updateFlag = true;
                info.setName(locker.getName());
                break;
            }
        }
        if (updateFlag) {
            syncDevicesToFile();
        }
    }


    /**
     * Reads the map for the given user id rather than mUserName and leaves mAddrs untouched. The
     * key lookup is case-sensitive, and a missing uuid gives null.
     */
    public String getAddressByUuid(String uuid, String userid) {
        HashMap<String, String> uuidAddrMap =
                FileUtils.syncHashMapFromFile(mContext, userid + "_uuid_addr");
        return uuidAddrMap.get(uuid);
    }

    /**
     * An inner class, so each instance belongs to a manager. It sorts locks ascending by create
     * time.
     */
    public class LockerComparator implements Comparator<LockerInfo> {
        @Override
        public int compare(LockerInfo device1, LockerInfo device2) {
            long time1 = device1.getCreateTime();
            long time2 = device2.getCreateTime();
            // Equal create times give 0, so a sort keeps their order.
            return Long.compare(time1, time2);
        }
    }
}
