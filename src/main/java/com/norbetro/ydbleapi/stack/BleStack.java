/*
 * Builds byte frames for commands sent to a Bluetooth lock and parses frames that come back from
 * it. Most outgoing commands follow the same path. A map of tag to value is flattened into records
 * of one tag byte, a two-byte length and the value (constructData). A sign record holding two
 * CRC16 values is appended. The result is XORed with a keystream from AESUtil over the device UUID
 * suffix and a seconds timestamp, then wrapped by StackL2 and then StackL1. The same timestamp
 * goes to both the keystream and the L2 builder. Incoming fragments collect in the static mBuffer
 * until StackL1 yields a whole message, which comes back either as a BleAck or as a command parsed
 * by StackL2.
 */
package com.norbetro.ydbleapi.stack;

import android.text.TextUtils;
import android.util.Log;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.security.AESUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * <h1>BLE协议</h1><p>构造蓝牙命令并解析</P>
 * <br>这个类主要有以下几个功能：
 * <ul><li>1.构造L1蓝牙协议数据包；</li>
 * <li>2.解析蓝牙协议的RSP/IND消息，返回数据结构；</li>
 * <li>3.解析蓝牙命令数据（tlv数据），返回数据结构；</li>
 * <li>4.构造蓝牙命令数据；</li>
 * <li>5.计算BLEKey；</li>
 * <li>6.crc校验</li></ul>
 */

public class BleStack {
    private final static String TAG = "BleStack";
    /**
     * encryptBlekey returns null for a token of any other byte length, so unlock tokens must
     * encode to exactly 32 bytes.
     */
    private final static int BLE_KEY_LENGTH = 32;
    /**
     * Holds received bytes across parse calls until StackL1 can read a full message. It is static,
     * so every caller shares one buffer. Fragments of one message must be fed in order, and from a
     * single stream at a time.
     */
    private static byte[] mBuffer;


    /**
     * 构建开锁命令数据包
     * @param key
     * @param rssi
     * @param openMode
     * @return
     */
    public static byte[] constructUnlock(BleKeyInfo key, int rssi, int openMode) {
        byte[] blekeydata = null;
        // Without a key, token or uuid nothing is built and null is returned.
        if (key != null && !TextUtils.isEmpty(key.getToken()) && !TextUtils.isEmpty(key.getUuid())) {
            MyLogger.ddLog("111").e("key.getAesSecret() empty:" + TextUtils.isEmpty(key.getAesSecret()));
            // Seconds, not milliseconds. This single value feeds both the token encryption and the
            // L2 frame.
            long timesstamp = Calendar.getInstance().getTimeInMillis() / 1000;
            // The UUID must have at least 10 characters, or substring(10) throws
            // StringIndexOutOfBoundsException. If encryptBlekey fails it returns null, and that
            // null is passed on to StackL2 unchanged.
            byte[] bytes = encryptBlekey(
                    key.getToken().getBytes(),
                    key.getAesSecret(),
                    key.getUuid().substring(10),
                    timesstamp);
            // The signal value is offset by 0xff before it is sent; for example an rssi of -60
            // becomes 195.
            byte[] l2cmd = StackL2.constructL2Unlock(key.getId(), bytes, rssi + 0xff, openMode, timesstamp);
            blekeydata = StackL1.constructRequest(l2cmd);
            Log.d(TAG, "unlock blekeydata:" + DingTextUtils.convertToHexString(blekeydata));

        }
        return blekeydata;
    }

    /**
     * 构建获取UUID 命令数据包
     * @return
     */
    public static byte[] constructGetUuid() {
        byte[] l2cmd = StackL2.constructL2GetUuid();
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }

    /**
     *构建验证当前token 数据包
     * @return
     */
    public static byte[] constructCheckToken(int type, HashMap<Integer, byte[]> originalData) {
        // Unlike the other signed builders, the map is handed straight to StackL2 here, with no
        // sign record and no keystream applied in this method.
        byte[] l2cmd = StackL2.constructL2SetDeviceStatus(type, originalData);
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }

    /**
     * 构建查询锁配置信息 命令数据包
     * @param type
     * @return
     */
    public static byte[] constructRequestConfig(int type) {
        byte[] l2cmd = StackL2.constructL2RequestConfig(type);
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }
    /**
     * 构建查询锁序列号 命令数据包
     * @param type
     * @return
     */
    public static byte[] constructRequestSn(int type) {
        byte[] l2cmd = StackL2.constructL2RequestConfig(type);
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }
    /**
     * 构建蓝牙请求断开命令
     *
     * @return
     */
    public static byte[] constructDisconnect() {
        byte[] l2cmd = StackL2.constructL2Disconnect();
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }

    public static byte[] constructSetDeviceStatus(int type) {
        byte[] l2cmd = StackL2.constructL2SetDeviceStatus(type);
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }

    /**
     * 构建发送UUID 命令数据包
     * @param uuid
     * @param aesSecret
     * @return
     */
    public static byte[] constructSendUuid(String uuid, String aesSecret) {
        // The uuid and secret go to StackL2 as given; this method does not call encryptBleData.
        byte[] l2cmd = StackL2.constructL2SendUuid(uuid, aesSecret);
        byte[] blekeydata = StackL1.constructRequest(l2cmd);
        return blekeydata;
    }
    /**
     * Sends the phone's clock to the lock as six one-byte fields (year, month, day, hour, minute,
     * second), all taken from currentTimeMillis converted to seconds.
     */
    public static byte[] constructGetUtcTime(String deviceUuid, String transSecretKey, long currentTimeMillis) {
        byte[] blekeydata = null;
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        byte[] nvalue = new byte[6];
        // The (byte) cast keeps only the low 8 bits of each DingUtils result.
        nvalue[0] = (byte) DingUtils.getYear(currentTimeMillis / 1000);
        Log.d(TAG, "000year:" + DingUtils.getYear(currentTimeMillis / 1000));
        nvalue[1] = (byte) DingUtils.getMonth(currentTimeMillis / 1000);
        Log.d(TAG, "000month:" + DingUtils.getMonth(currentTimeMillis / 1000));
        nvalue[2] = (byte) DingUtils.getDay(currentTimeMillis / 1000);
        nvalue[3] = (byte) DingUtils.getHour(currentTimeMillis / 1000);
        nvalue[4] = (byte) DingUtils.getMinute(currentTimeMillis / 1000);
        nvalue[5] = (byte) DingUtils.getSecond(currentTimeMillis / 1000);
        originalData.put(BleProtocol.L2_CMD_KEY_UTCTIME, nvalue);

        // With a key, the record is signed, encrypted and wrapped as a set-device-status L2
        // command. Without one it is sent as plain records.
        if (transSecretKey != null) {
            // Size example: the 6-byte time value becomes a 9-byte record, and adding the 4-byte
            // command record and 7-byte sign record gives 20 bytes.
            byte[] originalData_byte = constructOriginalData(originalData, transSecretKey, 0x14);
            long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
            Log.d(TAG, "timeStamp:" + timeStamp);
            Log.d(TAG, "utctime originalData:" + BytesUtilsBE.byte2HexStr(originalData_byte));
            // A 20-byte input is under 32 bytes, so encryptBleData pads it and returns 32 bytes.
            byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
            byte[] l2 = StackL2.constructL2EncryptData(BleProtocol.L2_CMD_SET_DEVICE_STATUS, cryptData, timeStamp);//服务表服务
            blekeydata = StackL1.constructRequest(l2);
        } else {
            // The unsigned 13-byte result (9-byte time record plus 4-byte command record) goes
            // straight to StackL1, with no StackL2 wrapping.
            byte[] l2 = constructUnsignOriginalData(originalData, 0x14);
            blekeydata = StackL1.constructRequest(l2);
        }
        return blekeydata;
    }

    /**
     * General form of the signed set-status command. transSecretKey must be non-null, because
     * constructOriginalData calls getBytes on it.
     */
    public static byte[] constructSetDeviceStatus(String deviceUuid, String transSecretKey, int blecmd, HashMap<Integer, byte[]> originalData) {
        byte[] originalData_byte = constructOriginalData(originalData, transSecretKey, blecmd);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
        byte[] l2 = StackL2.constructL2EncryptData(BleProtocol.L2_CMD_SET_DEVICE_STATUS, cryptData, timeStamp);//服务表服务
        byte[] blekeydata = StackL1.constructRequest(l2);
        return blekeydata;
    }

    /**
     * 构造蓝牙新增服务
     * @param bleKey
     * @param deviceUuid
     * @param transSecretKey
     * @return
     */
    public static byte[] constructBLEAddService(BleKeyInfo bleKey, String deviceUuid, String transSecretKey) {
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        // Fixed 64-byte layout: key id 2, token 32, AES secret 16, status 1, is_default 1, begin
        // time 6, end time 6.
        byte[] ret = new byte[2 + 32 + 16 + 1 + 1 + 6 + 6];
        int index = 0;
        byte[] keyid = BytesUtilsBE.shortBytes(bleKey.getId());
        Log.d(TAG, "bleKey.id:" + bleKey.getId());
        System.arraycopy(keyid, 0, ret, index, 2);//BLE key Id
        index = index + 2;
        // The token must encode to at least 32 bytes or arraycopy throws. Any bytes beyond 32 are
        // dropped.
        System.arraycopy(bleKey.getToken().getBytes(), 0, ret, index, 32);//Device Token
        index = index + 32;
        // Same rule for the secret with 16 bytes.
        System.arraycopy(bleKey.getAesSecret().getBytes(), 0, ret, index, 16);//AES Secret
        index = index + 16;
        byte[] status = BytesUtilsBE.shortBytes1(bleKey.getPermission_status());//status
        Log.d(TAG, "ble key status:" + bleKey.getPermission_status());
        System.arraycopy(status, 0, ret, index, 1);//status
        index = index + 1;
        byte[] isDefault = BytesUtilsBE.shortBytes1(bleKey.getIs_default());//is_default
        System.arraycopy(isDefault, 0, ret, index, 1);//is default
        index = index + 1;
        long beginTime = bleKey.getPermission_begin();
        byte[] nvalue = new byte[6];
        // Status 1 sends all-zero begin and end times, whatever permission_begin and
        // permission_end hold.
        if (bleKey.getPermission_status() == 1) {//永久权限0
            nvalue[0] = 0;
            nvalue[1] = 0;
            nvalue[2] = 0;
            nvalue[3] = 0;
            nvalue[4] = 0;
            nvalue[5] = 0;

        } else {
            // permission_begin is passed to DingUtils as is, while constructGetUtcTime divides
            // milliseconds by 1000 first. The stored value must therefore be in the same unit as
            // that divided value.
            nvalue[0] = (byte) DingUtils.getYear(beginTime);
            nvalue[1] = (byte) DingUtils.getMonth(beginTime);
            nvalue[2] = (byte) DingUtils.getDay(beginTime);
            nvalue[3] = (byte) DingUtils.getHour(beginTime);
            nvalue[4] = (byte) DingUtils.getMinute(beginTime);
            nvalue[5] = (byte) DingUtils.getSecond(beginTime);
        }
        System.arraycopy(nvalue, 0, ret, index, 6);//begin_time
        index = index + 6;
        long endTime = bleKey.getPermission_end();
        byte[] nvalue1 = new byte[6];
        if (bleKey.getPermission_status() == 1) {//永久权限0
            nvalue1[0] = 0;
            nvalue1[1] = 0;
            nvalue1[2] = 0;
            nvalue1[3] = 0;
            nvalue1[4] = 0;
            nvalue1[5] = 0;
        } else {
            nvalue1[0] = (byte) DingUtils.getYear(endTime);
            nvalue1[1] = (byte) DingUtils.getMonth(endTime);
            nvalue1[2] = (byte) DingUtils.getDay(endTime);
            nvalue1[3] = (byte) DingUtils.getHour(endTime);
            nvalue1[4] = (byte) DingUtils.getMinute(endTime);
            nvalue1[5] = (byte) DingUtils.getSecond(endTime);
        }
        System.arraycopy(nvalue1, 0, ret, index, 6);//end_time
        index = index + 6;

        originalData.put(BleProtocol.L2_CMD_KEY_BLE_ADD_SERVICE, ret);//add BLE key
        Log.d(TAG, "ret:" + ret.length);

        // The 64-byte value becomes a 67-byte record, and the sign record brings it to 74 bytes.
        // 74 is not a multiple of 32, so encryptBleData pads to 96 internally and returns 74
        // bytes.
        byte[] originalData_byte = constructOriginalData2(originalData, transSecretKey);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
        byte[] l2 = StackL2.constructL2BLEAddService(cryptData, timeStamp);//服务表服务

        byte[] blekeydata = StackL1.constructRequest(l2);//write

        Log.d(TAG, "构建蓝牙钥匙命令成功");
        Log.d(TAG, "write blekeydata:" + DingTextUtils.convertToHexString(blekeydata));
        return blekeydata;
    }

    /**
     * 构建同步蓝牙钥匙ID列表
     *
     * @param keyidlist
     * @param deviceUuid
     * @param transSecretKey
     * @return
     */
    public static byte[] constructSyncBleKeyIdListService(ArrayList<Integer> keyidlist, String deviceUuid, String transSecretKey) {
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        int index0 = 0;
        // Each id is written as two bytes taken from BytesUtilsBE.shortBytes.
        byte[] bleKeyIDsRet = new byte[keyidlist.size() * 2];
        for (int i = 0; i < keyidlist.size(); i++) {
            byte[] bleKeyId = BytesUtilsBE.shortBytes(keyidlist.get(i));
            Log.d(TAG, "bleKeyId:" + keyidlist.get(i));
            System.arraycopy(bleKeyId, 0, bleKeyIDsRet, index0, 2);
            index0 = index0 + 2;
        }
        int index2 = 0;
        // The value is itself nested records: tag 0x45 with a length, then tag 0x46 with a length,
        // then the ids. That adds 6 header bytes.
        byte[] ret = new byte[bleKeyIDsRet.length + 6];
        int bleKeyIds = 0x45;
        ret[index2] = (byte) bleKeyIds;
        index2 = index2 + 1;
        // The outer length covers the inner 3-byte header as well as the ids. With 3 ids the ids
        // take 6 bytes, the outer length is 9 and ret is 12 bytes. An empty list gives lengths 3
        // and 0.
        byte[] dataLen = BytesUtilsBE.shortBytes(bleKeyIDsRet.length + 3);
        System.arraycopy(dataLen, 0, ret, index2, 2);
        index2 = index2 + 2;
        int bleKeyIdList = 0x46;
        ret[index2] = (byte) bleKeyIdList;
        index2 = index2 + 1;
        byte[] dataLen1 = BytesUtilsBE.shortBytes(bleKeyIDsRet.length);
        System.arraycopy(dataLen1, 0, ret, index2, 2);
        index2 = index2 + 2;
        System.arraycopy(bleKeyIDsRet, 0, ret, index2, bleKeyIDsRet.length);
        index2 = index2 + bleKeyIDsRet.length;


        // This nested block is wrapped once more by constructData under its own service tag inside
        // constructOriginalData2.
        originalData.put(BleProtocol.L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE, ret);//服务表服务
        Log.d(TAG, "ret:" + ret.length);

        byte[] originalData_byte = constructOriginalData2(originalData, transSecretKey);
        Log.d(TAG, "blekey ids data:" + DingTextUtils.convertToHexString(originalData_byte));

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
        // Goes out through the remote-service L2 builder, not the add-service one used by the key
        // and password commands.
        byte[] l2 = StackL2.constructL2RequestRemoteService(cryptData, timeStamp);//服务表服务
        byte[] blekeydata = StackL1.constructRequest(l2);//write
        Log.d(TAG, "构建同步蓝牙钥匙ID列表命令成功");
        return blekeydata;
    }

    public static byte[] constructOwnerPwdAddService(LockPasswordInfo addpwd, String deviceUuid, String transSecretKey) {
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        int index = 0;
//        ●	Password ID  * 2个字节
//        ●	Password Number  * 6个字节
//        ●	Status * 1个字节
//        ●	Is Default  * 1个字节
//        ●	Begin Time  * 6个字节
//        ●	End TIme  * 6个字节
        byte[] ret = new byte[2 + 6 + 1 + 1 + 6 + 6];
        // Fills the 22-byte layout listed above, in that order.
        byte[] pwdid = BytesUtilsBE.shortBytes(addpwd.getId());
        System.arraycopy(pwdid, 0, ret, index, 2);//  passwordId  * 2个字节
        index = index + 2;
        // getPwdValue must encode to at least 6 bytes or arraycopy throws. Only the first 6 are
        // sent.
        System.arraycopy(addpwd.getPwdValue().getBytes(), 0, ret, index, 6);//Password Number  * 6个字节
        index = index + 6;

        byte[] status = BytesUtilsBE.shortBytes1(addpwd.getStatus());
        System.arraycopy(status, 0, ret, index, 1);//status
        index = index + 1;
        Log.d(TAG, "addpwd.getStatus():" + addpwd.getStatus());
        byte[] isDefault = BytesUtilsBE.shortBytes1(addpwd.getIs_default());
        System.arraycopy(isDefault, 0, ret, index, 1);//is default
        index = index + 1;
        // getPermission must be non-null, even for status 1, because it is read before the status
        // check.
        long beginTime = addpwd.getPermission().getBegin();
        byte[] nvalue = new byte[6];
        // As with keys, status 1 sends zero begin and end times.
        if (addpwd.getStatus() == 1) {//永久权限0
            nvalue[0] = 0;
            nvalue[1] = 0;
            nvalue[2] = 0;
            nvalue[3] = 0;
            nvalue[4] = 0;
            nvalue[5] = 0;
        } else {
            Log.d(TAG, "beginTime:" + beginTime);
            nvalue[0] = (byte) DingUtils.getYear(beginTime);
            Log.d(TAG, "---year:" + DingUtils.getYear(beginTime));
            nvalue[1] = (byte) DingUtils.getMonth(beginTime);
            Log.d(TAG, "---month:" + DingUtils.getMonth(beginTime));
            nvalue[2] = (byte) DingUtils.getDay(beginTime);
            nvalue[3] = (byte) DingUtils.getHour(beginTime);
            nvalue[4] = (byte) DingUtils.getMinute(beginTime);
            nvalue[5] = (byte) DingUtils.getSecond(beginTime);
            Log.d(TAG, "---day:" + DingUtils.getDay(beginTime));
            Log.d(TAG, "---hour:" + DingUtils.getHour(beginTime));
            Log.d(TAG, "---minute:" + DingUtils.getMinute(beginTime));
        }
        System.arraycopy(nvalue, 0, ret, index, 6);//begin_time
        index = index + 6;
        long endTime = addpwd.getPermission().getEnd();
        byte[] nvalue1 = new byte[6];
        if (addpwd.getStatus() == 1) {//永久权限0
            nvalue1[0] = 0;
            nvalue1[1] = 0;
            nvalue1[2] = 0;
            nvalue1[3] = 0;
            nvalue1[4] = 0;
            nvalue1[5] = 0;
        } else {
            nvalue1[0] = (byte) DingUtils.getYear(endTime);
            nvalue1[1] = (byte) DingUtils.getMonth(endTime);
            nvalue1[2] = (byte) DingUtils.getDay(endTime);
            nvalue1[3] = (byte) DingUtils.getHour(endTime);
            nvalue1[4] = (byte) DingUtils.getMinute(endTime);
            nvalue1[5] = (byte) DingUtils.getSecond(endTime);
        }
        System.arraycopy(nvalue1, 0, ret, index, 6);//end_time
        index = index + 6;

        originalData.put(BleProtocol.L2_CMD_KEY_PASSWORD_ADD_SERVICE, ret);//服务

        Log.d(TAG, "ret:" + ret.length);

        // The 22-byte value becomes a 25-byte record, and the sign brings it to 32 bytes. That is
        // an exact multiple of 32, so encryptBleData XORs it block by block.
        byte[] originalData_byte = constructOriginalData2(originalData, transSecretKey);
        Log.d(TAG, "owner pwd data:" + DingTextUtils.convertToHexString(originalData_byte));

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
        byte[] l2 = StackL2.constructL2BLEAddService(cryptData, timeStamp);//服务表服务

        byte[] blekeydata = StackL1.constructRequest(l2);
        Log.d(TAG, "构建下发密码命令成功");
        return blekeydata;
    }

    public static byte[] constructPwdDeleteService(int pwdId, String deviceUuid, String transSecretKey) {
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        int index = 0;
        // The payload is only the two-byte password id.
        byte[] ret = new byte[2];
        byte[] pwdid = BytesUtilsBE.shortBytes(pwdId);
        Log.d(TAG, "deletepwd.id:" + pwdId);
        System.arraycopy(pwdid, 0, ret, index, 2);//  passwordId  * 2个字节
        index = index + 2;

        originalData.put(BleProtocol.L2_CMD_KEY_PASSWORD_DELETE_SERVICE, ret);//服务

        Log.d(TAG, "ret:" + ret.length);

        byte[] originalData_byte = constructOriginalData2(originalData, transSecretKey);

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
        // Deletion is carried by the same L2 builder as the add commands; the service tag inside
        // the encrypted data tells the two apart.
        byte[] l2 = StackL2.constructL2BLEAddService(cryptData, timeStamp);//服务表服务

        byte[] blekeydata = StackL1.constructRequest(l2);
        Log.d(TAG, "构建删除密码命令成功");
        return blekeydata;
    }

    public static byte[] constructRemoteRsp(String deviceUuid, String transSecretKey, int cmdId, int errorcode) {
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        // The command id is encoded by intBytes and the error code by shortBytes1, which yields
        // one byte as used elsewhere here. The two records follow HashMap order.
        originalData.put(BleProtocol.L2_CMD_KEY_CMD_ID, BytesUtilsBE.intBytes(cmdId));
        originalData.put(BleProtocol.L2_CMD_KEY_ERR_CODE, BytesUtilsBE.shortBytes1(errorcode));

        byte[] originalData_byte = constructOriginalData2(originalData, transSecretKey);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] cryptData = encryptBleData(originalData_byte, transSecretKey, deviceUuid.substring(10), timeStamp);
        // Answers a remote service request with a FIN_REMOTE_SERVICE_RSP L2 command carrying the
        // signed, encrypted result.
        byte[] l2 = StackL2.constructL2EncryptData(BleProtocol.L2_CMD_FIN_REMOTE_SERVICE_RSP, cryptData, timeStamp);//服务表服务
        Log.d(TAG, "FinRemoteServiceRsp l2.length:" + l2.length);
        byte[] blekeydata = StackL1.constructRequest(l2);
        Log.d(TAG, "构建FinRemoteServiceRsp命令成功");


        return blekeydata;
    }


    /**
     * Feeds one received fragment into the shared buffer. It returns null while StackL1 cannot yet
     * read a message, a BleAck for an acknowledgement, or the parsed L2 command otherwise.
     */
    public static BleMessage parse(byte[] data) {
        BleMessage ret = null;

        // The new bytes are appended to whatever earlier calls left, so a message split across
        // several notifications is read once its last part arrives.
        mBuffer = DingUtils.byteMerger(mBuffer, data);
        Log.d(TAG, "BleStack parse data: " + DingTextUtils.convertToHexString(mBuffer));
        ret = StackL1.parseMsg(mBuffer);
        Log.d(TAG, "BleStack parse StackL1 ok");
        // The buffer is kept, so the next call retries with more bytes.
        if (ret == null) {
            Log.d(TAG, "BleStack parse L1 return null");
            return null;
        } else if (ret.msgType == 1) {
            Log.d(TAG, "BleStack commond BleMessage.MSG_TYPE_ACK");
            // After an ack the buffer is cleared; any bytes received after the ack in the same
            // buffer are discarded.
            mBuffer = null;
            return new BleAck(ret.seqId);

        }

        // CRC error: strip bytes from the buffer and parse again
        while (ret.errorCode == 3) {
            Log.e(TAG, "ERROR_CODE_CRC_ERROR");
            // On a CRC error the buffer is trimmed with DingUtils.byteSub using the magic byte,
            // then each byte that differs from it, and parsing is retried until the error changes
            // or parsing yields null.
            byte[] magic = new byte[]{(byte) StackL1.L1_MAGIC_NUMBER};
            mBuffer = DingUtils.byteSub(mBuffer, magic);
            // The for-each evaluates mBuffer once, so it walks the array held at loop start even
            // though mBuffer is reassigned inside the loop.
            for (byte bt : mBuffer) {
                if ((bt & 0xff) != StackL1.L1_MAGIC_NUMBER) {
                    byte[] magic1 = new byte[]{bt};
                    mBuffer = DingUtils.byteSub(mBuffer, magic1);
                }
            }
            ret = StackL1.parseMsg(mBuffer);
            // Returning here leaves the trimmed buffer in place for the next fragment.
            if (ret == null) {
                return null;
            }
        }
        // parseCmd runs here for the log and again on the return line, so it is called twice per
        // message. The cast assumes any non-ack result from StackL1 is a BleCommand.
        Log.d(TAG, "BleStack start parse StackL2" + StackL2.parseCmd((BleCommand) ret).cmdid);
        // A complete message has been consumed, so the next parse starts from an empty buffer.
        mBuffer = null;
        return StackL2.parseCmd((BleCommand) ret);
    }

    /**
     * 计算加密后的blekey
     *
     * @param blekey
     * @param abkey
     * @param mac
     * @param timestamp
     * @return
     */
    public static byte[] encryptBlekey(byte[] blekey, String abkey, String mac, long timestamp) {
        // Returns null for a null token, a token that is not 32 bytes, or an AES failure.
        if (blekey == null) {
            Log.e(TAG, "blekey is null");
            return null;
        }

        if (blekey.length != BLE_KEY_LENGTH) {
            Log.e(TAG, "blekey is invalide, length=" + blekey.length);
            return null;
        }

        // The keystream input is the UUID suffix text followed by the decimal timestamp, encoded
        // with the platform default charset.
        String mix = mac + timestamp;
        byte[] bytes = null;
        try {
            bytes = AESUtil.encryptEbc(abkey, mix.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "encryptEbc error: " + e);
            return null;
        }

        // Only the first 32 bytes of the AES output are XORed with the token, so that output must
        // be at least 32 bytes long. Any further bytes are returned unchanged.
        for (int i = 0; i < blekey.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ blekey[i]);
        }

        return bytes;
    }

    /**
     * Encodes one record: tag byte, two-byte length, value. A 6-byte value gives 9 bytes. The
     * (byte) cast keeps only the low 8 bits of type.
     */
    public static byte[] constructData(int type, byte[] value) {
        byte[] ret = new byte[1 + 2 + value.length];
        int index0 = 0;
        ret[index0] = (byte) type;
        index0 = index0 + 1;
        byte[] dataLen = BytesUtilsBE.shortBytes(value.length);
        System.arraycopy(dataLen, 0, ret, index0, 2);
        index0 = index0 + 2;
        System.arraycopy(value, 0, ret, index0, value.length);
        index0 = index0 + value.length;
        return ret;
    }

    /**
     * The first pass sizes the array and the second fills it. Both walk the same unchanged
     * HashMap, so they see the same order. That order is HashMap iteration order, not insertion
     * order.
     */
    public static byte[] constructDataFromMap(HashMap<Integer, byte[]> originalData) {
        int len = 0;
        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            len += BleStack.constructData(data.getKey(), data.getValue()).length;
        }
        byte[] ret = new byte[len];
        int index0 = 0;

        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            System.arraycopy(data_bty, 0, ret, index0, data_bty.length);
            index0 = index0 + data_bty.length;
        }
        return ret;
    }

    /**
     * Layout: the map records, a BLE_CMD record of length 1 holding blecmd, then an
     * L2_CMD_KEY_BLE_SIGN record of length 4. The fixed 11 bytes are those two records' headers
     * and values.
     */
    public static byte[] constructOriginalData(HashMap<Integer, byte[]> originalData, String blekey, int blecmd) {
        int len = 0;
        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            len += data_bty.length;
        }
        // Example: one 9-byte record gives 9 + 11 = 20 bytes.
        byte[] ret = new byte[1 + 2 + 1 + 1 + 2 + 4 + len];
        int index0 = 0;

        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            System.arraycopy(data_bty, 0, ret, index0, data_bty.length);
            index0 = index0 + data_bty.length;
        }

        ret[index0] = (byte) BleProtocol.BLE_CMD;
        index0 = index0 + 1;
        byte[] dataLen1 = BytesUtilsBE.shortBytes(0x0001);
        System.arraycopy(dataLen1, 0, ret, index0, 2);
        index0 = index0 + 2;
        byte[] command_byte = BytesUtilsBE.shortBytes1(blecmd);
        System.arraycopy(command_byte, 0, ret, index0, 1);
        index0 = index0 + 1;


        // Everything except the trailing 7 sign bytes is the signed data. That is the records plus
        // the 4-byte command record, 13 bytes in the example above.
        byte[] dataUnsign2 = new byte[ret.length - 7];
        System.arraycopy(ret, 0, dataUnsign2, 0, ret.length - 7);
        Log.d(TAG, "dataUnsign2 length:" + dataUnsign2.length);

        ret[index0] = (byte) BleProtocol.L2_CMD_KEY_BLE_SIGN;
        index0 = index0 + 1;
        byte[] dataLen2 = BytesUtilsBE.shortBytes(0x0004);
        System.arraycopy(dataLen2, 0, ret, index0, 2);
        index0 = index0 + 2;

        // The key's bytes are appended to the signed data, so the first CRC depends on the key
        // while the second does not.
        byte[] dataUnsign1 = new byte[dataUnsign2.length + blekey.getBytes().length];//加密签名
        System.arraycopy(dataUnsign2, 0, dataUnsign1, 0, dataUnsign2.length);
        System.arraycopy(blekey.getBytes(), 0, dataUnsign1, dataUnsign2.length, blekey.getBytes().length);
        Log.d(TAG, "dataUnsign1 length:" + dataUnsign1.length);
        // The first two bytes of the sign value are the CRC16 over data plus key.
        byte[] signLow = BytesUtilsBE.shortBytes(CRC16.getCrc(dataUnsign1));
        Log.d(TAG, "signLow: " + DingTextUtils.convertToHexString(signLow) + signLow.length);
        System.arraycopy(signLow, 0, ret, index0, 2);
        index0 = index0 + 2;

        // The last two bytes are the CRC16 over the data alone.
        byte[] signHigh = BytesUtilsBE.shortBytes(CRC16.getCrc(dataUnsign2));//原始数据未加密签名
        Log.d(TAG, "signHigh: " + DingTextUtils.convertToHexString(signHigh) + signHigh.length);
        System.arraycopy(signHigh, 0, ret, index0, 2);
        index0 = index0 + 2;
        Log.d(TAG, "constructOriginalData: " + DingTextUtils.convertToHexString(ret) + ret.length);
        return ret;
    }

    /**
     * Same records and BLE_CMD record as constructOriginalData but with no sign record, so the
     * result is 4 bytes longer than the records.
     */
    public static byte[] constructUnsignOriginalData(HashMap<Integer, byte[]> originalData, int blecmd) {
        int len = 0;
        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            len += data_bty.length;
        }
        byte[] ret = new byte[1 + 2 + 1 + len];
        int index0 = 0;

        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            System.arraycopy(data_bty, 0, ret, index0, data_bty.length);
            index0 = index0 + data_bty.length;
        }

        ret[index0] = (byte) BleProtocol.BLE_CMD;
        index0 = index0 + 1;
        byte[] dataLen1 = BytesUtilsBE.shortBytes(0x0001);
        System.arraycopy(dataLen1, 0, ret, index0, 2);
        index0 = index0 + 2;
        byte[] command_byte = BytesUtilsBE.shortBytes1(blecmd);
        System.arraycopy(command_byte, 0, ret, index0, 1);
        index0 = index0 + 1;

        Log.d(TAG, "constructUnsignOriginalData: " + DingTextUtils.convertToHexString(ret) + ret.length);
        return ret;
    }

    /**
     * Like constructOriginalData but without the BLE_CMD record: the map records followed by the
     * same 7-byte sign record.
     */
    public static byte[] constructOriginalData2(HashMap<Integer, byte[]> originalData, String blekey) {
        int len = 0;
        Log.d(TAG, "map size:" + originalData.size());
        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            len += data_bty.length;
            Log.d(TAG, "length:" + len);
        }
        byte[] ret = new byte[1 + 2 + len + 4];
        int index0 = 0;

        for (Map.Entry<Integer, byte[]> data : originalData.entrySet()) {
            byte[] data_bty = BleStack.constructData(data.getKey(), data.getValue());
            System.arraycopy(data_bty, 0, ret, index0, data_bty.length);
            index0 = index0 + data_bty.length;
        }

        // Here the signed part is only the map records, because ret.length minus 7 equals len.
        byte[] dataUnsign2 = new byte[ret.length - 7];
        System.arraycopy(ret, 0, dataUnsign2, 0, ret.length - 7);

        byte[] dataUnsign1 = new byte[dataUnsign2.length + blekey.getBytes().length];//加密签名
        System.arraycopy(dataUnsign2, 0, dataUnsign1, 0, dataUnsign2.length);
        System.arraycopy(blekey.getBytes(), 0, dataUnsign1, dataUnsign2.length, blekey.getBytes().length);
        Log.d(TAG, "dataUnsign1 length:" + dataUnsign1.length);

        Log.d(TAG, "dataUnsign2 length:" + dataUnsign2.length);
        ret[index0] = (byte) BleProtocol.L2_CMD_KEY_BLE_SIGN;
        index0 = index0 + 1;
        byte[] dataLen2 = BytesUtilsBE.shortBytes(0x0004);
        System.arraycopy(dataLen2, 0, ret, index0, 2);
        index0 = index0 + 2;
        byte[] signLow = BytesUtilsBE.shortBytes(CRC16.getCrc(dataUnsign1));
        Log.d(TAG, "signLow: " + DingTextUtils.convertToHexString(signLow) + signLow.length);
        System.arraycopy(signLow, 0, ret, index0, 2);
        index0 = index0 + 2;

        byte[] signHigh = BytesUtilsBE.shortBytes(CRC16.getCrc(dataUnsign2));//原始数据未加密签名
        Log.d(TAG, "signHigh: " + DingTextUtils.convertToHexString(signHigh) + signHigh.length);
        System.arraycopy(signHigh, 0, ret, index0, 2);
        index0 = index0 + 2;
        Log.d(TAG, "constructOriginalData2: " + DingTextUtils.convertToHexString(ret) + ret.length);
        return ret;
    }

    /**
     * 把一段tlv数据还原成map数据
     *
     * @param ret
     * @return
     */
    public static HashMap<Integer, byte[]> originalDataToMap(byte[] ret) {
        Log.d(TAG, "originalDataToMap");
        Log.d(TAG, "ret:" + DingTextUtils.convertToHexString(ret));
        int index0 = 0;
        HashMap<Integer, byte[]> originalData = new HashMap<Integer, byte[]>();
        while (ret.length - index0 > 0) {
            byte[] byexpress = new byte[1];
            byte[] bylength = new byte[2];
            System.arraycopy(ret, index0, byexpress, 0, 1);
            index0 = index0 + 1;
            // Tags are read unsigned, so keys range from 0 to 255.
            int key = byexpress[0] & 0xff;
            Log.d(TAG, "key:" + key);
            if (key == BleProtocol.L2_CMD_KEY_BLE_SIGN) {
                break;
            }
            System.arraycopy(ret, index0, bylength, 0, 2);
            index0 = index0 + 2;
            // A length that runs past the end of ret makes the next arraycopy throw
            // IndexOutOfBoundsException; there is no bounds check here.
            int len = BytesUtilsBE.getShort(bylength[0], bylength[1]);
            byte[] byvalue11 = new byte[len];
            System.arraycopy(ret, index0, byvalue11, 0, len);
            index0 = index0 + len;
            Log.d(TAG, "length:" + len);
            Log.d(TAG, "valueData" + DingTextUtils.convertToHexString(byvalue11));
            // A repeated tag overwrites the earlier value, so only the last one survives.
            originalData.put(key, byvalue11);
        }
        return originalData;
    }

    /**
     * XORs the data with a 32-byte keystream, AES of the UUID suffix and timestamp under
     * transSecretKey, repeating it for every 32 bytes. Null input returns null. An AES failure
     * returns an empty array, because ret is set before the try.
     */
    public static byte[] encryptBleData(byte[] originalData, String transSecretKey, String mac, long timeStamp) {
        byte[] ret = null;
        if (originalData == null) {
            Log.d(TAG, "originalData is null");
        } else {
            ret = new byte[0];
            String mix = mac + timeStamp;
            try {
                byte[] out = AESUtil.encryptEbc(transSecretKey, mix.getBytes());
                Log.d(TAG, "out length: " + out.length);

                //滚动密码异或运算
                if (originalData.length < 32) {
                    // Short input is zero-padded to 32 bytes. The result is always 32 bytes, so
                    // the receiver gets the padding too; for example 20 bytes in gives 32 out.
                    ret = new byte[32];
                    byte[] temp = new byte[32];
                    System.arraycopy(originalData, 0, temp, 0, originalData.length);
                    for (int i = originalData.length; i < temp.length; i++) {
                        temp[i] = 0;
                    }
                    for (int i = 0; i < 32; i++) {
                        out[i] = (byte) (out[i] ^ temp[i]);
                    }
                    // ret becomes the AES output array itself after the XOR.
                    ret = out;
                    Log.d(TAG, "ret<32: " + DingTextUtils.convertToHexString(ret) + ret.length);
                } else if (originalData.length % 32 != 0) {
                    ret = new byte[originalData.length];
                    byte[] temp = new byte[(originalData.length / 32 + 1) * 32];
                    System.arraycopy(originalData, 0, temp, 0, originalData.length);
                    for (int i = originalData.length; i < temp.length; i++) {
                        temp[i] = 0;
                    }
                    for (int i = 0; i < temp.length; i++) {
                        temp[i] = (byte) (temp[i] ^ out[i % 32]);
                    }
                    System.arraycopy(temp, 0, ret, 0, originalData.length);
                    Log.d(TAG, "ret>32: " + DingTextUtils.convertToHexString(ret) + ret.length);
                } else {
                    // Exact multiples are XORed one 32-byte block at a time with the same
                    // keystream, so 64 bytes use it twice.
                    ret = new byte[originalData.length];
                    int count = originalData.length / 32;
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < 32; j++) {
                            ret[index + j] = (byte) (out[j] ^ originalData[index + j]);
                        }
                        index = index + 32;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "encryptEbc error: " + e);
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Acks are built entirely by StackL1; id and success are passed through unchanged.
     */
    public static byte[] constructAck(int id, boolean success) {
        return StackL1.constructAck(id, success);
    }
}
