package com.norbetro.ydbleapi.httpclient;

/**
 * 网络请求之回调接口类
 */
public class HttpInterface {

    /**
     * 一般网络请求回调
     */
    public interface GeneralCallback {

        /**
         * 请求成功，data[0]一般为服务器返回的错误码，其后为解析结果
         * @param data
         */
        void onSuccess(Object... data);

        /**
         * 服务器返回错误或网络错误
         * @param code
         * @param error
         */
        void onError(int code, String error);

        /**
         * 服务器返回错误，只带错误信息
         * @param error
         */
        void onWrong(String error);
    }
}
