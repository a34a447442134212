/*
 * Builds and parses the byte frames exchanged with a lock over Bluetooth at the L2 layer. Every
 * frame built here starts with a two-byte header from constructL2Header (command ID, then a zero
 * byte). The fields after it are each a key byte, a two-byte length and a value, written at a
 * running offset with BytesUtilsBE helpers. The parse methods walk the same key/length/value
 * layout: parseCmd hands the fields to BleCommand.parseCommand, and parseMap is reused by
 * parsePwdList and parseHistoryList to unpack nested field groups. decryptData XORs a payload with
 * an AES-ECB pad built from a counter string and a timestamp, then turns the result into a map
 * through BleStack. All methods are static and share no mutable state.
 */
package com.norbetro.ydbleapi.stack;

import android.annotation.SuppressLint;
import android.util.Log;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.security.AESUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android
 * 蓝牙协议处理类L2
 */
@SuppressLint("UseSparseArrays")
public class StackL2 {

    private static final String TAG = "StackL2";

    //L2header长度
    private static final int L2_HEADER_LENGTH = 2;

    /**
     * 构建蓝牙L2header数据
     *
     * @param commandId L2协议数据的cmdId
     * @return byte[]  构建好的数据
     */
    private static byte[] constructL2Header(int commandId) {
        // The header is always two bytes. The first is the command ID cast to a byte, so only its
        // low 8 bits survive; the second is left at zero, and parseCmd skips it when reading.
        byte[] bytes = new byte[L2_HEADER_LENGTH];
        bytes[0] = (byte) commandId;
        bytes[1] = 0;
        return bytes;
    }

    /**
     * 生成L2协议开门的蓝牙数据体
     *
     * @param userId            要开门的用户userId
     * @param userToken         要开门的用户userToken
     * @param rssi              蓝牙信号强度
     * @param deviceType        App类型
     * @param tID               时间戳
     * @return byte[] 构建好的数据
     */
    public static byte[] constructL2Unlock(int userId, byte[] userToken, int rssi, int deviceType, long tID) {
        //describes info
        int length = 0;
        final int PARAMS_OFFSET = L2_HEADER_LENGTH;
        length += PARAMS_OFFSET;

        // Each field costs one key byte, two length bytes and its value. With the header that
        // gives 2 + 7 + 35 + 5 + 4 + 4 + 4 = 61 bytes, and the offsets written below must add up
        // to exactly this total.
        int length1 = 1 + 2 + 4;
        int length2 = 1 + 2 + 32;
        int length3 = 1 + 2 + 2;
        int length4 = 1 + 2 + 1;
        int length5 = 1 + 2 + 1;
        //client type
        int length6 = 1 + 2 + 1;
        length += length1;
        length += length2;
        length += length3;
        length += length4;
        length += length5;
        length += length6;
        byte[] bytes = new byte[length];

        // bytesOffset is the single write cursor, and each field moves it by exactly the size
        // reserved above. Adding or reordering a field therefore means changing both the size sum
        // and the writes.
        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_ID_UNLOCK);
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        //timeStamps
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_TIMESTAMP;
        bytesOffset += 1;
        byte[] tIDLength = BytesUtilsBE.shortBytes(4);
        System.arraycopy(tIDLength, 0, bytes, bytesOffset, tIDLength.length);
        bytesOffset += tIDLength.length;
        // Only the low 32 bits of tID are sent because of the int cast, so a value above
        // Integer.MAX_VALUE wraps. Every builder here that takes tID does the same.
        byte[] tIDBytes = BytesUtilsBE.intBytes((int) tID);
        System.arraycopy(tIDBytes, 0, bytes, bytesOffset, tIDBytes.length);
        bytesOffset += tIDBytes.length;

        //user_id
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_ID;
        bytesOffset += 1;
        byte[] userIdLength = BytesUtilsBE.shortBytes(2);
        System.arraycopy(userIdLength, 0, bytes, bytesOffset, userIdLength.length);
        bytesOffset += userIdLength.length;
        byte[] userIdBytes = BytesUtilsBE.shortBytes(userId);
        System.arraycopy(userIdBytes, 0, bytes, bytesOffset, userIdBytes.length);
        bytesOffset += userIdBytes.length;
        //user_token
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_TOKEN;
        bytesOffset += 1;
        byte[] userTokenLength = BytesUtilsBE.shortBytes(32);
        System.arraycopy(userTokenLength, 0, bytes, bytesOffset, userTokenLength.length);
        bytesOffset += userTokenLength.length;
        // The token is copied at its own length into the 32-byte slot, and a null or shorter token
        // leaves the rest of the slot zero. The offset still moves by a full 32 so the following
        // fields stay where the size sum expects them.
        if (userToken != null) {
            System.arraycopy(userToken, 0, bytes, bytesOffset, userToken.length);
        }
        bytesOffset += 32;

        //rssiID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_LOCK_BLE_RSSI;
        bytesOffset += 1;
        byte[] rssiIDLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(rssiIDLength, 0, bytes, bytesOffset, rssiIDLength.length);
        bytesOffset += rssiIDLength.length;
        // shortBytes1 fills the one-byte value slot reserved for RSSI. The same helper fills the
        // device-type and connection-type slots below.
        byte[] rssiIDBytes = BytesUtilsBE.shortBytes1(rssi);
        System.arraycopy(rssiIDBytes, 0, bytes, bytesOffset, rssiIDBytes.length);
        bytesOffset += rssiIDBytes.length;

        //deviceTypeID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_OPEN_LOCK_TYPE;
        bytesOffset += 1;
        byte[] deviceTypeIDLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(deviceTypeIDLength, 0, bytes, bytesOffset, deviceTypeIDLength.length);
        bytesOffset += deviceTypeIDLength.length;
        byte[] deviceTypeIDBytes = BytesUtilsBE.shortBytes1(deviceType);
        System.arraycopy(deviceTypeIDBytes, 0, bytes, bytesOffset, deviceTypeIDBytes.length);
        bytesOffset += deviceTypeIDBytes.length;

        //connTypeID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_BLE_CONN_TYPE;
        bytesOffset += 1;
        byte[] connTypeIDLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(connTypeIDLength, 0, bytes, bytesOffset, connTypeIDLength.length);
        bytesOffset += connTypeIDLength.length;
        // The connection type is fixed at 1; no parameter controls it.
        byte[] connTypeIDBytes = BytesUtilsBE.shortBytes1(1);
        System.arraycopy(connTypeIDBytes, 0, bytes, bytesOffset, connTypeIDBytes.length);
        bytesOffset += connTypeIDBytes.length;


        Log.d(TAG, "constructL2Unlock: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }

    /**
     * 生成L2协议获取UUID的蓝牙数据体
     *
     * @return byte[] 构建好的数据
     */
    public static byte[] constructL2GetUuid() {
        //describes info
        int length = 0;
        // The UUID request carries no fields, so the frame is only the two header bytes.
        length += L2_HEADER_LENGTH;
        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_ID_GET_UUID);
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);

        return bytes;
    }

    /**
     * 构建获取锁具状态的GATT数据包
     *
     * @return byte[]
     */
    public static byte[] constructL2RequestConfig(int gattCmdId) {
        //describes info, one trailing zero byte
        int length = 1;
        // length starts at 1 for a trailing byte that is never written. That makes the frame 2
        // header + 4 field + 1 zero = 7 bytes.
        final int PARAMS_OFFSET = L2_HEADER_LENGTH;
        length += PARAMS_OFFSET;

        int length1 = 1 + 2 + 1;
        length += length1;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_SET_DEVICE_STATUS);
        // The header uses the set-device-status command ID; the requested operation is told apart
        // only by gattCmdId in the BLE_CMD field.
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        //params gattCmd
        bytes[bytesOffset] = (byte) BleProtocol.BLE_CMD;
        bytesOffset += 1;
        byte[] gattCmdIdLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(gattCmdIdLength, 0, bytes, bytesOffset, gattCmdIdLength.length);
        bytesOffset += gattCmdIdLength.length;
        byte[] gattCmdIdBytes = BytesUtilsBE.shortBytes1(gattCmdId);
        System.arraycopy(gattCmdIdBytes, 0, bytes, bytesOffset, gattCmdIdBytes.length);
        bytesOffset += gattCmdIdBytes.length;

        return bytes;
    }

    /**
     * 构建设置锁具状态的GATT数据包
     *
     * @return byte[]
     */
    public static byte[] constructL2SetDeviceStatus(int gattCmdId) {
        //describes info, one trailing zero byte
        int length = 1;
        // This is the same 7-byte layout as constructL2RequestConfig: the header, a BLE_CMD field
        // holding gattCmdId in one value byte, and a zero trailing byte.
        final int PARAMS_OFFSET = L2_HEADER_LENGTH;
        length += PARAMS_OFFSET;

        int length1 = 1 + 2 + 1;
        length += length1;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_SET_DEVICE_STATUS);
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        //params gattCmd
        bytes[bytesOffset] = (byte) BleProtocol.BLE_CMD;
        bytesOffset += 1;
        byte[] gattCmdIdLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(gattCmdIdLength, 0, bytes, bytesOffset, gattCmdIdLength.length);
        bytesOffset += gattCmdIdLength.length;
        byte[] gattCmdIdBytes = BytesUtilsBE.shortBytes1(gattCmdId);
        System.arraycopy(gattCmdIdBytes, 0, bytes, bytesOffset, gattCmdIdBytes.length);
        bytesOffset += gattCmdIdBytes.length;

        return bytes;
    }

    /**
     * 构建设置锁具状态的GATT数据包
     *
     * @param gattCmdId 命令类型
     * @param map       参数值
     * @return byte[]
     */
    public static byte[] constructL2SetDeviceStatus(int gattCmdId, HashMap<Integer, byte[]> map) {

        // describes info
        int length1 = 0;
        // This first pass only measures. Each entry is encoded by BleStack.constructData so the
        // buffer can be sized before anything is written.
        for (Map.Entry<Integer, byte[]> data : map.entrySet()) {
            byte[] byteData = data.getValue();
            byteData = BleStack.constructData(data.getKey(), byteData);
            length1 += byteData.length;
        }
        // 6 covers the 2-byte header plus the 4-byte BLE_CMD field, so one entry that encodes to 5
        // bytes gives an 11-byte frame. Unlike the single-argument overload, there is no trailing
        // zero byte.
        byte[] bytes = new byte[6 + length1];
        Log.d(TAG, "ret length: " + bytes.length);
        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_SET_DEVICE_STATUS);
        Log.d(TAG, "header: " + DingTextUtils.convertToHexString(l2Header));
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        //params gattCmd
        bytes[bytesOffset] = (byte) BleProtocol.BLE_CMD;
        bytesOffset += 1;
        byte[] gattCmdIdLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(gattCmdIdLength, 0, bytes, bytesOffset, gattCmdIdLength.length);
        bytesOffset += gattCmdIdLength.length;
        byte[] gattCmdIdBytes = BytesUtilsBE.shortBytes1(gattCmdId);
        System.arraycopy(gattCmdIdBytes, 0, bytes, bytesOffset, gattCmdIdBytes.length);
        bytesOffset += gattCmdIdBytes.length;

        // total continues from the end of the BLE_CMD field, offset 6, as the cursor for the
        // encoded entries.
        int total = bytesOffset;
        //params
        for (Map.Entry<Integer, byte[]> data : map.entrySet()) {
            byte[] byteData = data.getValue();
            byteData = BleStack.constructData(data.getKey(), byteData);
            System.arraycopy(byteData, 0, bytes, total, byteData.length);
            total = total + byteData.length;
        }
        Log.d(TAG, "constructL2SetDeviceStatus: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }


    /**
     * 构建获取设备sn的GATT数据包
     *
     * @return byte[]
     */
    public static byte[] constructL2RequestSn(int gattCmdId) {
        //describes info, one trailing zero byte
        int length = 1;
        // This has the same 7-byte shape as the device-status request, but under the POST_SN
        // command ID.
        final int PARAMS_OFFSET = L2_HEADER_LENGTH;
        length += PARAMS_OFFSET;

        int length1 = 1 + 2 + 1;
        length += length1;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_POST_SN);
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        //params gattCmd
        bytes[bytesOffset] = (byte) BleProtocol.BLE_CMD;
        bytesOffset += 1;
        byte[] gattCmdIdLength = BytesUtilsBE.shortBytes(1);
        System.arraycopy(gattCmdIdLength, 0, bytes, bytesOffset, gattCmdIdLength.length);
        bytesOffset += gattCmdIdLength.length;
        byte[] gattCmdIdBytes = BytesUtilsBE.shortBytes1(gattCmdId);
        System.arraycopy(gattCmdIdBytes, 0, bytes, bytesOffset, gattCmdIdBytes.length);
        bytesOffset += gattCmdIdBytes.length;

        return bytes;
    }

    /**
     * 构建包含加密数据的L2数据包
     *
     * @param commandId1  数据类型ID
     * @param counterData 已加密数据
     * @param tID         时间戳
     * @return byte[]  构建好的数据
     */
    public static byte[] constructL2EncryptData(int commandId1, byte[] counterData, long tID) {
        // L2
        int length1 = L2_HEADER_LENGTH;
        // The frame is 2 header + 7 for the timestamp field + 3 + counterData.length, so 32 bytes
        // of ciphertext give 44. counterData must not be null, and its length is what gets written
        // as the field length.
        int length2 = 1 + 2 + 4;
        int length3 = 1 + 2 + counterData.length;
        int length = length1 + length2 + length3;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(commandId1);
        Log.d(TAG, "header: " + DingTextUtils.convertToHexString(l2Header));
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;

        //tID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_TIMESTAMP;
        bytesOffset += 1;
        byte[] tIDLength = BytesUtilsBE.shortBytes(4);
        System.arraycopy(tIDLength, 0, bytes, bytesOffset, tIDLength.length);
        bytesOffset += tIDLength.length;
        byte[] tIDBytes = BytesUtilsBE.intBytes((int) tID);
        System.arraycopy(tIDBytes, 0, bytes, bytesOffset, tIDBytes.length);
        bytesOffset += tIDBytes.length;

        //counterID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_ENCRYPT_DATA;
        bytesOffset += 1;
        byte[] counterIDLength = BytesUtilsBE.shortBytes(counterData.length);
        System.arraycopy(counterIDLength, 0, bytes, bytesOffset, counterIDLength.length);
        bytesOffset += counterIDLength.length;
        // The ciphertext is copied unchanged; no encryption happens in this method.
        System.arraycopy(counterData, 0, bytes, bytesOffset, counterData.length);
        bytesOffset += counterData.length;

        Log.d(TAG, "constructL2EncryptData: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }

    /**
     * 生成L2协议添加绑定远程服务器服务的蓝牙数据体
     *
     * @param counterData 已加密数据
     * @param tID         时间戳
     * @return byte[] 构建好的数据
     */
    public static byte[] constructL2BLEAddService(byte[] counterData, long tID) {
        // L2
        int length1 = L2_HEADER_LENGTH;
        // This uses the same layout as constructL2EncryptData, with the header fixed to the
        // remote-service request command ID.
        int length2 = 1 + 2 + 4;
        int length3 = 1 + 2 + counterData.length;
        int length = length1 + length2 + length3;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_REQUEST_REMOTE_SERVICE);
        Log.d(TAG, "header: " + DingTextUtils.convertToHexString(l2Header));
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;

        //tID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_TIMESTAMP;
        bytesOffset += 1;
        byte[] tIDLength = BytesUtilsBE.shortBytes(4);
        System.arraycopy(tIDLength, 0, bytes, bytesOffset, tIDLength.length);
        bytesOffset += tIDLength.length;
        byte[] tIDBytes = BytesUtilsBE.intBytes((int) tID);
        System.arraycopy(tIDBytes, 0, bytes, bytesOffset, tIDBytes.length);
        bytesOffset += tIDBytes.length;

        //counterID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_ENCRYPT_DATA;
        bytesOffset += 1;
        byte[] counterIDLength = BytesUtilsBE.shortBytes(counterData.length);
        System.arraycopy(counterIDLength, 0, bytes, bytesOffset, counterIDLength.length);
        bytesOffset += counterIDLength.length;
        System.arraycopy(counterData, 0, bytes, bytesOffset, counterData.length);

        Log.d(TAG, "constructL2BLEAddService: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }

    /**
     * 生成L2协议请求远程服务的蓝牙数据体
     *
     * @param counterData 已加密数据
     * @param tID         时间戳
     * @return byte[] 构建好的数据
     */
    public static byte[] constructL2RequestRemoteService(byte[] counterData, long tID) {
        // L2
        int length1 = L2_HEADER_LENGTH;
        // For the same inputs, this produces byte-for-byte the same frame as
        // constructL2BLEAddService; both use the remote-service request command ID.
        int length2 = 1 + 2 + 4;
        int length3 = 1 + 2 + counterData.length;
        int length = length1 + length2 + length3;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_REQUEST_REMOTE_SERVICE);
        Log.d(TAG, "header: " + DingTextUtils.convertToHexString(l2Header));
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;

        //tID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_TIMESTAMP;
        bytesOffset += 1;
        byte[] tIDLength = BytesUtilsBE.shortBytes(4);
        System.arraycopy(tIDLength, 0, bytes, bytesOffset, tIDLength.length);
        bytesOffset += tIDLength.length;
        byte[] tIDBytes = BytesUtilsBE.intBytes((int) tID);
        System.arraycopy(tIDBytes, 0, bytes, bytesOffset, tIDBytes.length);
        bytesOffset += tIDBytes.length;

        //counterID
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_ENCRYPT_DATA;
        bytesOffset += 1;
        byte[] counterIDLength = BytesUtilsBE.shortBytes(counterData.length);
        System.arraycopy(counterIDLength, 0, bytes, bytesOffset, counterIDLength.length);
        bytesOffset += counterIDLength.length;
        System.arraycopy(counterData, 0, bytes, bytesOffset, counterData.length);

        Log.d(TAG, "constructL2RequestRemoteService: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }

    /**
     * 生成L2协议断开蓝牙连接的蓝牙数据体
     *
     * @return byte[] 构建好的数据
     */
    public static byte[] constructL2Disconnect() {
        //describes info
        int length = L2_HEADER_LENGTH;

        // One disconnect-token field with 2 value bytes makes the frame 2 + 5 = 7 bytes.
        int length1 = 1 + 2 + 2;
        length += length1;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_DISCONNECT);
        Log.d(TAG, "header: " + DingTextUtils.convertToHexString(l2Header));
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_DISCONNECT_TOKEN;
        bytesOffset += 1;
        byte[] lengthLength = BytesUtilsBE.shortBytes(2);
        System.arraycopy(lengthLength, 0, bytes, bytesOffset, lengthLength.length);
        bytesOffset += lengthLength.length;
        byte[] disconnectTokenBytes = BytesUtilsBE.shortBytes(1);//major = 00,minor = 01
        System.arraycopy(disconnectTokenBytes, 0, bytes, bytesOffset, disconnectTokenBytes.length);
        // The offset moves by the size of the length prefix, which equals the 2-byte token written
        // just before, so the cursor ends at 7.
        bytesOffset += lengthLength.length;

        Log.d(TAG, "constructL2Disconnect: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }

    /**
     * 生成L2协议发送密钥的蓝牙数据体
     * 02 00 20 [lockuuid]
     * 07 00 10 [translayermac]
     *
     * @return byte[] 构建好的数据
     */
    public static byte[] constructL2SendUuid(String lockuuid, String translayermac) {
        //describes info
        int length = L2_HEADER_LENGTH;

        // The frame is 2 + 35 + 19 = 56 bytes: a 32-byte field from lockuuid and a 16-byte field
        // from translayermac.
        int length1 = 1 + 2 + 32;
        int length2 = 1 + 2 + 16;
        length += length1;
        length += length2;

        byte[] bytes = new byte[length];

        int bytesOffset = 0;
        //header
        byte[] l2Header = constructL2Header(BleProtocol.L2_CMD_LOCK_INFO);
        Log.d(TAG, "header: " + DingTextUtils.convertToHexString(l2Header));
        System.arraycopy(l2Header, 0, bytes, bytesOffset, L2_HEADER_LENGTH);
        bytesOffset += L2_HEADER_LENGTH;
        //lockuuid
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_GET_UUID_KEY_UUID;
        bytesOffset += 1;
        byte[] lockuuidLength = BytesUtilsBE.shortBytes(32);
        System.arraycopy(lockuuidLength, 0, bytes, bytesOffset, lockuuidLength.length);
        bytesOffset += lockuuidLength.length;
        // getBytes uses the platform default charset. The encoded UUID must be at least 32 bytes
        // or arraycopy throws IndexOutOfBoundsException, and any bytes past 32 are dropped.
        byte[] lockuuidBytes = lockuuid.getBytes();
        System.arraycopy(lockuuidBytes, 0, bytes, bytesOffset, 32);
        bytesOffset += 32;

        //translayermac
        bytes[bytesOffset] = (byte) BleProtocol.L2_CMD_KEY_TRANSKEY;
        bytesOffset += 1;
        byte[] translayermacLength = BytesUtilsBE.shortBytes(16);
        System.arraycopy(translayermacLength, 0, bytes, bytesOffset, translayermacLength.length);
        bytesOffset += translayermacLength.length;
        // The same rule holds here with 16 bytes: a shorter encoding throws, and a longer one is
        // cut to its first 16 bytes.
        byte[] translayermacBytes = translayermac.getBytes();
        System.arraycopy(translayermacBytes, 0, bytes, bytesOffset, 16);
        bytesOffset += 16;

        Log.d(TAG, "constructL2SendUuid: " + DingTextUtils.convertToHexString(bytes));
        return bytes;
    }

    /**
     * 解析收到的L2数据
     *
     * @param bleCommand 蓝牙数据
     * @return BleCommand 解析好的数据
     */
    public static BleCommand parseCmd(BleCommand bleCommand) {
        Log.d(TAG, "StackL2 parseCmd");
        BleCommand comObj = null;

        // The incoming frame has the shape the builders produce: command ID, one skipped byte,
        // then key/length/value fields.
        byte[] targetBytes = bleCommand.data;
        // Null data or fewer than two bytes returns null without calling parseCommand.
        if (targetBytes == null || targetBytes.length < 2) {
            // invalid cmd
            return comObj;
        }

        int cmdId = targetBytes[0] & 0xFF;
        Log.d(TAG, "cmdid:" + cmdId);

        HashMap<Integer, byte[]> paramsMap = new HashMap<>();

        int offset = L2_HEADER_LENGTH; // 当前读取位置，跳过命令ID和预留的1字节
        // A field whose declared length runs past the end makes the index read or arraycopy throw.
        // The catch below stops the loop, and the fields already read are kept and still passed to
        // BleCommand.parseCommand with the incoming seqId.
        try {
            // Each pass reads a key byte, a two-byte length and that many value bytes, then jumps
            // 3 + len. For example, a field with length 4 consumes 7 bytes. A repeated key
            // overwrites the earlier value in the map.
            while ((targetBytes.length - offset) > 0) {
                // 解析一个字段
                int key = targetBytes[offset] & 0xFF;
                int len = BytesUtilsBE.getShort(targetBytes[offset + 1], targetBytes[offset + 2]);
                byte[] value = new byte[len];
                System.arraycopy(targetBytes, offset + 3, value, 0, len);
                Log.d(TAG, "parseCmd: " + "key=" + key + " len=" + len + " value=" + DingTextUtils.convertToHexString(value));
                paramsMap.put(key, value);

                // 移动到下一个位置
                offset += (3 + len);
            }
        } catch (Exception e) {
            // 读取参数错误，按照参数读取完成处理
            Log.w(TAG, "parse params error: " + e);
        }
        // 解析具体的命令，并将结果放到comObj中并返回
        comObj = BleCommand.parseCommand(cmdId, paramsMap, bleCommand.seqId);
        Log.d(TAG, "comObj.type:" + comObj.msgType);

        return comObj;
    }

    /**
     * 解析收到的密码ID列表数据
     *
     * @param btydata 蓝牙数据
     * @return 密码ID列表
     */
    public static List<Integer> parsePwdIdList(byte[] btydata) {
        Log.d(TAG, "StackL2 parsePwdIdList");
        List<Integer> pwdIdList = null;
        // Null or fewer than two bytes gives null. A first byte other than L2_KEY_SET_RESULT gives
        // an empty list.
        if (btydata == null || btydata.length < 2) {
            return pwdIdList;
        }
        pwdIdList = new ArrayList<>();
        //	GATT setKey
        int setKey = btydata[0] & 0xFF;
        int offset = 1;
        Log.d(TAG, "setKey:" + setKey);
        if (setKey == BleProtocol.L2_KEY_SET_RESULT) {
            //	GATT PARAMS length
            int setLen = BytesUtilsBE.getShort(btydata[offset], btydata[2]);
            Log.d(TAG, "setLen:" + setLen);
            //	offset + 2
            offset += 2;
            //	GATT list setKey
            int listKey = btydata[offset] & 0xFF;
            offset += 1;
            //	GATT list length
            int listLen = BytesUtilsBE.getShort(btydata[offset], btydata[5]);
            //	offset + 2
            offset += 2;
            //	GATT list value
            byte[] listValue = new byte[listLen];
            // listValue is copied only for logging; the IDs are read again from btydata itself.
            System.arraycopy(btydata, offset, listValue, 0, listValue.length);
            Log.d(TAG, "listValue:" + BytesUtilsBE.byte2HexStr(listValue));
            //	pwd数据区域
            while ((btydata.length - offset) > 0) {
                int pwdId = BytesUtilsBE.getShort(btydata[offset], btydata[offset + 1]);
                Log.d(TAG, "pwdId:" + pwdId);
                pwdIdList.add(pwdId);
                offset += 2;
            }
        }
        return pwdIdList;
    }

    /**
     * 解析收到的L2集合数据
     *
     * @param btydata 蓝牙数据
     * @return 解析好的集合数据
     */
    public static HashMap<Integer, byte[]> parseMap(byte[] btydata) {
        Log.d(TAG, "StackL2 parseCmd");
        HashMap<Integer, byte[]> paramsMap = null;

        // Returns null for null data or fewer than two bytes. Otherwise it returns a map, which
        // may be empty or partial when a field is truncated, because the catch below keeps what
        // was read.
        if (btydata == null || btydata.length < 2) {
            return paramsMap;
        }

        int cmdId = btydata[0] & 0xFF;
        Log.d(TAG, "cmdid:" + cmdId);

        paramsMap = new HashMap<>();

        // Unlike parseCmd, the walk starts at offset 0, so the first byte is read as a field key;
        // cmdId is only logged.
        int offset = 0; // 当前读取位置
        try {
            while ((btydata.length - offset) > 0) {
                // 解析一个字段
                int key = btydata[offset] & 0xFF;
                int len = BytesUtilsBE.getShort(btydata[offset + 1], btydata[offset + 2]);
                byte[] value = new byte[len];
                System.arraycopy(btydata, offset + 3, value, 0, len);
                Log.d(TAG, "parseCmd: " + "key=" + key + " len=" + len + " value=" + DingTextUtils.convertToHexString(value));
                paramsMap.put(key, value);

                // 移动到下一个位置
                offset += (3 + len);
            }
        } catch (Exception e) {
            // 读取参数错误，按照参数读取完成处理
            Log.w(TAG, "parse params error: " + e);
        }

        return paramsMap;
    }

    /**
     * 解析收到的密码列表
     *
     * @param btydata 蓝牙数据
     * @return 密码列表
     */
    public static ArrayList<LockPasswordInfo> parsePwdList(byte[] btydata) {
        Log.d(TAG, "stack2 pwdBytes byte:" + BytesUtilsBE.byte2HexStr(btydata));
        ArrayList<LockPasswordInfo> pwdList = null;

        if (btydata == null || btydata.length < 2) {
            return pwdList;
        }
        pwdList = new ArrayList<LockPasswordInfo>();
        // The data is unpacked twice: first the outer set-result field, then the passwords field
        // inside it, whose value holds the records back to back. Both keys must be present; a
        // missing one leads to a null map or array and a NullPointerException.
        HashMap<Integer, byte[]> setMap = parseMap(btydata);
        byte[] passwords = setMap.get(BleProtocol.L2_KEY_SET_RESULT);
        //	解析setkey=69，passwords

        HashMap<Integer, byte[]> passwordsMap = parseMap(passwords);

        byte[] passwordsData = passwordsMap.get(BleProtocol.L2_KEY_PASSWORDS_RESULT);
        //	offset
        int offset = 0;
        // Each record is a run of fixed fields followed by one variable permission field: 3+2
        // (id), 3+6 (value), 3+1 (state), 3+1 (default), then 3+permission_len. A record with a
        // 9-byte permission block therefore takes 34 bytes. The offset skips each 3-byte
        // key/length prefix without checking the key.
        while (passwordsData.length - offset > 0) {
            LockPasswordInfo lockPassword = new LockPasswordInfo();
            //	pwd_id
            offset += 3;
            byte[] pwdIdBytes = new byte[2];
            System.arraycopy(passwordsData, offset, pwdIdBytes, 0, 2);
            lockPassword.setId(BytesUtilsBE.getShort(pwdIdBytes[0], pwdIdBytes[1]));

            //	pwd_value
            offset += 2;
            offset += 3;
            //	pwd_value
            byte[] pwdValueBytes = new byte[6];
            System.arraycopy(passwordsData, offset, pwdValueBytes, 0, 6);
            String pwdString = BytesUtilsBE.byte2HexStr(pwdValueBytes);
            // Each space-separated piece of the hex text is parsed as a decimal number and 30 is
            // subtracted, so the pieces "31", "32", "33" build "123". A piece containing a hex
            // letter makes Integer.valueOf throw NumberFormatException.
            String[] pwdStringArray = pwdString.split(" ");
            Log.d(TAG, "pwdString:" + BytesUtilsBE.byte2HexStr(pwdValueBytes));
            String pwdValue = "";
            for (String str : pwdStringArray) {
                pwdValue += Integer.valueOf(str) - 30 + "";
            }
            lockPassword.setPwdValue(pwdValue);

            offset += 6;
            //	pwd_state
            offset += 3;
            byte[] pwdStateBytes = new byte[1];
            System.arraycopy(passwordsData, offset, pwdStateBytes, 0, 1);
            // This value is replaced by the fixed state set just before the record is added to the
            // list.
            lockPassword.setPwd_state(pwdStateBytes[0] & 0xFF);

            //	set_default
            offset += 1;
            offset += 3;
            byte[] setDeFaultBytes = new byte[1];
            System.arraycopy(passwordsData, offset, setDeFaultBytes, 0, 1);
            lockPassword.setIs_default(setDeFaultBytes[0] & 0xFF);

            //	permission_key
            offset += 1;
            // The permission key byte is read but never compared with anything; only the length
            // that follows decides how much is consumed.
            int permission_key = passwordsData[offset] & 0xFF;
            //	permission_len
            offset += 1;
            // permission_len comes from the record and decides both the slice handed to parseMap
            // and how far the offset moves toward the next record.
            int permission_len = BytesUtilsBE.getShort(passwordsData[offset], passwordsData[offset + 1]);
            offset += 2;
            byte[] permission_bytes = new byte[permission_len];
            System.arraycopy(passwordsData, offset, permission_bytes, 0, permission_len);
            offset += permission_len;
            //	parse map
            HashMap<Integer, byte[]> permissionMap = parseMap(permission_bytes);
            YDPermission dingPermission = new YDPermission();
            //	status
            int status = permissionMap.get(BleProtocol.L2_KEY_PWD_STATUS)[0] & 0xFF;
            dingPermission.setStatus(status);

            //	only when key is limit
            if (dingPermission.getStatus() == 2) {
                //	begin
                byte[] beginBytes = permissionMap.get(BleProtocol.L2_KEY_PWD_BEGIN);
                // Each time field is six one-byte values: year after 2000, month, day, hour,
                // minute and second. They are joined as yyyyMMddHHmmss with "20" before the year,
                // and every part under 10 gets a leading zero, so month 3 becomes "03" while 11
                // stays "11".
                int begin_year = beginBytes[0] & 0xff;
                int begin_month = beginBytes[1] & 0xff;
                int begin_day = beginBytes[2] & 0xff;
                int begin_hour = beginBytes[3] & 0xff;
                int begin_minute = beginBytes[4] & 0xff;
                int begin_second = beginBytes[5] & 0xff;
                String begin_time = "";
                if (begin_month < 10) {
                    begin_time = "20" + begin_year + "" + "0" + begin_month;
                } else {
                    begin_time = "20" + begin_year + "" + "" + begin_month;
                }
                if (begin_day < 10) {
                    begin_time += "0" + begin_day;
                } else {
                    begin_time += "" + begin_day;
                }
                if (begin_hour < 10) {
                    begin_time += "0" + begin_hour;
                } else {
                    begin_time += "" + begin_hour;
                }
                if (begin_minute == 0) {
                    begin_time += "" + "00";
                } else {
                    if (begin_minute < 10) {
                        begin_time += "0" + begin_minute;
                    } else {
                        begin_time += begin_minute + "";
                    }
                }
                if (begin_second == 0) {
                    begin_time += "" + "00";
                } else {
                    if (begin_second < 10) {
                        begin_time += "0" + begin_second;
                    } else {
                        begin_time += begin_second + "";
                    }
                }
                // The 14-digit string is passed to DingUtils.dateToTime, and its result is stored
                // as the permission's begin value.
                dingPermission.setBegin(DingUtils.dateToTime(begin_time));
                //	end
                byte[] endBytes = permissionMap.get(BleProtocol.L2_KEY_PWD_END);
                int end_year = endBytes[0] & 0xff;
                int end_month = endBytes[1] & 0xff;
                int end_day = endBytes[2] & 0xff;
                int end_hour = endBytes[3] & 0xff;
                int end_minute = endBytes[4] & 0xff;
                int end_second = endBytes[5] & 0xff;

                String end_time = "";
                if (end_month < 10) {
                    end_time = "20" + end_year + "" + "0" + end_month;
                } else {
                    end_time = "20" + end_year + end_month;
                }
                if (end_day < 10) {
                    end_time += "0" + end_day;
                } else {
                    end_time += end_day;
                }
                if (end_hour < 10) {
                    end_time += "0" + end_hour;
                } else {
                    end_time += end_hour;
                }
                if (end_minute == 0) {
                    end_time += "" + "00";
                } else {
                    if (end_minute < 10) {
                        end_time += "0" + end_minute;
                    } else {
                        end_time += end_minute + "";
                    }
                }
                if (end_second == 0) {
                    end_time += "" + "00";
                } else {
                    if (end_second < 10) {
                        end_time += "0" + end_second;
                    } else {
                        end_time += end_second + "";
                    }
                }
                dingPermission.setEnd(DingUtils.dateToTime(end_time));
                Log.d(TAG, "pwd date is: " + end_time);
                // permission_state becomes 1 when the end time, converted by date2TimeStamp and
                // compared against currentTimeMillis() / 1000, is later than now; otherwise it
                // becomes 2. Records whose status is not 2 leave it unset.
                String format = "yyyyMMddHHmmss";
                long timeStamp = DingUtils.date2TimeStamp(end_time, format);
                if (timeStamp > (System.currentTimeMillis() / 1000)) {
                    lockPassword.setPermission_state(1);
                } else {
                    lockPassword.setPermission_state(2);
                }
            }


            lockPassword.setPermission(dingPermission);
            // These fixed values are applied to every record, including the pwd_state that
            // replaces the one read from the data.
            lockPassword.setStatus(3);//默认是这个状态
            lockPassword.setPwd_state(2);//默认是这个状态
            lockPassword.setOperation(1);
            pwdList.add(lockPassword);
        }

        return pwdList;
    }

    /**
     * 解析锁具开门记录
     *
     * @param btydata 记录数据
     * @return 开门记录列表
     */
    public static ArrayList<OpenDoorHistoryInfo> parseHistoryList(byte[] btydata) {
        Log.d(TAG, "stack2 PwdHistoryBytes byte:" + BytesUtilsBE.byte2HexStr(btydata));
        ArrayList<OpenDoorHistoryInfo> pwdHistoryList = null;
        if (btydata == null || btydata.length < 2) {
            return pwdHistoryList;
        }

        // The history records sit in the L2_KEY_HISTROY field of the outer data. If that key is
        // missing, historyData is null and the loop condition throws NullPointerException.
        HashMap<Integer, byte[]> historytMap = parseMap(btydata);
        byte[] historyData = historytMap.get(BleProtocol.L2_KEY_HISTROY);


        pwdHistoryList = new ArrayList<OpenDoorHistoryInfo>();
        // Each record is 22 bytes, which matches four fields: event id 3+1, source 3+1, source id
        // 3+2 and UTC time 3+6. historyData must be a multiple of 22 or the last arraycopy throws;
        // 44 bytes give two records.
        int dataLength = 22;
        int offset = 0;
        while (historyData.length - offset > 0) {
            byte[] historyByte = new byte[dataLength];
            System.arraycopy(historyData, offset, historyByte, 0, dataLength);
            OpenDoorHistoryInfo pwdHistoryModel = new OpenDoorHistoryInfo();
            HashMap<Integer, byte[]> pwdHistoryModelMap = parseMap(historyByte);
            // Missing fields are skipped and leave the model's defaults, so a record is added to
            // the list even if none of its keys matched.
            if (pwdHistoryModelMap != null) {
                if (pwdHistoryModelMap.containsKey(BleProtocol.L2_KEY_EVENTID)) {
                    byte[] eventidByte = pwdHistoryModelMap.get(BleProtocol.L2_KEY_EVENTID);
                    if (eventidByte != null && eventidByte.length > 0) {
                        pwdHistoryModel.setEventid(eventidByte[0] & 0xFF);
                        Log.d(TAG, "Eventid:" + pwdHistoryModel.getEventid());
                    }
                }
                if (pwdHistoryModelMap.containsKey(BleProtocol.L2_KEY_SOURCE)) {
                    byte[] sourceByte = pwdHistoryModelMap.get(BleProtocol.L2_KEY_SOURCE);
                    if (sourceByte != null && sourceByte.length > 0) {
                        pwdHistoryModel.setSource(sourceByte[0] & 0xFF);
                    }
                }
                if (pwdHistoryModelMap.containsKey(BleProtocol.L2_KEY_SOURCEID)) {
                    byte[] sourceidByte = pwdHistoryModelMap.get(BleProtocol.L2_KEY_SOURCEID);
                    if (sourceidByte != null && sourceidByte.length > 0) {
                        // The source id is built from two value bytes, so this field needs at
                        // least two even though the check above only requires one.
                        pwdHistoryModel.setSourceid(BytesUtilsBE.getShort(sourceidByte[0], sourceidByte[1]));
                    }
                }
                if (pwdHistoryModelMap.containsKey(BleProtocol.L2_CMD_KEY_UTCTIME)) {
                    byte[] historyDate = pwdHistoryModelMap.get(BleProtocol.L2_CMD_KEY_UTCTIME);
                    if (historyDate != null && historyDate.length > 0) {
                        // The time bytes follow the same six-part layout as the password begin and
                        // end times and are padded the same way, with "20" prepended to the year.
                        int year = historyDate[0] & 0xFF;
                        int month = historyDate[1] & 0xFF;
                        String monthStr = "";
                        if (month < 10) {
                            monthStr = "0" + month;
                        } else {
                            monthStr = month + "";
                        }
                        int day = historyDate[2] & 0xFF;
                        String dayStr = "";
                        if (day < 10) {
                            dayStr = "0" + day;
                        } else {
                            dayStr = day + "";
                        }
                        int hour = historyDate[3] & 0xFF;
                        String hourStr = "";
                        if (hour < 10) {
                            hourStr = "0" + hour;
                        } else {
                            hourStr = hour + "";
                        }
                        int minute = historyDate[4] & 0xFF;
                        String minuteStr = "";
                        if (minute < 10) {
                            minuteStr = "0" + minute;
                        } else {
                            minuteStr = minute + "";
                        }
                        int second = historyDate[5] & 0xFF;
                        String secondStr = "";
                        if (second < 10) {
                            secondStr = "0" + second;
                        } else {
                            secondStr = second + "";
                        }
                        String format = "yyyyMMddHHmmss";
                        String date = "20" + year + monthStr + dayStr + hourStr + minuteStr + secondStr;
                        long time = DingUtils.date2TimeStamp(date, format);
                        Log.d(TAG, "---time:" + time);
                        // The result of date2TimeStamp is treated as seconds, as in the
                        // currentTimeMillis() / 1000 comparison in parsePwdList, and multiplying
                        // by 1000 stores milliseconds.
                        pwdHistoryModel.setTime(time * 1000);
                    }
                }
            }
            offset += dataLength;
            pwdHistoryList.add(pwdHistoryModel);
        }
        return pwdHistoryList;
    }

    /**
     * 解析收到的L2加密数据
     *
     * @param btydata           蓝牙数据
     * @param counterBytesParam counter
     * @param timeStamp         counter
     * @param transSecretKey    transSecretKey
     * @return map解密后集合数据
     */
    public static HashMap<Integer, byte[]> decryptData(byte[] btydata, String counterBytesParam, long timeStamp, String transSecretKey) {
        Log.d(TAG, "StackL2 decryptData");
        HashMap<Integer, byte[]> paramsMap = null;
        if (btydata == null || btydata.length < 2) {
            return paramsMap;
        }

        /*
          分割数据包
         */
        int size1 = (btydata.length - 1) / 32 + 1;

        //32位长度,不足的，取0
        byte[] tmpData1 = new byte[size1 * 32];
        // tmpData1 is btydata rounded up to whole 32-byte blocks and zero-filled past its end. For
        // example, 40 bytes give (39 / 32) + 1 = 2 blocks, or 64 bytes, while exactly 32 bytes
        // give one block.
        for (int i = 0; i < tmpData1.length; i++) {
            tmpData1[i] = 0;
        }
        System.arraycopy(btydata, 0, tmpData1, 0, btydata.length);
        paramsMap = new HashMap<>();

        byte[] ret = new byte[0];
        byte[] pad = new byte[0];
        // The pad input is the counter string with the timestamp appended in decimal, so counter
        // "ab" and timestamp 15 give "ab15". The sender must use the same counter, timestamp and
        // key for the pad to match.
        String counterStr = counterBytesParam + timeStamp;
        //将当前结果再次加密
        try {
            // If encryption throws, an empty map is returned, which is distinct from the null
            // returned for short input.
            pad = AESUtil.encryptEbc(transSecretKey, counterStr.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return paramsMap;
        }

        Log.d(TAG, "data:" + DingTextUtils.convertToHexString(btydata));
        //异或
        for (int i = 0, offset = 0; i < tmpData1.length / 32; i++, offset = offset + (pad != null ? 32 : 0)) {
            Log.d(TAG, "i:" + i);
            Log.d(TAG, "offset:" + offset);
            //tmpData1异或pad
            for (int j = 0; j < 32; j++) {
                tmpData1[j + offset] ^= pad[j];
            }

        }
        Log.d(TAG, "ret byte:" + BytesUtilsBE.byte2HexStr(ret));
        // The zero bytes added for block rounding are cut off again, so only btydata.length bytes
        // go to BleStack.originalDataToMap.
        byte[] tempRet = new byte[btydata.length];
        System.arraycopy(tmpData1, 0, tempRet, 0, tempRet.length);
        //将解密出的数据放入map
        paramsMap.putAll(BleStack.originalDataToMap(tempRet));
        return paramsMap;
    }
}
