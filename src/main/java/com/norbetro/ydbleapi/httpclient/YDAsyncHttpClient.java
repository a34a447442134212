/*
 * Sends asynchronous HTTP POST, GET and PUT requests through one shared AsyncHttpClient, and
 * builds the token-and-signature parameters from the session held by YDBleManager. Before each
 * send, a null parameter set is swapped for an empty one. post and get first install a
 * browser-compatible hostname verifier on the default SSL socket factory.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.DingUtils;

import java.util.HashMap;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class YDAsyncHttpClient {
    /**
     * http网络操作异步线程对象
     */
    private static AsyncHttpClient  mClient = new AsyncHttpClient();

    /**
     * Returns null, not an empty map, when either the access token or the phone number is null or
     * empty, so callers must check the result before using it. Otherwise the sign is
     * DingUtils.toMd5 of account:token:/method; for example, account a, token t and method
     * ble/token give the input "a:t:/ble/token".
     */
    public static HashMap<String, String> getGeneralParam(Context context, String method) {
        HashMap<String, String> map = new HashMap<String, String>();
        String accessToken = YDBleManager.getInstance().getAccessToken();
        String account = YDBleManager.getInstance().getPhoneNum();
        if(!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(account)) {
            String sign = DingUtils.toMd5(account + ":" + accessToken + ":/" + method);
            map.put(HttpParam.REQUEST_PARAM_TOKEN, accessToken);

            map.put(HttpParam.REQUEST_PARAM_SIGN, sign);
        }else {
            map = null;
        }

        return map;
    }

    /**
     * 异步网络操作

     * @param url 网络地址
     * @param params 请求参数
     * @param responseHandler 回调接口
     */
    public static void post(String url, RequestParams params,
                                          ResponseHandlerInterface responseHandler) {
        // 校验主机名
        SSLSocketFactory.getSocketFactory().setHostnameVerifier(new BrowserCompatHostnameVerifier());
        mClient.post(url, buildRequestParams(params), responseHandler);
    }

    /**
     * 异步网络操作
     * @param url 网络地址
     * @param params 请求参数
     * @param responseHandler 回调接口
     */
    public static void get(String url, RequestParams params,
                           ResponseHandlerInterface responseHandler) {
        // 校验主机名
        SSLSocketFactory.getSocketFactory().setHostnameVerifier(new BrowserCompatHostnameVerifier());
        mClient.get(url, buildRequestParams(params), responseHandler);
    }

    /**
     * PUT请求
     * @param url 网络URL
     * @param params 请求参数
     * @param responseHandler 请求回调接口
     */
    public static void put(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        mClient.put(url, buildRequestParams(params), responseHandler);
    }

    /**
     * Returns the same object, not a copy, when it is non-null; null yields a fresh empty
     * RequestParams, so the client never receives null.
     */
    private static RequestParams buildRequestParams(RequestParams params) {
        if(params == null) {
            return new RequestParams();
        }

        return params;
    }


}
