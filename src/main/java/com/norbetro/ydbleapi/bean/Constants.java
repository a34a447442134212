/*
 * Gathers the numeric codes and strings the Bluetooth lock code shares: operation modes, result
 * codes, progress codes, data file names and GATT UUID strings. The mode codes are final and so
 * are compile-time constants. The result and progress codes are plain static ints.
 */
package com.norbetro.ydbleapi.bean;

public class Constants {

    /**
     * Modes run from 0 through 12 with no gaps or repeats, so each value maps to exactly one mode.
     */
    public static final int YD_BLE_MODE_DEFAULT = 0;
    public static final int YD_BLE_MODE_UNLOCK = 1;
    public static final int YD_BLE_MODE_CONFIG = 2;
    public static final int YD_BLE_MODE_MANAGER_PWD_UPLOAD = 3;
    public static final int YD_BLE_MODE_MANAGER_PWD_ADD = 4;
    public static final int YD_BLE_MODE_MANAGER_PWD_DELETE = 5;
    public static final int YD_BLE_MODE_SYNC_HISTORY = 6;

    //code of the action of  bind the  device without gateway
    public static final int YD_BLE_MODE_BIND_WITHOUT_GATEWAY = 7;

    //code of the action of bind the  device with gateway
    public static final int YD_BLE_MODE_BIND_WITH_GATEWAY = 8;

    //code of the action of adjust the signal strength of the lock
    public static final int YD_BLE_MODE_ADJUST_RSSI = 9;

    public static final int YD_BLE_MODE_UPDATE_BLE_KEY_LIST_OF_LOCK = 10;

    public static final int YD_BLE_MODE_GET_BATTERY = 11;

    public static final int YD_BLE_MODE_SILENCE_BIND = 12;


    public final static String BlUETOOTH_DEVICE_DATA = "otherbluetooth.data";
    public final static String FILE_BLUE_ADDRESS_NAME = "blueAddress.data";
    public static final String FILE_BLEKEY_DATA = "blekey.data";
    /**
     * These are not final, so they are not compile-time constants. They cannot be used as switch
     * case labels, and any code can assign them new values at run time.
     */
    public static int YD_BLE_ERROR_CODE_SUCCESS = 5000;
    public static int YD_BLE_ERROR_CODE_COMMON_ERROR = 5001;
    public static int YD_BLE_ERROR_CODE_TIME_ERROR = 5002;
    public static int YD_BLE_ERROR_CODE_TIMESTAMP_ERROR = 5003;
    public static int YD_BLE_ERROR_CODE_TOKEN_ERROR = 5004;
    public static int YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND = 5005;
    public static int YD_BLE_ERROR_CODE_TOKEN_NOT_EXIST = 5006;
    public static int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_SUCCESS = 5007;
    public static int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED = 5008;
    public static int YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS = 5009;
    public static int YD_BLE_ERROR_CODE_ALREADY_CONNECTED = 5010;
    public static int YD_BLE_ERROR_CODE_DEVICE_OCCUPIED = 5011;
    public static int YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED = 5012;
    public static int YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED = 5013;
    public static int YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID = 5014;
    public static int YD_BLE_ERROR_CODE_UNSUPPORTED_BLE = 5015;
    public static int YD_BLE_ERROR_ANOTHER_LOGIN = 5016;
    public static int YD_BLE_ERROR_USER_NOT_EXIST = 5017;
    public static int YD_BLE_ERROR_TIME_FAILD = 5018;
    public static int YD_BLE_ERROR_CONFIG_FAILED = 5019;
    /**
     * This code sits in the 6000 range beside the progress codes. It takes 6010, the first value
     * above BIND_FAILED's 6009, so it repeats no other code in this class.
     */
    public static int YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS = 6010;


    /**
     * Progress codes cover 6000 to 6009. After the connect group they come in success and failed
     * pairs, for example REGIST_SUCCESS 6004 and REGIST_FAILED 6005.
     */
    public static int YD_BLE_PROGRESS_CODE_CONNETCT = 6000;
    public static int YD_BLE_PROGRESS_CODE_CONNETCT_FAILED = 6001;
    public static int YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS = 6002;
    public static int YD_BLE_PROGRESS_CODE_DISCONNETCT = 6003;

    public static int YD_BLE_PROGRESS_CODE_REGIST_SUCCESS = 6004;
    public static int YD_BLE_PROGRESS_CODE_REGIST_FAILED = 6005;

    public static int YD_BLE_PROGRESS_CODE_CONFIG_SUCCESS = 6006;
    public static int YD_BLE_PROGRESS_CODE_CONFIG_FAILED = 6007;

    public static int YD_BLE_PROGRESS_CODE_BIND_SUCCESS = 6008;
    public static int YD_BLE_PROGRESS_CODE_BIND_FAILED = 6009;


    /**
     * The first and last strings are the standard 16-bit Bluetooth values 0x2902 (Client
     * Characteristic Configuration descriptor) and 0x180A (Device Information service), written in
     * base-UUID form. The three UART strings differ only in their first group: 0001 for the
     * service, and 0002 and 0003 for TX and RX.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public final static String UART_UUID_STR = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_TX_UUID_STR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_RX_UUID_STR = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String DEVICE_INFORMATION_UUID_STR = "0000180a-0000-1000-8000-00805f9b34fb";
}
