/*
 * Constant table for the BLE stack: error codes carried in replies, the frame magic, L2 header
 * bytes, parameter keys used as HashMap keys when replies are parsed, and command ids used as
 * switch labels in BleCommand.parseCommand. Several names share a number, for example
 * L2_CMD_ID_GET_UUID and L2_CMD_SEND_UUID are both 0x05 and L2_KEY_PWD_ID and L2_KEY_BLE_ID are
 * both 0x49, so a value alone does not say which constant was meant.
 */
package com.norbetro.ydbleapi.stack;

/**
 * 协议相关
 */
public class BleProtocol {

    /**
     * Values found in the error-code parameter (key 1) of replies; BleCmdUtcTimeRet reads that
     * byte unsigned, giving 0 to 255.
     */
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_GENERAL_ERROR = 1;
    public static final int ERROR_CODE_SYSTEM_TIME_ERROR = 2;
    public static final int ERROR_CODE_TIMESTAMP_ERROR = 3;
    public static final int ERROR_CODE_TOKEN_INVALID = 4;
    public static final int ERROR_CODE_UUID_INVALID = 5;
    public static final int ERROR_CODE_RESET_LOCK = 6;

    //L3下BLE命令
    public static final int BLE_CMD = 0x0a;

    /**
     * Same value as StackL1.L1_MAGIC_NUMBER, which is the constant StackL1 actually writes and
     * checks.
     */
    public static final int L1_MAGIC = 0xab;

    public static final int L2_HEADER_VERSION = 0x00;
    public static final int L2_HEADER_RESERVE = 0x00;

    //L2中Key的定义
    public static final int L2_CMD_KEY_ERR_CODE = 1;
    /**
     * Key 3 is read by BleCmdUtcTimeRet; key 1 above is also what parseCommand tests to split
     * lock-info replies.
     */
    public static final int L2_CMD_KEY_TIMESTAMP = 3;
    public static final int L2_CMD_KEY_TOKEN = 4;
    public static final int L2_CMD_KEY_ID = 5;
    public static final int L2_CMD_KEY_DISCONNECT_TOKEN = 6;
    public static final int L2_CMD_KEY_ENCRYPT_DATA = 8;
    public final static int L2_CMD_KEY_TRANSKEY = 0x07;
    public final static int L2_CMD_KEY_BLE_SIGN = 0x09;

    /**
     * Key 2 carries the UUID bytes in a get-UUID reply, the same number as L2_CMD_UNLOCK_KEY_ACK.
     */
    public final static int L2_CMD_GET_UUID_KEY_UUID = 0x02;

    public final static int L2_CMD_KEY_CMD_ID = 0x82;
    public final static int L2_CMD_KEY_TIME = 0x14;
    public final static int L2_CMD_KEY_OPEN_LOCK_TYPE = 0xf4;
    public final static int L2_CMD_KEY_LOCK_BLE_RSSI = 0xad;
    public final static int L2_CMD_KEY_BLE_CONN_TYPE = 0xf7;
    public final static int L2_CMD_KEY_UTCTIME = 0x80;
    public final static int L2_CMD_KEY_BLE_ADD_SERVICE = 0x5d;   // 蓝牙开门添加远程服务
    public final static int  L2_CMD_KEY_PASSWORD_ADD_SERVICE = 0x55;  //添加临时密码：json文件
    public final static int  L2_CMD_KEY_PASSWORD_DELETE_SERVICE = 0x56;  //删除临时密码：json文件
    public static final int L2_CMD_FIN_REMOTE_SERVICE_RSP = 0x9a;//结束蓝牙远程服务

    //L3中的数据key command
    public final static int L2_CMD_SET_DEVICE_STATUS = 0x91;

    /**
     * Of these two, only the response id 0x8b has a case in parseCommand; a frame with 0x96 there
     * gives null.
     */
    public final static int L2_CMD_REQUEST_REMOTE_SERVICE = 0x96;   //请求连接服务
    public final static int L2_CMD_POST_REMOTE_SERVICE_RSP = 0x8b;  //POST连接服务

    /**
     * parseCommand splits 0x81 into two reply types depending on whether the error-code key is
     * present.
     */
    public final static int L2_CMD_LOCK_INFO = 0x81;

    public final static int L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MODEL = 0x20;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_PROTOCOL_VERSION = 0x2e;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_HARDWARE_VERSION = 0x33;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_APP_VERSION = 0x34;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_ZIGBEE_VERSION = 0x35;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_DEVICE_SN = 0x23;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MAC = 0x24;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_HAS_SUPER = 0x43;
    public final static int L2_CMD_REGISTER_DEVICE_KEY_FACTORY_STATE = 0x7e;
    /**
     * These share 0x01 and 0x02 with the error-code key and the UUID key, so the command in hand
     * decides their meaning.
     */
    public final static int L2_CMD_UNLOCK_KEY_REQ = 0x01;   //L2中是解锁请求
    public final static int L2_CMD_UNLOCK_KEY_ACK = 0x02;
    /**
     * 0x85 has no case in parseCommand, unlike the POST ids below.
     */
    public final static int L2_CMD_SYNC_TIME = 0x85;

    /**
     * 0x86, 0x90, 0xa0 and 0xa1 each map to their own reply class in parseCommand.
     */
    public final static int L2_CMD_POST_DEVICE_DATA = 0x86;   // POST锁设备参数
    public final static int L2_CMD_POST_SN = 0x90;
    public final static int L2_CMD_POST_BIND_STEP = 0xa0;   // 锁端蓝牙绑定步骤POST
    public static final int L2_CMD_POST_SIGN_ERROR_INFO = 0xa1;  //锁端签名错误信息POST

    /**
     * 0x10 appears twice here, and 0x01 serves as both the unlock-ack-ok value and the ack error
     * key.
     */
    public final static int L2_CMD_KEY_BATTERY = 0x10;
    public final static int L2_CMD_DISCONNECT = 0x03;
    public final static int L2_CMD_UNLOCK_ACK_OK = 0x01;
    public final static int L2_CMD_UNLOCK_ACK_FAIL = 0x02;
    public final static int L2_CMD_ACK_KEY_ERROR = 0x01;
    public final static int L2_CMD_KEY_STATUS_BATTERY_CAPACITY = 0x10;
    public final static int L2_CMD_KEY_CHECK_BLE_BIND_TOKEN = 0x6e;     // 蓝牙绑定流程中是否校验Key的Token

    /**
     * Both ids have cases in parseCommand; 0x05 is also the value of L2_CMD_SEND_UUID below.
     */
    public final static int L2_CMD_ID_UNLOCK = 0x04;
    public final static int L2_CMD_ID_GET_UUID = 0x05;

    //L2中命令字的定义
    public final static int L2_CMD_UNLOCK_VALUE_VERSION = 0x01;
    public static final int L2_CMD_SEND_UUID = 0x05;

    //L3中历史记录key定义
    public static final int L2_KEY_HISTROY = 0x72; //历史记录
    public static final int L2_KEY_SOURCE = 0x74;   //记录来源
    public static final int L2_KEY_EVENTID = 0x75;  //记录事件ID
    public static final int L2_KEY_SOURCEID = 0x76;     //记录来源ID
    public static final int L2_KEY_HISTORY_SYNCHRONIZE_RESULT = 0x71;
    public final static int L2_KEY_HISTORY_LOG_NUM_RESULT = 0xf1;   //历史记录数量结果

    //L3中密码及密码权限key定义
    public static final int L2_KEY_PWD_VALUE = 0x69;
    /**
     * Password keys span 0x44 to 0x4e plus 0x69 and 0x6a, and 0x49 is reused by L2_KEY_BLE_ID.
     */
    public static final int L2_KEY_PWD_ENABLE_STATE = 0x6a;
    public static final int L2_KEY_PWD_STATUS = 0x4c;
    public static final int L2_KEY_PWD_BEGIN = 0x4d;
    public static final int L2_KEY_PWD_END = 0x4e;
    public static final int L2_KEY_PWD_ID = 0x49;
    public static final int L2_KEY_PWD_IS_DEFAULT = 0x4a;
    public static final int L2_KEY_PERMISSION_RESULT = 0x4b;
    public static final int L2_KEY_PASSWORD_ID_LIST_RESULT = 0x44;
    public static final int L2_KEY_LIST_KEY = 0x46;
    public static final int L2_KEY_PASSWORDS_RESULT = 0x48;
    public static final int L2_KEY_PASSWORD_SYNCHRONIZE_RESULT = 0x47;
    public static final int L2_KEY_SET_RESULT = 0x45;
    public final static int L2_KEY_VERSIONS_UPDATE = 0x2F;

    //蓝牙绑定步骤key
    public final static int L2_KEY_LOCK_BIND_STEP_NUM = 0xac;

    //L3中添加蓝牙开门同步key
    public static final int L2_KEY_BLE_ID = 0x49;
    /**
     * Add and delete results (0x5e, 0x57, 0x58) each sit one above their service key (0x5d, 0x55,
     * 0x56).
     */
    public static final int L2_KEY_BLE_ADD_SERVICE_RESULT = 0x5e;

    //L3中添加临时密码，删除临时密码同步key
    public static final int L2_KEY_PWD_ADD_SERVICE_RESULT = 0x57;
    public static final int L2_KEY_PWD_DELETE_SERVICE_RESULT = 0x58;

    //L3中添加蓝牙开门同步key
    public static final int L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE = 0xa2;
    public static final int L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE_RESULT = 0xa3;
    public static final int L2_KEY_BLEKEY_ID_LIST_RESULT = 0xa4;

}
