package com.norbetro.ydbleapi.blecallback;

/**
 * 锁的API之回调接口类
 */
public class YDBleCallback {

    /**
     * 绑定CallBack
     */
    public interface BindLockCallback {


        /**
         * 出错信息
         * @param errorCode
         * @param e
         */
        void onError(int errorCode, String e);

        /**
         * 绑定当前状态
         * @param stage
         * @param arg1
         */
        void onProgress(int stage, String arg1);

        /**
         * 成功返回
         * @param arg
         */
        void onSuccess(Object... arg);
    }

    /**
     * 一般解锁之 回调接口类
     */
    public interface GeneralCallback {

        /**
         * 失败错误返回
         * @param errorCode
         * @param e
         */
        void onError(int errorCode, String e);

        /**
         * 解锁成功
         * @param arg
         */
        void onSuccess(Object... arg);

    }
    /**
     * Callback for password operations; onStage reports intermediate progress before the final
     * onError or onSuccess.
     */
    public interface OperatePwdCallback {

        void onError(int errorCode, String e);

        void onStage(int stage, String arg1);

        void onSuccess(Object... arg);

    }

    /**
     * History callback has no onError, so a failure cannot be reported through this interface.
     */
    public interface HistoryCallback {

        void onStage(int stage, String arg1);

        void onSuccess(Object... arg);

    }

    /**
     * Lower-case type name kept as declared; callers refer to it by this exact spelling.
     */
    public interface matchLockCallback {

        void onError(int errorCode, String e);

        void onStage(int stage, String arg1);

        void onSuccess(Object... arg);

    }
}
