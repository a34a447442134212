/*
 * Models an L2 command message and provides the factory that turns a command id and its parsed
 * key/value parameters into a typed reply subclass. StackL1.parseMsg creates a bare BleCommand
 * that only carries the raw payload in data, and parseCommand is the separate step that picks the
 * subclass from cmdid. Ids without a case give null, so callers must check the result.
 */
package com.norbetro.ydbleapi.stack;

import android.util.Log;

import java.util.HashMap;

/**
 * L2中的命令信息
 */
public class BleCommand extends BleMessage {
    /**
     * Set by StackL1.parseMsg to the payload only when its CRC matches; otherwise it stays null.
     */
    public byte[] data;
    public int cmdid;
    /**
     * Only parseCommand sets this, for L2_CMD_LOCK_INFO: 1 for the send-UUID reply, 2 for the
     * request-config reply; other commands keep 0.
     */
    public int lockInfoType;

    private static final String TAG = "BleCommand";

    public BleCommand() {
        // msgType 2 marks a command; both constructors set it so subclasses inherit the tag.
        this.msgType = 2;
    }

    public BleCommand(int seqId) {
        super(seqId);
        this.msgType = 2;
    }

    //根据不同的命令id，生成对应的子命令类
    public static BleCommand parseCommand(int cmdid, HashMap<Integer, byte[]> paramsMap, int seqId) {
        BleCommand cmd = null;
        Log.d(TAG, "parseCommand: cmdid=" + cmdid + " seqId=" + seqId);
        switch (cmdid) {
            case BleProtocol.L2_CMD_ID_UNLOCK:
                //开锁命令的返回
                cmd = new BleCmdUnlockRet(seqId, paramsMap);
                break;

            case BleProtocol.L2_CMD_ID_GET_UUID:
                //获取uuid返回
                cmd = new BleCmdUuidRet(seqId, paramsMap);
                break;

            case BleProtocol.L2_CMD_LOCK_INFO:
                //带错误码的是发送uuid返回，否则是请求配置返回
                if (paramsMap.containsKey(BleProtocol.L2_CMD_KEY_ERR_CODE)) {
                    cmd = new BleCmdSendUuidRet(seqId, paramsMap);
                    cmd.lockInfoType = 1;
                    Log.d(TAG, "发送uuid返回");
                } else {
                    cmd = new BleCmdRequestConfigRet(seqId, paramsMap);
                    cmd.lockInfoType = 2;
                    Log.d(TAG, "requestConfigCmd device_sn:" + ((BleCmdRequestConfigRet) cmd).device_sn);
                }
                break;
            case BleProtocol.L2_CMD_POST_DEVICE_DATA:
                //POST锁设备参数返回
                cmd = new BleCmdPostDeviceRet(seqId, paramsMap);

                break;
            case BleProtocol.L2_CMD_POST_SN:
                //POST锁sn返回
                cmd = new BleCmdPostSnRet(seqId, paramsMap);
                break;
            case BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP:
                //远程服务返回
                cmd = new BleCmdEncryptRet(BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP, seqId, paramsMap);
                break;
            case BleProtocol.L2_CMD_POST_SIGN_ERROR_INFO:
                //锁端签名错误信息POST返回
                cmd = new BleCmdSignErrorRet(seqId, paramsMap);
                break;
            case BleProtocol.L2_CMD_POST_BIND_STEP:
                //锁端蓝牙绑定步骤信息POST返回
                cmd = new BleCmdPostBindStepRet(seqId, paramsMap);
                break;
            case BleProtocol.L2_CMD_SET_DEVICE_STATUS:
                //获取UTC时间返回
                cmd = new BleCmdEncryptRet(BleProtocol.L2_CMD_SET_DEVICE_STATUS, seqId, paramsMap);
                break;
        }

        return cmd;
    }
}
