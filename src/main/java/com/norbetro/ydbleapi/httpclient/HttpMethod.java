/*
 * Sends one request per method to a remote service and turns each reply into calls on a listener.
 * Most methods start from the parameter map that YDAsyncHttpClient.getGeneralParam builds for a
 * route name, add their own fields, and send it with YDAsyncHttpClient.get, post or put to a base
 * URL from HttpUrl plus a method path. Every success body is read as JSON whose ErrNo chooses
 * between the listener's success and error calls, with ErrMsg as the error text. The only shared
 * state is one static Gson; the key-fetching calls also read the access token held by YDBleManager
 * to decrypt what they receive.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.HardwareInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.SlaveUserInfo;
import com.norbetro.ydbleapi.bean.UserInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.VersionInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-instance state, and each method returns at once and reports later through the
 * listener it was given. In every handler a reply that lacks ErrNo or ErrMsg, or any other field
 * the branch reads with a getter, makes org.json throw JSONException. That exception is printed
 * and ends the handler without any listener call, so a caller waiting for a callback may not get
 * one.
 */
public class HttpMethod {
    /**
     * One Gson instance is shared by every handler in the class. It maps whole replies or nested
     * objects into the bean classes and turns lists into JSON text for upload.
     */
    private static Gson mGson;

    static {
        // Created once when the class loads, so each request reuses the same converter instead of
        // building one per reply.
        mGson = new Gson();
    }

    /**
     * Sends the lock's identity and version fields together with the given uuid by PUT to the SAAS
     * base URL. ErrNo 0 gives onSuccess(0, info) with the whole reply mapped to UuidAndSecretInfo.
     * ErrNo 4002 gives onSuccess(4002) with no payload, and any other code goes to onError with
     * the server's message.
     */
    public void getServerUuid(final Context context, String uuid, LockerInfo lockerInfo, final HttpInterface.GeneralCallback actionListener) {
        // If getGeneralParam returns null, nothing is sent and the listener is never called. Each
        // method below that uses getGeneralParam follows the same rule.
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "device/gatewayless_lock");
        if (paramMap != null) {
            // Prefixing with an empty string turns numbers into text and turns a null field into
            // the literal text "null". A lock with no serial therefore sends sn=null as text
            // rather than leaving the key out.
            paramMap.put("sn", "" + lockerInfo.getSn());
            paramMap.put("mac", "" + lockerInfo.getMac());
            paramMap.put("model", "" + lockerInfo.getModelName());
            paramMap.put("app_version", "" + lockerInfo.getApp_version());
            paramMap.put("hardware_version", "" + lockerInfo.getHardware_version());
            // This value is put without the empty-string prefix, so a null zigbee version stays
            // null in the map instead of becoming the text "null".
            paramMap.put("zigbee_version", lockerInfo.getZigbee_version());
            paramMap.put("protocol_version", "" + lockerInfo.getProtocol_version());
            paramMap.put("factory_state", "" + lockerInfo.getFactory_state());
            paramMap.put("has_super", "" + lockerInfo.getHas_super());
            // The uuid is also put as given, without the prefix used for the fields above.
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            // The handler is built with the context's main looper, so onSuccess and onFailure run
            // on that looper's thread.
            YDAsyncHttpClient.put(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_REGISTER_DEVICE, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The body is decoded as UTF-8. The UnsupportedEncodingException branch
                        // exists only because this String constructor declares it, since every
                        // Java platform supports UTF-8.
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        // getInt and getString throw JSONException when ErrNo or ErrMsg is absent,
                        // so a reply without both fields reaches neither listener method.
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // The whole reply, including ErrNo and ErrMsg, is handed to Gson. Only
                            // the fields that UuidAndSecretInfo declares are filled, and Gson
                            // ignores the rest.
                            UuidAndSecretInfo info = mGson.fromJson(responseString, UuidAndSecretInfo.class);
                            // If Gson returns null, the handler ends without calling the listener.
                            if (info != null) {
                                actionListener.onSuccess(0, info);
                            }
                        } else if (errorCode == 4002) {
                            // Code 4002 is reported as a success that carries only the code. The
                            // listener must check the first argument to tell it apart from 0,
                            // because neither case goes to onError.
                            actionListener.onSuccess(4002);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Transport or HTTP-level failures pass loopj's status code with a fixed
                    // Chinese message instead of a server ErrMsg.
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Reports a registration state for the uuid by PUT to the SAAS base URL, with state sent
     * exactly as the caller gave it. ErrNo 0 gives onSuccess(0) with no payload, and anything else
     * goes to onError with the server's code and message.
     */
    public void deviceRegisterOk(final Context context, String uuid, String state, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "device/gatewayless_lock/register_state");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            paramMap.put("state", state);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.put(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_DEVICE_REGISTER_OK, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Binds the uuid to the current user with a POST to SERVER_URL rather than the SAAS base.
     * Success gives onSuccess(0) with no payload.
     */
    public void bindUserDevice(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "gatewaylessbleapi/bind_user_device");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            RequestParams params = new RequestParams(paramMap);
            // The handler is built without a looper argument, so unlike the main-looper handlers
            // this code does not pin its callbacks to the main thread.
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_BIND_USER_DEVICE, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Asks the SAAS base for the server clock, sending only the general parameters. The reply's
     * time is read as a long and passed as onSuccess(0, time). getServerTime below reads a field
     * of the same name as a string from SERVER_URL.
     */
    public void fetchServerTime(final Context context, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "server_time");
        if (paramMap != null) {
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_FETCH_SERVER_TIME, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // A missing time field throws JSONException here, so no callback fires
                            // even though ErrNo was 0.
                            long time = responseObj.getLong("time");
                            actionListener.onSuccess(0, time);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Sends the uuid and the battery level as text by PUT to the SAAS base, so a level of 87 is
     * sent as "87".
     */
    public void uploadBattery(final Context context, LockerInfo lockerInfo, String uuid, int battery, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "device/battery");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            paramMap.put("battery", "" + battery);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.put(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_UPLOAD_BATTERY, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On transport failure this method passes loopj's status code with its own
                    // fixed message, which differs from the network-error text used by the other
                    // methods.
                    actionListener.onError(statusCode, "更新电量失败");
                }
            });
        }
    }

    /**
     * Asks the SAAS base by POST to issue a new BLE token for the uuid, and returns it decrypted
     * as a BleKeyInfo. The token object in the reply is mapped to BleKeyInfo, then its token and
     * AES secret are each decrypted with AesUtil.cbcDecrypt. YDBleManager must therefore hold an
     * access token of at least 16 characters before this call.
     */
    public void resetBleToken(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "ble/operations/reset_token");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            RequestParams params = new RequestParams(paramMap);
            // The handler is built without a looper, unlike getBleKey, which pins its replies to
            // the main looper.
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_RESET_BLE_TOKEN, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            MyLogger.ddLog("111").e("reset token response received");
                            // If the success body has no "token" field, onError gets ErrNo and
                            // ErrMsg.
                            if (responseObj.has("token")) {
                                JSONObject tokenObj = responseObj.getJSONObject("token");
                                BleKeyInfo bleKeyInfo = mGson.fromJson(tokenObj.toString(), BleKeyInfo.class);
                                // The key is the first 16 characters of the access token, so a
                                // token "abcdefghijklmnopqrstu" gives the key "abcdefghijklmnop".
                                // getBleKey and fetchTransKey derive their key the same way, so
                                // all three decrypt with one key.
                                String key = YDBleManager.getInstance().getAccessToken().substring(0, 16);
                                // Decryption failures are caught here, not by the outer handler.
                                // The stack trace is printed and onSuccess still runs below. If
                                // the second call throws, the token has already been replaced with
                                // plain text while the AES secret keeps its received value.
                                try {
                                    bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), key));
                                    bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), key));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                actionListener.onSuccess(0, bleKeyInfo);
                            } else {
                                actionListener.onError(errorCode, errorMsg);
                            }
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Fetches the transport secret for the uuid from the SAAS base by GET and hands the listener
     * its decrypted text as onSuccess(0, text). Replies arrive on the main looper.
     */
    public void fetchTransKey(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "ble/trans_secret");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_FETCH_TRANSKEY, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // getString throws when secret is absent, which ends the handler with
                            // no callback. A secret that is present but empty falls through to
                            // onError below instead.
                            String transKey = responseObj.getString("secret");
                            if (!TextUtils.isEmpty(transKey)) {
                                String key = YDBleManager.getInstance().getAccessToken().substring(0, 16);
                                // The secret is decrypted with the same 16-character access-token
                                // prefix as resetBleToken. A failure here is caught by the final
                                // Exception branch, which prints it and calls no listener method.
                                String decryptedTransKey = AesUtil.cbcDecrypt(transKey, key);
                                actionListener.onSuccess(0, decryptedTransKey);
                            } else {
                                // This branch runs only when ErrNo was 0, so the listener gets
                                // error code 0 together with the server's ErrMsg.
                                actionListener.onError(errorCode, errorMsg);
                            }
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int errorCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Passes loopj's status code with a fixed message that differs from the one
                    // the earlier methods use.
                    actionListener.onError(errorCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * This marks BLE as used for the uuid. Success is reported through onSuccess(0).
     */
    public void updateBleUsedState(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        // Sends only the uuid by PUT to the SAAS base. Replies arrive on the main looper, and a
        // non-zero ErrNo goes to onError with the server's message.
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "ble/used_state");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.put(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_UPDATE_BLE_USED_STATE, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(0);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A transport failure reports the fixed code 1002 instead of the HTTP status,
                    // so the listener cannot see the real status code for this call.
                    actionListener.onError(1002, "连接网络错误");
                }
            });
        }
    }

    /**
     * A network failure is reported through onError with the HTTP status code.
     */
    public void registFinish(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        // Posts the uuid to SERVER_URL, and on ErrNo 0 calls the no-argument onSuccess.
        // deviceRegisterOk uses onSuccess(0) instead, so a listener shared between the two must
        // handle both overloads.
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "register_finish");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL + HttpUrl.METHOD_REGISTER_FINISH, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * The result is reported only as success or error code, with no payload.
     */
    public void checkTargetUserExist(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "check_target_user_exist");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            RequestParams params = new RequestParams(paramMap);
            // Sent by GET to SERVER_URL with a handler that takes no looper. A non-zero ErrNo is
            // the only way a negative answer reaches the listener, through onError with the
            // server's code.
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_CHECK_USER_EXIST, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Grants the uuid's BLE key to another user by PUT to the SAAS base. keyName goes in
     * slave_nickname, notify is always "1", and permission is sent as the caller's string without
     * any check of its format. Success calls the no-argument onSuccess.
     */
    public void authorizeBleKey2User(final Context context, String uuid, String phoneNum, String keyName, String permission, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "ble/user");
        if (paramMap != null) {
            paramMap.put("uuid", "" + uuid);
            paramMap.put("slave_name", phoneNum);//手机号
            paramMap.put("slave_nickname", keyName);
            paramMap.put("notify", "1");
            paramMap.put("permission", permission);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.put(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_AUTHEN_BLE_ROLE, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络错误");
                }
            });
        }
    }

    /**
     * Requests the device list from SERVER_URL using only the general parameters. On ErrNo 0 the
     * listener gets the no-argument onSuccess and no data from the reply. A server error goes to
     * onWrong with only the message, and a transport failure goes to onError with an empty
     * message.
     */
    public void getDeviceListFromServer(final Context context, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "user_device_list");
        if (paramMap != null) {
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_USER_DEVICE_LIST, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onWrong(errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Unbinds a secondary user from the uuid by POST to the SAAS base, sending the userName
     * argument under the key userid. Both values are put as given, so a null stays null in the
     * map.
     */
    public void delBleKeyOfServer(final Context context, String uuid, String userName, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "relation/operations/unbind_slave");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            paramMap.put("userid", userName);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_UNBIND_SLAVE, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Fetches the users related to the uuid from the SAAS base and reports them as onSuccess(0,
     * list) of SlaveUserInfo. Unlike most methods here it takes a YDBleCallback.GeneralCallback,
     * so its listener type is separate from the HttpInterface callback.
     */
    public void getBleKeyListFromServer(final Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "relation/list");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_GET_BLE_LIST_FROM_SERVER, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            List<SlaveUserInfo> list = new ArrayList<SlaveUserInfo>();
                            // The value is read but not kept. The read still throws JSONException
                            // when ble_synchronize_time is absent, which ends the handler before
                            // any callback.
                            responseObj.getLong("ble_synchronize_time");
                            JSONArray dataArray = responseObj.getJSONArray("users");
                            // Each user object is mapped twice. It is first mapped whole into
                            // SlaveUserInfo, then its permission object is mapped separately into
                            // YDPermission, which replaces whatever Gson set on the item. A single
                            // entry without a permission object throws JSONException, so the whole
                            // list is dropped and no callback fires.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject itemObj = dataArray.getJSONObject(i);
                                SlaveUserInfo item = mGson.fromJson(itemObj.toString(), SlaveUserInfo.class);
                                JSONObject permissionObj = itemObj.getJSONObject("permission");
                                YDPermission permission = mGson.fromJson(permissionObj.toString(), YDPermission.class);
                                item.setPermission(permission);

                                list.add(item);
                            }

                            // An empty users array still reaches this line and yields onSuccess(0,
                            // emptyList).
                            actionListener.onSuccess(0, list);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Sends the uuid and its BLE id list to SERVER_URL by GET, so the serialised ids travel in the
     * query string. Success calls the no-argument onSuccess.
     */
    public void uploadBleKeyIdList2Server(final Context context, String uuid, List<Integer> bleIdList, final YDBleCallback.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "gatewaylessbleapi/synchronize_ble_ids");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            // Gson writes the list as a JSON array, so ids 3, 7 and 12 become "[3,7,12]". An empty
            // list becomes "[]" and a null list becomes "null".
            paramMap.put("BLEIDs", mGson.toJson(bleIdList));
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_SYNCHRONIZE_BLE_IDS, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {

                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Fetches the current BLE token for the uuid by GET from the SAAS base. It maps and decrypts
     * the token exactly as resetBleToken does, with the same access-token key, and delivers the
     * result on the main looper.
     */
    public void getBleKey(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "ble/token");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_ADD_BLE_TOKEN, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // responseObj cannot be null at this point, so only the "token" check
                            // matters. When the field is missing, onError gets ErrNo and ErrMsg.
                            if (responseObj != null && responseObj.has("token")) {
                                JSONObject tokenObj = responseObj.getJSONObject("token");
                                BleKeyInfo bleKeyInfo = mGson.fromJson(tokenObj.toString(), BleKeyInfo.class);
                                String key = YDBleManager.getInstance().getAccessToken().substring(0, 16);
                                // As in resetBleToken, a decryption failure is only printed, and
                                // onSuccess still runs with whichever of the two fields had
                                // already been replaced.
                                try {
                                    bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), key));
                                    bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), key));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                actionListener.onSuccess(0, bleKeyInfo);
                            } else {
                                actionListener.onError(errorCode, errorMsg);
                            }
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Transport failures pass the status code with an empty message, as do the
                    // remaining methods that use an empty string here.
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Fetches the uuid's device details from SERVER_URL and returns one DeviceInfo with its
     * hardware and version information nested inside. A server error goes to onWrong with only the
     * message.
     */
    public void getBleKeyFromServer(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "user_device_info");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_USER_DEVICE_INFO, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // deviceinfo is read with getString, and the resulting text is parsed
                            // by Gson into DeviceInfo.
                            String data = responseObj.getString("deviceinfo");
                            DeviceInfo deviceInfo = mGson.fromJson(data, DeviceInfo.class);

                            // hardware_info must be a JSON object. It is mapped whole into
                            // HardwareInfo, its versions field is then parsed separately into
                            // VersionInfo and attached, and the result is attached to the
                            // DeviceInfo. Any of these keys missing throws JSONException and no
                            // callback fires.
                            JSONObject hardwareObj = responseObj.getJSONObject("hardware_info");
                            HardwareInfo hardwareInfo = mGson.fromJson(hardwareObj.toString(), HardwareInfo.class);
                            String versionData = hardwareObj.getString("versions");
                            VersionInfo versionInfo = mGson.fromJson(versionData, VersionInfo.class);

                            hardwareInfo.setVersionInfo(versionInfo);

                            deviceInfo.setHardwareInfo(hardwareInfo);

                            // errorCode is 0 here, so this call is onSuccess(0, deviceInfo).
                            actionListener.onSuccess(errorCode, deviceInfo);
                        } else {
                            actionListener.onWrong(errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Validates an access token against the passport base URL. It uses no context and no general
     * parameters: only access_token and a fixed from value of 2 are sent. ErrNo 0 maps the whole
     * reply into UserInfo and passes it with code 0.
     */
    public void checkAccessToken(String token, final HttpInterface.GeneralCallback actionListener) {
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("from", 2);
        YDAsyncHttpClient.get(HttpUrl.SERVER_URL_PASSPORT + HttpUrl.METHOD_CHECK_ACCESS_TOKEN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String responseString = new String(responseBody, "UTF-8");
                    JSONObject responseObj = new JSONObject(responseString);
                    int errorCode = responseObj.getInt("ErrNo");
                    String errorMsg = responseObj.getString("ErrMsg");
                    if (errorCode == 0) {
                        UserInfo userInfo = mGson.fromJson(responseString, UserInfo.class);

                        actionListener.onSuccess(errorCode, userInfo);
                    } else {
                        actionListener.onError(errorCode, errorMsg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                actionListener.onError(statusCode, "");
            }
        });
    }

    /**
     * Posts the uuid's password list to the SAAS base as one Gson JSON array under passwords,
     * together with a time parameter. Replies arrive on the main looper, and success calls the
     * no-argument onSuccess.
     */
    public void uploadPwdList2Server(final Context context, String uuid, List<LockPasswordInfo> pwdList, long lastTime, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "password/operations/synchronize");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            paramMap.put("passwords", mGson.toJson(pwdList));
            // time is lastTime multiplied by 1000 in long arithmetic and sent as decimal text, so
            // 1234 is sent as "1234000".
            paramMap.put("time", String.valueOf(lastTime * 1000));
            RequestParams params = new RequestParams(paramMap);
            MyLogger.ddLog("111").e("uploadPwdList2Server");
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_UPLOAD_PWD_LIST_2_SERVER, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        // The log line joins the code and the message with no separator, so code 0
                        // with message "ok" logs as "111:0ok".
                        MyLogger.ddLog("111").e("111:" + errorCode + errorMsg);
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Asks SERVER_URL by POST to delete the password with the given numeric id for the uuid. The
     * id is sent as decimal text, so 5 becomes "5", and success calls the no-argument onSuccess.
     */
    public void forceDeletePwdOfServer(final Context context, String uuid, int pwdId, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "delete_password");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            paramMap.put("id", "" + pwdId);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL + HttpUrl.METHOD_FORCE_DELETE_PWD, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess();
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Fetches the uuid's passwords from SERVER_URL and builds each LockPasswordInfo field by field
     * rather than with Gson. Only the keys checked below are read, and any others in the reply are
     * ignored.
     */
    public void getPasswordsFromServer(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "fetch_passwords");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_GET_PASSWORDS_FROM_SERVER, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // passwords must be a JSON object whose values are password records;
                            // each key is used only to look up its value. An empty object yields
                            // onSuccess(0, emptyList), and an array in its place throws
                            // JSONException with no callback.
                            JSONObject dataObj = responseObj.getJSONObject("passwords");
                            List<LockPasswordInfo> pwdList = new ArrayList<LockPasswordInfo>();
                            Iterator<String> it = dataObj.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                JSONObject itemObj = dataObj.getJSONObject(key);
                                LockPasswordInfo item = new LockPasswordInfo();

                                // Every field is optional. A missing key leaves the setter
                                // uncalled, so the item keeps LockPasswordInfo's own default for
                                // that field.
                                if (itemObj.has("id")) {
                                    item.setId(itemObj.getInt("id"));
                                }

                                if (itemObj.has("is_default")) {
                                    item.setIs_default(itemObj.getInt("is_default"));
                                }

                                if (itemObj.has("status")) {
                                    item.setStatus(itemObj.getInt("status"));
                                }

                                if (itemObj.has("description")) {
                                    item.setDescription(itemObj.getString("description"));
                                }

                                // The reply's time key fills createTime, a name that differs from
                                // the JSON key.
                                if (itemObj.has("time")) {
                                    item.setCreateTime(itemObj.getLong("time"));
                                }

                                if (itemObj.has("name")) {
                                    item.setName(itemObj.getString("name"));
                                }

                                if (itemObj.has("pwdValue")) {
                                    item.setPwdValue(itemObj.getString("pwdValue"));
                                }

                                // pwd_state is the one field with an explicit fallback: a missing
                                // key sets it to 0 instead of leaving the default.
                                if (itemObj.has("pwd_state")) {
                                    item.setPwd_state(itemObj.getInt("pwd_state"));
                                } else {
                                    item.setPwd_state(0);
                                }

                                if (itemObj.has("operation_stage")) {
                                    item.setOperation_stage(itemObj.getInt("operation_stage"));
                                }

                                if (itemObj.has("operation")) {
                                    item.setOperation(itemObj.getInt("operation"));
                                }

                                if (itemObj.has("notify")) {
                                    item.setNotify(itemObj.getInt("notify"));
                                }

                                if (itemObj.has("permission_state")) {
                                    item.setPermission_state(itemObj.getInt("permission_state"));
                                }

                                // When present, the permission object is built the same way, so a
                                // permission with only status keeps YDPermission's defaults for
                                // begin and end. Without the key, the item's permission is never
                                // set.
                                if (itemObj.has("permission")) {
                                    YDPermission permission = new YDPermission();
                                    JSONObject permissionObj = itemObj.getJSONObject("permission");
                                    if(permissionObj.has("status")) {
                                        permission.setStatus(permissionObj.getInt("status"));
                                    }

                                    if(permissionObj.has("begin")) {
                                        permission.setBegin(permissionObj.getLong("begin"));
                                    }

                                    if(permissionObj.has("end")) {
                                        permission.setEnd(permissionObj.getLong("end"));
                                    }

                                    item.setPermission(permission);
                                }

                                pwdList.add(item);
                            }

                            // errorCode is 0 here, so this call is onSuccess(0, pwdList).
                            actionListener.onSuccess(errorCode, pwdList);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Fetches one page of lock events for the uuid from SERVER_URL, with endTime, offset and limit
     * sent as decimal text under end, offset and count. Replies arrive on the main looper.
     */
    public void getOpenDoorHistory(final Context context, String uuid, long endTime, int offset, int limit, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "get_lock_envents");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            paramMap.put("end", "" + endTime);
            paramMap.put("offset", "" + offset);
            paramMap.put("count", "" + limit);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_GET_LOCK_PWD_HISTORY_INFO, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // The lock_events value is read as text and handed to Gson.
                            String data = responseObj.getString("lock_events");
                            // The anonymous TypeToken subclass keeps the full
                            // List<OpenDoorHistoryInfo> type, so Gson builds typed elements
                            // despite erasure rather than generic maps.
                            Type type = new TypeToken<List<OpenDoorHistoryInfo>>() {
                            }.getType();
                            List<OpenDoorHistoryInfo> historyInfos = mGson.fromJson(data, type);

                            actionListener.onSuccess(errorCode, historyInfos);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Reads the server time from SERVER_URL and passes it as a string in onSuccess(0, time).
     * fetchServerTime reads the same field as a long from the SAAS base, so the two methods give
     * the listener different argument types.
     */
    public void getServerTime(final Context context, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "server_time");
        if (paramMap != null) {
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL + HttpUrl.METHOD_POST_GATEWAYLESSBLEAPI_FETCH_SERVER_TIME, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // getString also accepts a numeric time and returns its text, so a
                            // time of 1234 reaches the listener as "1234".
                            String time = responseObj.getString("time");

                            actionListener.onSuccess(errorCode, time);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Posts the uuid to the SAAS history route and passes the reply's time as a long with code 0.
     * Together with uploadHistory2Server and informUploadHistoryComplete2Server it forms a
     * three-call exchange whose order is left to the caller, because no state in this class links
     * the calls.
     */
    public void getLatestHistoryTimeStampFromServer(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "history/operations/synchronization_begin");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_GET_HISTORY_LATEST_TIME_STAMP, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            long time = responseObj.getLong("time");
                            actionListener.onSuccess(0, time);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Posts the caller's events string unchanged, so it must already be in the form the server
     * expects. Success calls onSuccess(0), because errorCode is 0 in that branch.
     */
    public void uploadHistory2Server(final Context context, String uuid, String events, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "history/operations/synchronize");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            paramMap.put("events", events);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_UPLOAD_HISTORY, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(errorCode);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "");
                }
            });
        }
    }

    /**
     * Posts only the uuid. Success is onSuccess(0), and a transport failure passes loopj's status
     * code with a fixed message.
     */
    public void informUploadHistoryComplete2Server(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "history/operations/synchronization_end");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_INFORM_UPLOAD_HISTORY_COMPLETE, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(errorCode);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * Posts a name, a phone number and a permission end time for the uuid to SERVER_URL. endTime
     * is sent as decimal text without the multiplication by 1000 that uploadPwdList2Server
     * applies, so the caller supplies it in the unit the server uses.
     */
    public void sendNewPwd2User(final Context context, String uuid, String name, String phoneNum, long endTime, final HttpInterface.GeneralCallback actionListener) {
        MyLogger.ddLog("111").e("sendNewPwd2User");
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "add_password_without_center");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            paramMap.put("name", name);
            paramMap.put("phonenumber", phoneNum);
            paramMap.put("permission_end", "" + endTime);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.post(HttpUrl.SERVER_URL + HttpUrl.METHOD_SEND_NEW_PASSWORD, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        // The raw reply is logged in full before parsing, so it appears in the log
                        // even when it is not valid JSON.
                        MyLogger.ddLog("111").e("send pwd responseString:" + responseString);
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            actionListener.onSuccess(errorCode);
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }

    /**
     * Queries the uuid's bind state from the SAAS base by GET and reports it on the main looper.
     */
    public void checkAndGetToken(final Context context, String uuid, final HttpInterface.GeneralCallback actionListener) {
        final HashMap<String, String> paramMap = YDAsyncHttpClient.getGeneralParam(context, "ble/dark_bind_state");
        if (paramMap != null) {
            paramMap.put("uuid", uuid);
            RequestParams params = new RequestParams(paramMap);
            YDAsyncHttpClient.get(HttpUrl.SERVER_URL_SAAS + HttpUrl.METHOD_GET_VERIFY_TOKEN, params, new AsyncHttpResponseHandler(context.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String responseString = new String(responseBody, "UTF-8");
                        JSONObject responseObj = new JSONObject(responseString);
                        int errorCode = responseObj.getInt("ErrNo");
                        String errorMsg = responseObj.getString("ErrMsg");
                        if (errorCode == 0) {
                            // bind must be present as a boolean. When it is false, the reply must
                            // also carry auth_token and time, and the listener gets
                            // onSuccess(false, auth_token, time). When it is true, only
                            // onSuccess(true) is called and those fields are not read. A missing
                            // auth_token or time throws JSONException, and no callback fires.
                            boolean bind = responseObj.getBoolean("bind");
                            if (!bind) {
                                String auth_token = responseObj.getString("auth_token");
                                long time = responseObj.getLong("time");
                                actionListener.onSuccess(bind, auth_token, time);
                            } else {
                                actionListener.onSuccess(bind);
                            }
                        } else {
                            actionListener.onError(errorCode, errorMsg);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    actionListener.onError(statusCode, "连接网络失败");
                }
            });
        }
    }
}
