/*
 * Collects the server base addresses and the relative API paths that are joined to them for
 * requests. Each base is read once, when the class is initialized, from the system property
 * ydbleapi.server with a built-in default. Setting the property later has no effect, and when it
 * is set, all three bases share that host and differ only in the suffix after it.
 */
package com.norbetro.ydbleapi.httpclient;

/**
 * 所有能够请求到服务器的请求地址
 */
public class HttpUrl {
    // 生产服务器地址; the system property ydbleapi.server (scheme://host:port) replaces the host of all three bases
    public static final String SERVER_URL = System.getProperty("ydbleapi.server", "https://lockapi.lock-vendor.example") + "/v1/";

    /**
     * Paths are relative and are appended to SERVER_URL or SERVER_URL_SAAS.
     */
    public static final String METHOD_POST_GATEWAYLESSBLEAPI_REGISTER_FINISH        = "gatewaylessbleapi/register_finish";

    /**
     * This path sits under ble/, while METHOD_POST_GATEWAYLESSBLEAPI_FETCH_TRANS_SECRET sits under
     * gatewaylessbleapi/; they are distinct strings, not aliases.
     */
    public static final String METHOD_POST_GATEWAYLESSBLEAPI_FETCH_TRANSKEY      = "ble/trans_secret";

    public static final String METHOD_POST_GATEWAYLESSBLEAPI_FETCH_SERVER_TIME      = "server_time";

    public static final String METHOD_POST_GATEWAYLESSBLEAPI_BIND_USER_DEVICE        = "gatewaylessbleapi/bind_user_device";

    public static final String METHOD_POST_GATEWAYLESSBLEAPI_FETCH_TRANS_SECRET      = "gatewaylessbleapi/fetch_trans_secret";

    public static final String METHOD_POST_GATEWAYLESSBLEAPI_SYNCHRONIZE_BLE_IDS      = "gatewaylessbleapi/synchronize_ble_ids";

    public static final String METHOD_POST_GATEWAYLESSBLEAPI_UPDATE_BLE_USED_STATE      = "ble/used_state";

    public static final String METHOD_GET_BLE_LIST_FROM_SERVER              = "relation/list";

    public static final String METHOD_GET_HISTORY_LATEST_TIME_STAMP = "history/operations/synchronization_begin";

    public static final String METHOD_GET_PASSWORDS_FROM_SERVER  = "fetch_passwords";

    public static final String METHOD_CHECK_ACCESS_TOKEN            = "check_accesstoken";

    public static final String METHOD_USER_DEVICE_LIST              = "user_device_list";

    public static final String METHOD_USER_DEVICE_INFO              = "user_device_info";

    public static final String METHOD_GET_LOCK_PWD_HISTORY_INFO     = "get_lock_envents";

    public static final String METHOD_GET_VERIFY_TOKEN              = "ble/dark_bind_state";
    /**
     * Every base ends in "/" and no path starts with one, so plain concatenation gives a single
     * separator; for example, SERVER_URL_SAAS + "device/battery" ends in
     * "/appapi/v1/device/battery".
     */
    public static final String METHOD_POST_GATEWAYLESSBLEAPI_DEVICE_REGISTER_OK             = "device/gatewayless_lock/register_state";
    public static final String METHOD_POST_GATEWAYLESSBLEAPI_REGISTER_DEVICE             = "device/gatewayless_lock";
    /**
     * This bare register_finish differs from the gatewaylessbleapi/ prefixed path near the top;
     * both constants exist side by side.
     */
    public static final String METHOD_REGISTER_FINISH   = "register_finish";
    public static final String METHOD_UPLOAD_BATTERY    = "device/battery";

    /**** SEND MESSAGE ****/
    public static final String METHOD_SEND_NEW_PASSWORD         = "add_password_without_center";
    public static final String METHOD_FORCE_DELETE_PWD          = "delete_password";
    /**
     * getGeneralParam signs account + ":" + token + ":/" + method, so if this path is passed as
     * the method with token t, the signed text ends in ":t:/ble/token", with one slash before the
     * path.
     */
    public static final String METHOD_ADD_BLE_TOKEN             = "ble/token";
    public static final String METHOD_UPLOAD_PWD_LIST_2_SERVER  = "password/operations/synchronize";
    public static final String METHOD_AUTHEN_BLE_ROLE           = "ble/user";
    public static final String METHOD_UPLOAD_HISTORY            = "history/operations/synchronize";
    public static final String METHOD_INFORM_UPLOAD_HISTORY_COMPLETE = "history/operations/synchronization_end";
    public static final String METHOD_RESET_BLE_TOKEN           = "ble/operations/reset_token";
    public static final String METHOD_CHECK_USER_EXIST              = "check_target_user_exist";
    public static final String METHOD_UNBIND_SLAVE                 = "relation/operations/unbind_slave";
    /**
     * Separate hosts for account login and the app API.
     */
    public static final String SERVER_URL_PASSPORT             = System.getProperty("ydbleapi.server", "https://passport.lock-vendor.example") + "/";
    /**
     * This base adds "/appapi/v1/" after the host, while SERVER_URL adds "/v1/", so the same path
     * reaches different endpoints depending on which base it joins.
     */
    public static final String SERVER_URL_SAAS                 = System.getProperty("ydbleapi.server", "https://lockapi.lock-vendor.example") + "/appapi/v1/";

}
