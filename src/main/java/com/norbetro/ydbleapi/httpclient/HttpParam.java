/*
 * Holds the string names that HTTP requests and server replies use for their fields; the class has
 * no behavior, only constants, and YDAsyncHttpClient.getGeneralParam uses REQUEST_PARAM_TOKEN and
 * REQUEST_PARAM_SIGN as the keys of the map it builds.
 */
package com.norbetro.ydbleapi.httpclient;

/**
 * HTTP请求参数名称
 */
public class HttpParam {


    // Get请求secret
    public static final String SERVER_RET_AES_SECRET      = "secret";
    public static final String SERVER_RET_NONE_CENTER_DEVICE_PARENT   = "GOD";
    /**
     * SERVER_RET_UTC_TIME and REQUEST_PARAM_LASTTIME below share the string "time", yet they are
     * separate constants, so changing one does not change the other.
     */
    public static final String SERVER_RET_UTC_TIME        = "time";

    // Get请求时间戳
    public static final String REQUEST_PARAM_LASTTIME                 = "time";
    public static final String REQUEST_PARAM_HISTORY_EVENT        = "events";
    public static final String REQUEST_PARAM_HISTORY_PAGE_COUNT   = "count";
    // Post请求数据

    /**
     * 查询锁事件的开始时间
     */
    public static final String REQUEST_PARAM_LOCK_EVENT_BEGIN   = "begin";

    /**
     * 查询锁事件的结束时间
     */
    public static final String REQUEST_PARAM_LOCK_EVENT_END     = "end";

    /**
     * 查询锁事件的数量
     */
    public static final String REQUEST_PARAM_LOCK_EVENT_LIMIT   = "limit";

    /**
     * 查询锁事件的偏移量
     */
    public static final String REQUEST_PARAM_LOCK_EVENT_OFFSET  = "offset";

    /**
     * TOKEN
     */
    public static final String REQUEST_PARAM_TOKEN              = "access_token";

    /**
     * 设备UUID
     */
    public static final String REQUEST_PARAM_UUID               = "uuid";
    /**
     * The string matches the has_super field of BleCmdRequestConfigRet, and several names below
     * match that class's fields in the same way.
     */
    public static final String REQUEST_PARAM_HAS_SUPER          = "has_super";

    /**
     * 经过算法算出来的sign
     */
    public static final String REQUEST_PARAM_SIGN               = "sign";

    public static final String REQUEST_PARAM_DEVICE_MAC         = "mac";
    public static final String REQUEST_PARAM_DEVICE_SN          = "sn";
    public static final String REQUEST_PARAM_DEVICE_MODEL       = "model";

    public static final String REQUEST_PARAM_HARDWARE_VERSION   = "hardware_version";
    public static final String REQUEST_PARAM_PROTOCOL_VERSION   = "protocol_version";

    public static final String REQUEST_PARAM_APP_VERSION        = "app_version";

    /**
     * 产测标识
     */
    public static final String REQUEST_PARAM_FACTORY_STATE      = "factory_state";

    public static final String REQUEST_PARAM_BATTERY            = "battery";

    public static final String REQUEST_PARAM_PASSWORDS          = "passwords";

    public static final String REQUEST_PARAM_ZIGBEE_VERSION     = "zigbee_version";

    /**
     * The constant name speaks of unbinding, but the string sent is "userid"; build this parameter
     * from the constant, not from a guess based on its name.
     */
    public static final String REQUEST_PARAM_UNBIND_SLAVE       = "userid";

    /**
     * 离线操作ID 列表
     */
    public static final String REQUEST_PARAM_BLEIDS             = "BLEIDs";
    public static final String REQUEST_PARAM_ROLE               = "Role";

    public static final String REQUEST_PARAM_PERMISSION         = "permission";

    /**
     * 密码ID
     */
    public static final String REQUEST_PARAM_PWD_ID             = "id";

    public static final String QEQUEST_PARAM_NOTIFY             = "notify";

    public static final String REQUEST_PARAM_BIND_STATE         = "state";

    public static final String REQUEST_PARAM_SLAVE_NAME         = "slave_name";
    public static final String REQUEST_PARAM_SLAVE_NICK_NAME    = "slave_nickname";




    /**
     * HttpUrl also declares a METHOD_ADD_BLE_TOKEN with a different string, so which class a
     * caller names decides the value it gets.
     */
    public static final String METHOD_ADD_BLE_TOKEN          = "add_ble_token";
}
