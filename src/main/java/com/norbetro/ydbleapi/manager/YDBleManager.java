/*
 * Drives an Android app's Bluetooth LE session with a door lock and joins each step to HTTP calls
 * on a server. Public entry methods first store the context, lock uuid, caller callback and an
 * action mode in fields of the shared instance. They then either scan for the strongest nearby
 * lock or connect straight to an address saved earlier. Once connected, MyBluetoothGattCallback
 * discovers services and turns on notifications for the read characteristic, and the
 * descriptor-write result calls doSendReq to send the first frame for the current mode. Frames go
 * out from mData in 20-byte writes, each write completion sending the next chunk, while
 * notifications go through receiveData and handleCommand, which chain further frames and server
 * calls chosen by mActionMode. All of this state is in shared fields, so starting a new operation
 * overwrites what an unfinished one is still reading.
 */
package com.norbetro.ydbleapi.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.CommandDataInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.SlaveUserInfo;
import com.norbetro.ydbleapi.bean.UserInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCmdBatteryRet;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRet;
import com.norbetro.ydbleapi.stack.BleCmdRequestConfigRet;
import com.norbetro.ydbleapi.stack.BleCmdSendUuidRet;
import com.norbetro.ydbleapi.stack.BleCmdSignErrorRet;
import com.norbetro.ydbleapi.stack.BleCmdUnlockRet;
import com.norbetro.ydbleapi.stack.BleCmdUuidRet;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleProtocol;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Singleton manager holding every lock operation's state; it is also its own LeScanCallback, which
 * is why startLeScan and stopLeScan are passed this.
 */
@TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    // Log tag used for every MyLogger and Log call in this class.
    private String TAG = YDBleManager.class.getSimpleName();

    //config model
    public static final String CONFIG_MODEL = "d9d90a";
    //ota model
    public static final String OTA_MODEL = "15300a";
    //mormal model
    public static final String NORMAL_MODEL = "000000";

    // Connection states stored in mBleConnectState by onConnectionStateChange; IDLE is the value
    // until the first connect or disconnect event arrives.
    private static final int BLE_CONNECT_STATE_IDLE = 0;
    private static final int BLE_CONNECT_STATE_CONNECTED = 1;
    private static final int BLE_CONNECT_STATE_DISCONNECTED = 2;
    private int mBleConnectState = BLE_CONNECT_STATE_IDLE;

    // Passed as the open type to BleStack.constructUnlock, always together with an rssi argument
    // of -255.
    private static final int OPEN_TYPE_MANUAL = 1;

    // 0xFF is the Bluetooth GAP AD type for manufacturer-specific data; onLeScan asks
    // adv_report_parse for this field and only logs it as hex.
    public static final int BLE_GAP_AD_TYPE_CONFIG = 0xff;

    private static final int BLE_PWD_MANAGE_TYPE_ADD = 0X01;
    private static final int BLE_PWD_MANAGE_TYPE_DEL = 0X02;
    private static final int BLE_PWD_MANAGE_TYPE_UPDATE = 0X03;

    // 当前操作模式
    private static final int ACTION_OPEN_LOCK = 1;
    // Action modes saved in mActionMode: doSendReq picks the first frame from it, and
    // handleCommand, receiveData and the GATT callbacks use it to pick the next step and which
    // callback to call.
    private static final int ACTION_MATCH_LOCK = 2;
    private static final int ACTION_MANAGER_PWD = 3;
    private static final int ACTION_ADD_PWD = 4;
    private static final int ACTION_DELETE_PWD = 5;
    private static final int ACTION_READ_HISTORY = 6;
    private static final int ACTION_BIND_LOCK = 7;
    private static final int ACTION_UPDATE_BLEKEY_LIST = 10;
    private static final int ACTION_GET_BATTERY = 11;
    private static final int ACTION_SILENCE_BIND_LOCK = 12;

    // 门锁串口服务及特征
    private static final String UUID_SERVICE_DINGDING = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    // The phone writes frames to the WR characteristic and gets the lock's replies as
    // notifications on the RO characteristic; both belong to the service UUID declared above.
    private static final String UUID_CHAR_UART_WR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String UUID_CHAR_UART_RO = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    // Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
    // to it turns on notifications for the RO characteristic.
    private static final String UUID_NOTIFY_DESC = "00002902-0000-1000-8000-00805f9b34fb";

    // Overwritten by almost every public entry method, so server calls and file access use the
    // context passed in most recently.
    private Context mContext = null;

    // Set lazily by initialize and kept afterwards; mBleAdapter must be non-null before any scan,
    // connect or getRemoteDevice call.
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBleAdapter = null;
    // The connection now in use; connect paths assign it and the disconnect handler closes it and
    // sets it to null, so code that reads it after a disconnect gets null.
    private BluetoothGatt mCurGatt = null;
    // Both are looked up again from the connection before each frame is sent; sendData and sendAck
    // write to whatever mUartWRCharacteristic holds at that moment.
    private BluetoothGattService mUartService;
    private BluetoothGattCharacteristic mUartWRCharacteristic = null;

    // Static and only assigned in initialize, so openLock and the other address-based entry points
    // need initialize to have run first.
    private static DeviceInfoManager mDeviceInfoManger;
    // One HTTP helper shared by every server call in this class; each call hands back its result
    // through an HttpInterface callback.
    private static HttpMethod mHttpMethod = new HttpMethod();
    // Lazily created by getInstance; the public constructor can still make other instances, which
    // get their own fields.
    private static YDBleManager instance = null;

    // Result callbacks for the different operations; which one a response reaches depends on
    // mActionMode, and most of them stay set after their operation ends.
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;

    // Kept apart from mGeneralCallback, so a battery reading reaches only the caller of
    // getBatteryInfo.
    private YDBleCallback.GeneralCallback mBatteryCallback = null;

    // Rebuilt by startScanTask whenever it is null, because stopScanTask cancels it and a
    // cancelled java.util.Timer cannot schedule new tasks.
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    // Current action mode, one of the ACTION_ constants; 0 until the first setActionMode call.
    private int mActionMode = 0;

    // Devices seen in the current scan, filled by addLeDevice and cleared at the start of each
    // scan task; getNearestDevice chooses from it.
    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<ScanDeviceInfo>();
    private List<CommandDataInfo> mPwdCmdList = new ArrayList<CommandDataInfo>();

    // Uuid of the lock being handled; handleCommand takes substring(10) of it as the decrypt
    // counter prefix, so it must be at least 10 characters long there.
    private String mCurUuid = "";
    // Transport key used to build and decrypt encrypted frames; it comes from fetchTransKey or
    // from the server uuid reply during binding.
    private String mCurTranskey = "";
    // Copied from the stored or fetched BLE key: 1 sends an unlock directly, and any other value
    // sends the key to the lock first.
    private int mBleKeyUsed = 0;
    // Saved lock address for the uuid; openLock sets it and starts a scan when it is empty.
    private String mBleAddress = "";

    // Key id list passed to updateBleKeyListOfLock and sent to the lock by the
    // ACTION_UPDATE_BLEKEY_LIST frame.
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();
    // Collects history records across the packets of one read; sendTimeCommand and
    // sendDeleteHistoryCommand clear it.
    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();

    // Message codes for mHandler: one scan tick, the overall scan timeout, the end of a single
    // scan window, and a retry of checkAndResetBleKey.
    private static final int MSG_SCAN_BLE_DEVICE = 100;
    private static final int MSG_STOP_SCAN_BLE_DEVICE = 101;
    private static final int MSG_SCAN_BLE_TIMEOUT = 102;
    private static final int MSG_GET_BLE_KEY_FROM_SERVER = 103;

    // Lowest rssi addLeDevice accepts; onLeScan already drops anything at or below -85, so a
    // device at -90 never gets this far.
    private static final int BLE_LOWEST_ADDDEVICE_RSSI = -95;
    // Scan ticks start every 3000 ms; if no device has been chosen after 120000 ms the scan task
    // is stopped and an error reported.
    private static int TASK_SCAN_BLE_PEROID = 3000;
    private static int TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY = 120000;

    // A history batch whose first packet reports exactly this many records is taken as full, so
    // another batch is requested.
    public static int MAX_PACKET_ITEM_NUM = 40;

    // Error codes given to mGeneralCallback.onError after an unlock, mapped from the lock's
    // BleProtocol error codes in handleCommand.
    public static final int BLE_CMD_ERROR_SUCCESS = 0x0000;
    public static final int BLE_CMD_ERROR_UNLOCK_FAIL = 0x0001;
    public static final int BLE_CMD_ERROR_EXPIRED = 0x0002;
    public static final int BLE_CMD_ERROR_TOKEN_INVALID = 0x0003;
    public static final int BLE_CMD_ERROR_LOCK_RESET = 0x0004;
    public static final int BLE_CMD_ERROR_UUID_ERROR = 0x0005;
    public static final int BLE_CMD_ERROR_UNKNOW = 0x0006;

    // Password entries gathered from password-list packets; the list is complete once its size
    // equals mPwdIdList's size.
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();
    // Password to add, set by writePassword2Lock and sent by doSendReq in ACTION_ADD_PWD.
    private LockPasswordInfo mPwd = null;
    // Password ids the lock reports before it sends the password list; used only as the expected
    // count for mLockPasswords.
    private List<Integer> mPwdIdList = new ArrayList<>();
    // Newest history time from the server in milliseconds; doSendReq divides it by 1000 and falls
    // back to a fixed early date when it is 0.
    private long mHistoryLatestTime = 0;
    // When true, a delete that succeeds on the lock also calls forceDeletePwdOfServer after the
    // remaining list has been uploaded.
    private boolean mForceDelPwd = false;
    private YDPermission mPermission = null;
    // Timestamp of the last remote-service response; sent with the password list uploaded after a
    // delete.
    private long mRspStamp = 0;
    // Sequence ids read from bytes 6 and 7 of the last remote-response frame of each kind;
    // receiveData compares them with the seqId of an incoming ack to pick the next step, and -1
    // means none sent yet.
    private static int mSeqIdAddPwd = -1;
    private static int mSeqIdDeletePwd = -1;
    private static int mSeqIdAddBlekey = -1;

    // Password id being deleted, or the id the lock reported for the last add or delete result;
    // 999 suppresses the add-success callback.
    private static int mPwdId = 0;

    // Lock details from the configuration reply, sent to the server with getServerUuid and
    // uploadBattery.
    private LockerInfo mBindLockerInfo;

    // Record count reported by the first packet of the current history batch; -1 means no packet
    // has arrived yet.
    private static int mHistoryNum = -1;

    // Set by getPasswordsFromServer so that, after the lock's list is uploaded or the connection
    // fails, the server's password list is read and passed on.
    private boolean mIsGetPasswordFromServer = false;
    // Paging arguments kept from getOpenDoorHistoryFromServer so the server read can run again
    // once the upload finishes.
    private long mHistoryEndTime = 0L;
    private int mHistoryOffset = 0;
    private int mHistoryLimit = 0;

    // Cached token and phone number; getters fill them from SPUtil when empty, and the phone
    // number names the per-user uuid-to-address file.
    private String mAccessToken;
    private String mPhoneNum;

    // Secret key from the server uuid reply, passed with the new uuid in the send-uuid frame
    // during binding.
    private String mCurtransSecretKey;

    // BLE key used for unlock and key-add frames in the current open-lock flow.
    private BleKeyInfo mBleKey;

    private String mBleKeyName;

    // Holds the last notification value; sendData sets it to null before each write.
    private byte[] mReceivedData;

    // Outgoing frame and how many of its bytes have been written; every send method sets mData and
    // resets mOffset, so a new frame replaces any unsent rest of the old one.
    private byte[] mData;
    private int mOffset;

    // True between a successful connect and a failure or disconnect; entry methods use it with
    // mCurGatt to decide whether to reuse the connection.
    private boolean mIsConnect = false;

    // Double-checked lazy creation under a class lock; the first caller's thread should have a
    // Looper, because mHandler is created with the instance.
    public static YDBleManager getInstance() {
        if (instance == null) {
            synchronized (YDBleManager.class) {
                if (instance == null) {
                    instance = new YDBleManager();
                }
            }
        }
        return instance;
    }

    // Plain constructor; all state is in field initialisers and is set up by initialize and the
    // entry methods.
    public YDBleManager() {
    }

    // Returns -1 for an empty uuid or a device without BLE, -2 without a BluetoothManager, -3
    // without an adapter, else 0. When the same uuid is passed again and a transkey is already
    // known it returns 0 at once and skips the setup below, relying on an earlier call having done
    // it.
    public int initialize(Context context, String uuid) {
        int result = -1;
        mContext = context;
        // Turns logging on for this tag on each initialize call.
        MyLogger.ddLog(TAG).enableLog(true);

        if (TextUtils.isEmpty(uuid)) {
            return result;
        } else {
            MyLogger.ddLog(TAG).e("Token is set: " + !TextUtils.isEmpty(getAccessToken()));
            MyLogger.ddLog(TAG).e("initialize mCurTranskey is set: " + !TextUtils.isEmpty(mCurTranskey));

            if (mCurUuid.equals(uuid) && !TextUtils.isEmpty(mCurTranskey)) {
                return 0;
            } else {
                mCurUuid = uuid;
                // The transkey is fetched asynchronously; data[0] is an error code and data[1] the
                // key, which is stored only when the code is 0.
                mHttpMethod.fetchTransKey(context, uuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... data) {
                        int errorCode = (int) data[0];
                        if (errorCode == 0) {
                            mCurTranskey = (String) data[1];
                            MyLogger.ddLog(TAG).e("transKey fetched");
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        MyLogger.ddLog(TAG).e("获取transkey失败");
                    }

                    @Override
                    public void onWrong(String error) {
                        MyLogger.ddLog(TAG).e("获取transkey失败");
                    }
                });

                // Pauses the calling thread for 300 ms to give the fetch time, but does not wait
                // for its result, so mCurTranskey may still be empty on return.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e)

                {
                    e.printStackTrace();
                }
            }

            // Needed before openLock and the other methods that look up a saved address.
            mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);

            // Without the BLE system feature the method stops here with -1, leaving adapter fields
            // unset.
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                MyLogger.ddLog(TAG).e("device not support ble.");
                return result;
            }

            // Initializes a BluetoothManager
            if (mBluetoothManager == null) {
                mBluetoothManager =
                        (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    MyLogger.ddLog(TAG).e("initialize BluetoothManager failed.");
                    return -2;
                }
            }

            // Get a BluetoothAdapter for the Bluetooth manager
            if (mBleAdapter == null) {
                mBleAdapter = mBluetoothManager.getAdapter();
                if (mBleAdapter == null) {
                    MyLogger.ddLog(TAG).e("get a BluetoothAdapter failed.");
                    return -3;
                }
            }

            // BluetoothAdapter.enable only starts turning the radio on, so the caller's thread
            // sleeps 3000 ms to give it time before scans are tried.
            if (!mBleAdapter.isEnabled()) {
                mBleAdapter.enable();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            MyLogger.ddLog(TAG).e("Initialzed scanner successful.");
            return 0;
        }
    }

    // Only setter for mActionMode; entry methods call it before scanning or connecting so later
    // callbacks see the new mode.
    private void setActionMode(int type) {
        mActionMode = type;
    }

    // Starts a binding: scans for the strongest lock, and after connecting doSendReq sends a
    // configuration request whose reply drives the server registration chain in handleCommand.
    public void bindLock2User(Context context, String uuid, YDBleCallback.BindLockCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mBindMethodCallback = actionListener;

        setActionMode(ACTION_BIND_LOCK);
        startScanTask();
    }

    // Binding used by matchLock when the server says the lock is not yet bound; the first frame is
    // a token check built from server data instead of a configuration request.
    private void silenceBindLock2User(Context context, String uuid, YDBleCallback.BindLockCallback actionLoistener) {
        mContext = context;
        mCurUuid = uuid;
        mBindMethodCallback = actionLoistener;

        setActionMode(ACTION_SILENCE_BIND_LOCK);
        startScanTask();
    }

    // Server-only call that grants a BLE key to another phone number, with the permission object
    // sent as Gson JSON; onWrong calls neither listener method.
    public void sendBleKey2User(Context context, String uuid, String phoneNum, String keyName, YDPermission permission, YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mBleKeyName = keyName;
        mPermission = permission;

        Gson gson = new Gson();
        String strPermission = gson.toJson(permission);

        mHttpMethod.authorizeBleKey2User(mContext, uuid, phoneNum, keyName, strPermission, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                actionListener.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {

            }
        });
    }

    // Clears the device list, then asks for a scan tick every 3000 ms starting now and posts the
    // 120000 ms stop message; each tick runs a 300 ms scan window and then checks for a device.
    private void startScanTask() {
        mScanDeviceList.clear();

        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Runs on the Timer's own thread, so it only posts MSG_SCAN_BLE_DEVICE and the scan itself
        // starts on the handler thread.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SCAN_BLE_DEVICE);
                }
            }
        };

        mTimer.scheduleAtFixedRate(mTimerTask, 0, TASK_SCAN_BLE_PEROID);

        Message msg = new Message();
        msg.what = MSG_STOP_SCAN_BLE_DEVICE;
        // Removed in checkScanResult once a device is found; otherwise it stops the task and
        // reports a connect failure.
        mHandler.sendMessageDelayed(msg, TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY);//设置超时时间
    }

    // Scans only while the adapter reports STATE_ON, but still posts the 300 ms window end so
    // checkScanResult runs on whatever is already in the list.
    private void startScan() {
        if (mBleAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mBleAdapter.startLeScan(this);
        }

        Message msg = new Message();
        msg.what = MSG_SCAN_BLE_TIMEOUT;
        mHandler.sendMessageDelayed(msg, 300);
    }

    // Stops the LE scan with this callback and cancels any classic discovery still running; with
    // the adapter off it only logs.
    private void stopScan() {
        if (mBleAdapter == null || !mBleAdapter.isEnabled()) {
            MyLogger.ddLog(TAG).e("BluetoothAdapter is disable.");
        } else {
            if (mBleAdapter.isDiscovering()) {
                mBleAdapter.cancelDiscovery();
            }
            mBleAdapter.stopLeScan(this);
            MyLogger.ddLog(TAG).e("BleTouchService stop ble scan");
        }
    }

    // Cancels and drops the Timer so no further scan ticks are posted; messages already queued on
    // mHandler are left in place.
    private void stopScanTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    // Built with the no-argument Handler constructor, so it uses the Looper of the thread that
    // created the instance, and every message and delayed Runnable here runs on that thread.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SCAN_BLE_DEVICE:
                    startScan();
                    break;

                // Overall scan timeout: both bind modes report to mBindMethodCallback, which they
                // always set; other modes report to mGeneralCallback when it is set.
                case MSG_STOP_SCAN_BLE_DEVICE:
                    stopScanTask();
                    if (mActionMode == ACTION_BIND_LOCK || mActionMode == ACTION_SILENCE_BIND_LOCK) {
                        mBindMethodCallback.onError(-1, "连接门锁失败");
                    } else if (mGeneralCallback != null) {
                        mGeneralCallback.onError(-1, "连接门锁失败");
                    }
                    break;

                // End of one 300 ms scan window: stop scanning and connect if a device was
                // collected.
                case MSG_SCAN_BLE_TIMEOUT:
                    stopScan();
                    checkScanResult();
                    break;

                // Retry queued 3000 ms after checkAndResetBleKey got onWrong.
                case MSG_GET_BLE_KEY_FROM_SERVER:
                    checkAndResetBleKey(mContext, mCurUuid);
                    break;

                default:
                    break;
            }
        }
    };

    // When a device is found, scan ticks and the overall timeout are cancelled before connecting,
    // so neither can fire later; with no device the next tick scans again.
    private void checkScanResult() {
        final BluetoothDevice device = getNearestDevice();
        if (device != null) {

            stopScanTask();
            mHandler.removeMessages(MSG_STOP_SCAN_BLE_DEVICE);

            // Connects 50 ms later from the handler rather than straight from the scan result
            // check.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCurGatt = connectGatt(device);
                }
            }, 50);
        } else {
            MyLogger.ddLog(TAG).e("not found device");
        }
    }

    // Returns null and does nothing when Bluetooth is off or the device is null; otherwise it
    // opens a direct connection (autoConnect false) with a new callback object and also stores it
    // in mCurGatt.
    public BluetoothGatt connectGatt(BluetoothDevice device) {
        BluetoothGatt result = null;
        if (isBluetoothEnabled() && device != null) {
            mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            result = mCurGatt;
        }
        return result;
    }

    // Sends the first frame of the current operation. It runs from onDescriptorWrite once
    // notifications are on, or directly when a connection already exists. Modes that build mData
    // fall through to the shared write at the end, which returns 0 once the first chunk is handed
    // off and -1 if the UART service or write characteristic is missing; modes that call their own
    // send method return 0 at once.
    public int doSendReq() {
        int result = -1;
        MyLogger.ddLog(TAG).e("doSendReq mActionMode:"+mActionMode);
        switch (mActionMode) {
            case ACTION_OPEN_LOCK:
                // Open lock on a lock without a saved address asks for its uuid; with an address,
                // a key marked used 1 unlocks at once and a key marked 2 is sent to the lock
                // first.
                if (mBleAddress == null) {
                    MyLogger.ddLog(TAG).e("门锁尚未配置");
                    mData = BleStack.constructGetUuid();
                    if (mData == null) {
                    }
                } else {
                    MyLogger.ddLog(TAG).e("门锁已配置过");
                    if (mBleKeyUsed == 1) {
                        // Fixed rssi of -255 and the manual open type go into the unlock frame.
                        mData = BleStack.constructUnlock(mBleKey, -255, OPEN_TYPE_MANUAL);
                        if (mData == null) {
                            Log.d(TAG, "sendData data" + mData);
                        }
                    } else if (mBleKeyUsed == 2) {
                        MyLogger.ddLog(TAG).e("send bleKey to lock");
                        sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                        return 0;
                    }
                }
                break;

            // Matching asks the lock for its uuid; handleCommand compares it with mCurUuid before
            // saving the address.
            case ACTION_MATCH_LOCK:
                mData = BleStack.constructGetUuid();
                break;

            // Binding starts with a configuration request; the reply with lockInfoType 2 carries
            // the lock details used to register it on the server.
            case ACTION_BIND_LOCK:
                MyLogger.ddLog(TAG).e("构建配置请求");
                mData = BleStack.constructRequestConfig(1);
                break;

            // Password management and deletion both begin by asking for the lock's password list;
            // handleCommand decides what happens once the list is complete.
            case ACTION_MANAGER_PWD:
                MyLogger.ddLog(TAG).e("YD_BLE_MODE_MANAGER_PWD");
                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            case ACTION_ADD_PWD:
                sendAddPwdCommand(mCurGatt, mPwd, mCurUuid, mCurTranskey);
                return 0;

            case ACTION_DELETE_PWD:
                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            // History reads start from the server's newest time converted to seconds, or from the
            // timestamp date2TimeStamp gives for "20010101" when the server time is 0.
            case ACTION_READ_HISTORY:
                long localLastTime;
                if (mHistoryLatestTime == 0) {
                    localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                } else {
                    localLastTime = mHistoryLatestTime / 1000;
                }
                MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);
                // With no transkey yet, it is fetched first and the time command is sent from the
                // fetch callback; the method returns 0 either way.
                if (!TextUtils.isEmpty(mCurTranskey)) {
                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
                } else {
                    final long lastTime = localLastTime;
                    mHttpMethod.fetchTransKey(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... data) {
                            int errorCode = (int) data[0];
                            if (errorCode == 0) {
                                String transkey = (String) data[1];
                                try {
                                    mCurTranskey = transkey;
                                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, lastTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyLogger.ddLog(TAG).e("transKey fetched");
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                        }

                        @Override
                        public void onWrong(String error) {
                        }
                    });
                }

                return 0;

            case ACTION_UPDATE_BLEKEY_LIST:
                mData = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList, mCurUuid, mCurTranskey);
                break;

            case ACTION_GET_BATTERY:
                sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                return 0;

            // Silent binding asks the server whether the lock is bound; data[0] is that flag,
            // data[1] an encrypted token and data[2] a time in milliseconds.
            case ACTION_SILENCE_BIND_LOCK:
                MyLogger.ddLog(TAG).e("开始暗绑");
                mHttpMethod.checkAndGetToken(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... data) {
                        boolean bind = (boolean) data[0];
                        if (bind == false) {
                            String auth_token = (String) data[1];
                            // The AES-CBC key is the first 16 characters of the access token, so a
                            // token shorter than 16 characters makes substring throw here.
                            String key = getAccessToken().substring(0, 16);
                            String token = null;
                            try {
                                token = AesUtil.cbcDecrypt(auth_token, key);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Milliseconds become seconds, then split into six bytes in the order
                            // year, month, day, hour, minute, second.
                            long time = (Long) data[2] / 1000;

                            HashMap<Integer, byte[]> map = new HashMap<>();
                            byte[] timeBytes = {(byte) DingUtils.getYear(time), (byte) DingUtils.getMonth(time),
                                    (byte) DingUtils.getDay(time), (byte) DingUtils.getHour(time),
                                    (byte) DingUtils.getMinute(time), (byte) DingUtils.getSecond(time)};

                            map.put(BleProtocol.L2_CMD_KEY_UTCTIME, timeBytes);
                            map.put(BleProtocol.L2_CMD_KEY_CHECK_BLE_BIND_TOKEN, BytesUtilsBE.hexString2Bytes(token));

                            MyLogger.ddLog(TAG).e("token decrypted: " + (token != null));

                            // Frame 0x21 carries the UTC time and the decrypted token converted
                            // from hex into bytes; it is written straight away, since this runs
                            // later in the server callback.
                            mData = BleStack.constructCheckToken(0x21, map);

                            mUartService = mCurGatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
                            if (mUartService != null) {
                                mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
                                if (mUartWRCharacteristic != null) {
                                    mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    mOffset = 0;
                                    sendData(mCurGatt);
                                    MyLogger.ddLog(TAG).e("暗绑命令已发送");
                                }
                            }
                        } else {
                            // Already bound on the server, so silent binding stops with an error
                            // on the bind callback.
                            mBindMethodCallback.onError(-1, "连接门锁失败，请稍候重试");
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        // Server errors from the bind check go to mGeneralCallback, not to the
                        // bind callback.
                        mGeneralCallback.onError(code, error);
                    }

                    @Override
                    public void onWrong(String error) {

                    }
                });

                return 0;

            default:
                break;
        }

        // Shared write for modes that only built mData: find the UART service and write
        // characteristic, use write-without-response, and send from offset 0.
        mUartService = mCurGatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(mCurGatt);
                result = 0;
            }
        }

        return result;
    }

    //数据包按每段20字节分段传送
    public int sendData(BluetoothGatt gatt) {
        int result = -1;
        mReceivedData = null;
        if (mData != null) {
            int length = mData.length - mOffset;
            byte[] tempData;
            // Strictly more than 20 bytes left means a full chunk; exactly 20 left takes the else
            // branch and finishes the frame in one write.
            if ((length - 20) > 0) {
                tempData = new byte[20];
                System.arraycopy(mData, mOffset, tempData, 0, 20);
                mOffset += 20;
            } else {
                tempData = new byte[length];
                System.arraycopy(mData, mOffset, tempData, 0, length);
                // Clearing mData marks the frame as done, so the next completion callback finds
                // nothing to send.
                mData = null;
                mOffset = 0;
            }

            MyLogger.ddLog(TAG).e("send data every is: " + BytesUtilsBE.bytes2HexString(tempData));
            // setValue false means the value was refused and no write is started; the method then
            // returns -1.
            boolean ret = mUartWRCharacteristic.setValue(tempData);
            if (!ret) {
                Log.e(TAG, "uart WR charactoristic setValue error");
            } else {
                if (gatt.writeCharacteristic(mUartWRCharacteristic)) {
                    result = 0;
                }
            }
        }
        return result;
    }

    // Parses one notification with BleStack.parse and returns -1 if it cannot be parsed. msgType 1
    // is taken as an ack and matched against the saved sequence ids, while any other message is
    // acked and passed to handleCommand; both paths return 0.
    public int receiveData(byte[] data) {
        int result;
        MyLogger.ddLog(TAG).e("received ble data: " + DingTextUtils.convertToHexString(data));
        BleMessage cmd = BleStack.parse(data);
        if (cmd == null) {
            result = -1;
        } else {
            MyLogger.ddLog(TAG).e("msg type:" + cmd.msgType + " cmd.seqId:"+cmd.seqId);
            if (cmd.msgType == 1) {
                // Ack of the remote-response frame sent after a password add: report success
                // unless the lock gave id 999.
                if (cmd.seqId == mSeqIdAddPwd) {
                    if (mActionMode == ACTION_ADD_PWD) {
                        if (mPwdId != 999) {
                            mOperatePwdCallback.onSuccess("添加密码成功");
                        }
                    }
                } else if (cmd.seqId == mSeqIdAddBlekey) {
                        if(mActionMode == ACTION_BIND_LOCK || mActionMode == ACTION_SILENCE_BIND_LOCK) {
                            sendRegisterFinishCommand(mCurGatt, mCurUuid, mCurTranskey);
                        }else if(mActionMode == ACTION_MATCH_LOCK){
                            updateBleUsedState(mCurUuid);
                        }else if(mActionMode == ACTION_OPEN_LOCK){
                            MyLogger.ddLog("").e("SENDUNLOCK");
                            sendUnlockCommand(mCurGatt, mBleKey, -255, OPEN_TYPE_MANUAL);
                        }

                } else if (cmd.seqId == mSeqIdDeletePwd) {
                    if (mActionMode == ACTION_DELETE_PWD) {
                        for (int index = 0; index < mLockPasswords.size(); index++) {
                            if (mLockPasswords.get(index).getId() == mPwdId) {
                                mLockPasswords.remove(index);
                                break;
                            }
                        }
                        MyLogger.ddLog(TAG).e("删除密码过程中，开始上传密码列表");
                        mHttpMethod.uploadPwdList2Server(mContext, mCurUuid, mLockPasswords, mRspStamp, new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                // For a forced delete the server copy is also removed once the
                                // upload succeeds; otherwise the upload alone ends the operation.
                                if (mForceDelPwd == true) {
                                    mOperatePwdCallback.onStage(0, "密码同步完成");
                                    MyLogger.ddLog(TAG).e("密码同步完成,开始强制删除");
                                    mHttpMethod.forceDeletePwdOfServer(mContext, mCurUuid, mPwdId, new HttpInterface.GeneralCallback() {
                                        @Override
                                        public void onSuccess(Object... data) {
                                            MyLogger.ddLog(TAG).e("强制删除密码成功");
                                            mOperatePwdCallback.onSuccess("密码已强制删除");
                                        }

                                        @Override
                                        public void onError(int code, String error) {
                                            MyLogger.ddLog(TAG).e("强制删除密码失败");
                                            mOperatePwdCallback.onError(code, "强制删除密码失败");
                                        }

                                        @Override
                                        public void onWrong(String error) {
                                        }
                                    });
                                } else {
                                    mOperatePwdCallback.onSuccess("密码已删除");
                                }
                            }

                            @Override
                            public void onError(int code, String error) {
                                mOperatePwdCallback.onError(code, "删除密码失败");
                            }

                            @Override
                            public void onWrong(String error) {

                            }
                        });
                    }
                }
                result = 0;
            } else {
                // Every non-ack message is acked with its own sequence id before it is acted on.
                sendAck(cmd.seqId, true);
                handleCommand((BleCommand) cmd);
                result = 0;
            }
        }

        return result;
    }

    // Builds an ack frame and sends it through the shared buffer; it does not look up the
    // characteristic, so mUartWRCharacteristic must already be set by an earlier send. It always
    // returns 0.
    public int sendAck(int seqId, boolean ackOk) {
        byte[] data = BleStack.constructAck(seqId, ackOk);
        MyLogger.ddLog(TAG).e("sendAck len=" + data.length);
        mData = data;
        mOffset = 0;
        sendData(mCurGatt);
        return 0;
    }

    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendUuidCommand(BluetoothGatt gatt, String uuid, String transkey) {
        mCurUuid = uuid;
        mData = BleStack.constructSendUuid(uuid, transkey);

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    // Builds the UTC-time frame from time and writes it after 1000 ms, using mCurGatt at that
    // moment rather than the gatt argument.
    private void sendUtcTimeCommand(final BluetoothGatt gatt, String uuid, String transkey, long time) {
        mData = BleStack.constructGetUtcTime(uuid, transkey, time);

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendData(mCurGatt);
                    }
                }, 1000);
            }
        }
    }

    // Status request 0x15 with an empty payload; the lock's answer comes back as device data
    // holding the battery key, and the write starts after 1000 ms.
    public void sendBatteryCommand(final BluetoothGatt gatt, String uuid, String transkey) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        byte[] data = BleStack.constructSetDeviceStatus(uuid, transkey, 0x15, map);
        MyLogger.ddLog(TAG).e("data is: " + BytesUtilsBE.bytes2HexString(data));
        mData = data;

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendData(gatt);
                    }
                }, 1000);
            }
        }
    }

    // Acts on one parsed lock message by its cmdid and casts it to the subtype BleStack produced
    // for that id. Does nothing when there is no connection or the message is null.
    private void handleCommand(BleCommand cmd) {
        MyLogger.ddLog(TAG).e("start handleCommand cmd.cmdid is: " + cmd.cmdid);
        if (mCurGatt == null || cmd == null) {
            return;
        }
        switch (cmd.cmdid) {
            // Uuid reply: a success code with an empty uuid is a config failure; otherwise the
            // uuid is checked against mCurUuid for open-lock and match-lock.
            case BleProtocol.L2_CMD_ID_GET_UUID: // uuid返回
                BleCmdUuidRet uuidCmd = (BleCmdUuidRet) cmd;
                MyLogger.ddLog(TAG).e("handleCommand on Uuid Return, errorCode=" + uuidCmd.errorCode + " uuid=" + uuidCmd.uuid);
                if (uuidCmd.errorCode == BleProtocol.ERROR_CODE_SUCCESS) {

                    if(TextUtils.isEmpty(uuidCmd.uuid)){
                        mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "获取uuid失败");
                    } else {
                        if (mActionMode == ACTION_OPEN_LOCK) {
                            MyLogger.ddLog(TAG).e("开锁配置过程中，比较uuid， mCurUuid is: " + mCurUuid + "  获得的uuid is: " + uuidCmd.uuid);
                            if (mCurUuid.equals(uuidCmd.uuid)) {
                                // The uuid-to-address map lives in a file named from mPhoneNum,
                                // which is read directly, so setAccessToken, setPhoneNum or
                                // getPhoneNum must have filled it first.
                                HashMap<String, String> addrList = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                                if (addrList.containsValue(mCurUuid)) {
                                    addrList.remove(mCurUuid);
                                }
                                // put replaces any address already saved for this uuid with the
                                // one just connected.
                                addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                                FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");

                                // After saving the address, the uuid's BLE key is fetched and sent
                                // to the lock; the ack of that step later triggers the unlock in
                                // receiveData.
                                mHttpMethod.getBleKey(mContext, uuidCmd.uuid, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            mBleKey = (BleKeyInfo) data[1];
                                            sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                                    }

                                    @Override
                                    public void onWrong(String error) {
                                    }
                                });
                            } else {
                                mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "门锁匹配错误");
                            }
                        } else if (mActionMode == ACTION_MATCH_LOCK) {
                            if (mCurUuid.equals(uuidCmd.uuid)) {
                                HashMap<String, String> addrList = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                                if (addrList.containsValue(mCurUuid)) {
                                    addrList.remove(mCurUuid);
                                }
                                addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                                FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");

                                mGeneralCallback.onSuccess("恭喜您，配置成功啦");
                            } else {
                                mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "配置设备失败");
                            }
                        }
                    }
                }
                break;

            // Maps the lock's unlock error to the BLE_CMD_ERROR_ codes: for example
            // ERROR_CODE_TOKEN_INVALID gives 3, and codes with no mapping stay at 1, unlock
            // failed.
            case BleProtocol.L2_CMD_ID_UNLOCK: // 开锁结果
                BleCmdUnlockRet unlockCmd = (BleCmdUnlockRet) cmd;
                int error = unlockCmd.errorCode;
                MyLogger.ddLog(TAG).e("handleCommand onUnlockResult errorcode=" + error);
                int retError = BLE_CMD_ERROR_UNLOCK_FAIL;
                if (error == BleProtocol.ERROR_CODE_SUCCESS) {
                    retError = BLE_CMD_ERROR_SUCCESS;
                    DeviceInfoManager.getInstance(mContext).getLockerInfo(mCurUuid);
                    mGeneralCallback.onSuccess(BLE_CMD_ERROR_SUCCESS, "开锁成功");
                }else if (error == BleProtocol.ERROR_CODE_TOKEN_INVALID) {
                    retError = BLE_CMD_ERROR_TOKEN_INVALID;
                } else if (error == BleProtocol.ERROR_CODE_SYSTEM_TIME_ERROR
                        || error == BleProtocol.ERROR_CODE_TIMESTAMP_ERROR) {
                    retError = BLE_CMD_ERROR_EXPIRED;
                }  else if (error == BleProtocol.ERROR_CODE_RESET_LOCK) {
                    retError = BLE_CMD_ERROR_LOCK_RESET;
                } else if (error == BleProtocol.ERROR_CODE_UUID_INVALID) {
                    retError = BLE_CMD_ERROR_UUID_ERROR;
                } else if (error == BleProtocol.ERROR_CODE_GENERAL_ERROR) {
                    retError = BLE_CMD_ERROR_UNKNOW;
                }

                // Success is reported in the branch above; any other code goes to onError with the
                // mapped value.
                if (error != BleProtocol.ERROR_CODE_SUCCESS && mGeneralCallback != null) {
                    mGeneralCallback.onError(retError, "开锁失败");
                }

                break;

            // Lock info message: lockInfoType 2 is the configuration reply cast to
            // BleCmdRequestConfigRet, and type 1 is the result of the send-uuid frame cast to
            // BleCmdSendUuidRet.
            case BleProtocol.L2_CMD_LOCK_INFO: // 配置请求返回
                MyLogger.ddLog(TAG).e("门锁配置信息:" + cmd.lockInfoType);
                if (cmd.lockInfoType == 2) {
                    BleCmdRequestConfigRet requestConfigCmd = (BleCmdRequestConfigRet) cmd;

                    mBindLockerInfo = new LockerInfo();
                    mBindLockerInfo.setSn(requestConfigCmd.device_sn);
                    mBindLockerInfo.setMac(requestConfigCmd.device_mac);
                    mBindLockerInfo.setModelName(requestConfigCmd.device_model);
                    mBindLockerInfo.setHardware_version(requestConfigCmd.hardware_version);
                    mBindLockerInfo.setProtocol_version(requestConfigCmd.protocol_version);
                    mBindLockerInfo.setHas_super(requestConfigCmd.has_super);
                    mBindLockerInfo.setFactory_state(requestConfigCmd.factory_state);
                    mBindLockerInfo.setApp_version(requestConfigCmd.app_version);
                    mBindLockerInfo.setZigbee_version(requestConfigCmd.zigbee_version);

                    Log.d(TAG, "mBindLockerInfo:" + mBindLockerInfo.getSn()+ "mac:" + mBindLockerInfo.getMac()+ "modelname:" + mBindLockerInfo.getModelName()+ "factory sn:" + mBindLockerInfo.getFactory_state());

                    // The server returns the uuid and two secrets: trans_secret becomes
                    // mCurTranskey, and trans_secret_key travels with the new uuid in the
                    // send-uuid frame.
                    if (mActionMode == ACTION_BIND_LOCK || mActionMode == ACTION_SILENCE_BIND_LOCK) {
                        mHttpMethod.getServerUuid(mContext, mCurUuid, mBindLockerInfo, new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                int errorCode = (int) data[0];
                                if (errorCode == 0) {
                                    UuidAndSecretInfo uuidAndSecretInfo = (UuidAndSecretInfo) data[1];
                                    mCurTranskey = uuidAndSecretInfo.getTrans_secret();
                                    mCurtransSecretKey = uuidAndSecretInfo.getTrans_secret_key();

                                    MyLogger.ddLog(TAG).e("mCurTranskey and mCurtransSecretKey received");

                                    sendUuidCommand(mCurGatt, uuidAndSecretInfo.getUuid(), mCurtransSecretKey);
                                } else if (errorCode == 4002) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, mContext.getString(R.string.accessToken_invalid));
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (errorCode == 4001) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                } else {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                }
                            }

                            @Override
                            public void onWrong(String error) {
                            }
                        });
                    }
                } else if (cmd.lockInfoType == 1) {
                    Log.d(TAG, "发送uuid成功");
                    // Normal binding, once the lock accepts the uuid: report registration OK, bind
                    // the device to the user, then send the server time to the lock.
                    if (mActionMode == ACTION_BIND_LOCK) {  // 暗绑的情况下，不发出这条命令
                        BleCmdSendUuidRet bleCmdRet = (BleCmdSendUuidRet) cmd;
                        if (bleCmdRet.errorCode == BleProtocol.ERROR_CODE_SUCCESS) {
                            mHttpMethod.deviceRegisterOk(mContext, mCurUuid, "ok", new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        bindUserDevice();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (errorCode == 4001) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    } else {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    }
                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });
                        }
                    } else if (mActionMode == ACTION_SILENCE_BIND_LOCK) {
                        MyLogger.ddLog(TAG).e("暗绑进程：开始取系统时间并且发送给设备");
                        mHttpMethod.fetchServerTime(mContext, new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                int errorCode = (int) data[0];
                                if (errorCode == 0) {
                                    long utcTime = (long) data[1];
                                    sendUtcTimeCommand(mCurGatt, mCurUuid, mCurTranskey, utcTime);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (errorCode == 4001) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                } else {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                }
                            }

                            @Override
                            public void onWrong(String error) {
                            }
                        });
                    }
                }
                break;

            // Encrypted device data is decrypted with the uuid from index 10 on, the message
            // timestamp and mCurTranskey; the first known key found in the map decides the branch,
            // and a map with none of them is taken as registration finished.
            case BleProtocol.L2_CMD_POST_DEVICE_DATA: // post_device_data
                BleCmdPostDeviceRet postDeviceRet = (BleCmdPostDeviceRet) cmd;
                long timeStamp = postDeviceRet.timeStamp;
                String counterPrefix = mCurUuid.substring(10);
                MyLogger.ddLog(TAG).e("接收到post_device_data 数据" + postDeviceRet.toString());
                HashMap<Integer, byte[]> dataMap = null;
                if (postDeviceRet.encryptData != null) {
                    dataMap = StackL2.decryptData(postDeviceRet.encryptData, counterPrefix, timeStamp, mCurTranskey);
                }
                if (dataMap != null) {
                    // Battery data: binding uploads it and then asks the server for a new BLE key,
                    // silent binding uploads it and finishes registration, and a battery query
                    // uploads it and returns the level as a string.
                    if (dataMap.containsKey(BleProtocol.L2_CMD_KEY_BATTERY)) { // 电量
                        final BleCmdBatteryRet batteryRet = new BleCmdBatteryRet(cmd.seqId, dataMap);

                        if (mActionMode == ACTION_BIND_LOCK) {
                            MyLogger.ddLog(TAG).e("向服务器上传电量" + batteryRet.battery);
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        MyLogger.ddLog(TAG).e("服务器生成蓝牙钥匙");
                                        mHttpMethod.resetBleToken(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                            @Override
                                            public void onSuccess(Object... data) {
                                                int code = (int) data[0];
                                                if (code == 0) {
                                                    // Mode is read again when the reply arrives, so the
                                                    // path taken follows the mode at that moment.
                                                    if (mActionMode == ACTION_BIND_LOCK || mActionMode == ACTION_SILENCE_BIND_LOCK) {
                                                        BleKeyInfo bleKeyInfo = (BleKeyInfo) data[1];
                                                        MyLogger.ddLog(TAG).e("bleKeyInfo is: " + bleKeyInfo.toString());
                                                        // The server key is filled with the uuid, connected
                                                        // address and transkey, then sent to the lock; its
                                                        // ack leads to sendRegisterFinishCommand in
                                                        // receiveData.
                                                        bleKeyInfo.setUuid(mCurUuid);
                                                        bleKeyInfo.setAddress(mCurGatt.getDevice().getAddress());
                                                        bleKeyInfo.setTransKey(mCurTranskey);
                                                        if (mActionMode == ACTION_BIND_LOCK || mActionMode == ACTION_SILENCE_BIND_LOCK) {
                                                            bleKeyInfo.setIs_default(1);
                                                        } else {
                                                            bleKeyInfo.setIs_default(0);
                                                        }

                                                        MyLogger.ddLog(TAG).e("向门锁下发牙钥匙" + ", mCurGatt is: " + mCurGatt);
                                                        sendBleKeyCommand(mCurGatt, bleKeyInfo, mCurUuid, mCurTranskey);
                                                    } else if (mActionMode == ACTION_OPEN_LOCK) {
                                                        // Resumes the history read from the first stored
                                                        // record's time in seconds, or from the fixed early
                                                        // date when nothing is stored.
                                                        ArrayList<OpenDoorHistoryInfo> listdata = DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid);
                                                        long localLastTime;
                                                        if (listdata == null || listdata.size() == 0) {
                                                            localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                                                        } else {
                                                            localLastTime = listdata.get(0).getTime() / 1000;
                                                        }

                                                        sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(int code, String error) {
                                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                            }

                                            @Override
                                            public void onWrong(String error) {
                                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (errorCode == 4001) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    } else {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    }
                                }

                                @Override
                                public void onWrong(String error) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                }
                            });
                        } else if (mActionMode == ACTION_SILENCE_BIND_LOCK) {
                            MyLogger.ddLog(TAG).e("暗绑过程中向服务器上传电量" + batteryRet.battery);
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    MyLogger.ddLog(TAG).e("暗绑过程中向服务器上传电量结束");

                                    int errorCode = (int) data[0];
                                    if (errorCode == 0) {
                                        MyLogger.ddLog(TAG).e("向锁发送注册完成命令");
                                        sendRegisterFinishCommand(mCurGatt, mCurUuid, mCurTranskey);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    if (errorCode == 4001) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    } else {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                                    }
                                }

                                @Override
                                public void onWrong(String error) {
                                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                                }
                            });
                        } else if (mActionMode == ACTION_GET_BATTERY) {
                            mHttpMethod.uploadBattery(mContext, mBindLockerInfo, mCurUuid, batteryRet.battery, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    mBatteryCallback.onSuccess(0, batteryRet.battery + "");
                                }

                                @Override
                                public void onError(int code, String error) {
                                    mBatteryCallback.onError(code, error);
                                }

                                @Override
                                public void onWrong(String error) {
                                }
                            });
                        }
                    } else if (dataMap.containsKey(BleProtocol.L2_KEY_BLEKEY_ID_LIST_RESULT)) { // 蓝牙钥匙id列表
                        List<Integer> bleIdList = StackL2.parsePwdIdList(dataMap.get(BleProtocol.L2_KEY_BLEKEY_ID_LIST_RESULT));
                        mHttpMethod.uploadBleKeyIdList2Server(mContext, mCurUuid, bleIdList, new YDBleCallback.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                mGeneralCallback.onSuccess();
                            }

                            @Override
                            public void onError(int code, String error) {
                                mGeneralCallback.onError(code, error);
                            }
                        });
                    } else if (dataMap.containsKey(BleProtocol.L2_KEY_PASSWORD_ID_LIST_RESULT)) { // 密码id列表
                        mPwdIdList = StackL2.parsePwdIdList(dataMap.get(BleProtocol.L2_KEY_PASSWORD_ID_LIST_RESULT));
                        MyLogger.ddLog(TAG).e("mPwdIdList size:" + mPwdIdList.size());
                    } else if (dataMap.containsKey(BleProtocol.L2_KEY_PASSWORD_SYNCHRONIZE_RESULT)) { // 密码列表
                        MyLogger.ddLog(TAG).e("密码列表返回结果:");
                        final ArrayList<LockPasswordInfo> pwdList = StackL2.parsePwdList(dataMap.get(BleProtocol.L2_KEY_PASSWORD_SYNCHRONIZE_RESULT));
                        if (pwdList != null) {
                            MyLogger.ddLog(TAG).e("pwdList size:" + pwdList.size());
                            mLockPasswords.addAll(pwdList);
                            for (int i = 0; i < pwdList.size(); i++) {
                                if (pwdList.get(i).getPermission().getStatus() == 2) {
                                    MyLogger.ddLog(TAG).e("pwd begin is: "
                                            + pwdList.get(i).getPermission().getBegin() + " end is: " + pwdList.get(i).getPermission().getEnd());
                                }
                            }
                        }
                        MyLogger.ddLog(TAG).e("mLockPasswords size:" + mLockPasswords.size() + " mPwdIdList size is: " + mPwdIdList.size());

                        // A complete list is marked operation 1, stage 3, then uploaded for
                        // management, or, for deletion, the delete is sent 500 ms later.
                        if (mLockPasswords.size() == mPwdIdList.size()) {
                            for (int j = 0; j < mLockPasswords.size(); j++) {
                                mLockPasswords.get(j).setOperation(1);
                                mLockPasswords.get(j).setOperation_stage(3);
                            }

                            if (mActionMode == ACTION_MANAGER_PWD) {
                                mHttpMethod.uploadPwdList2Server(mContext, mCurUuid, mLockPasswords, timeStamp, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        mOperatePwdCallback.onStage(0, "密码列表已经更新");
                                        // The flag is cleared before the server read, so the
                                        // server password list is fetched only once per
                                        // getPasswordsFromServer call.
                                        if (mIsGetPasswordFromServer == true) {
                                            mIsGetPasswordFromServer = false;
                                            getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        mOperatePwdCallback.onStage(-1, "更新密码列表失败");
                                    }

                                    @Override
                                    public void onWrong(String error) {
                                    }
                                });
                            } else if (mActionMode == ACTION_DELETE_PWD) {
                                MyLogger.ddLog(TAG).e("取得锁里的密码列表，开始删除指定密码， pwdid is：" + mPwdId);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendDelPwdListCommand(mCurGatt, mCurUuid, mPwdId, mCurTranskey);
                                    }
                                }, 500);
                            }
                        }

                    } else if (dataMap.containsKey(BleProtocol.L2_KEY_HISTORY_SYNCHRONIZE_RESULT)) { // 历史记录列表
                        byte[] historyBytes = dataMap.get(BleProtocol.L2_KEY_HISTORY_SYNCHRONIZE_RESULT);
                        MyLogger.ddLog(TAG).e("历史记录列表返回结果: " + BytesUtilsBE.byte2HexStr(historyBytes));

                        byte[] numBytes = dataMap.get(BleProtocol.L2_KEY_HISTORY_LOG_NUM_RESULT);
                        int num = BytesUtilsBE.getShort(numBytes[0], numBytes[1]);//0代表最后一包
                        MyLogger.ddLog(TAG).e("本次返回记录条数：" + num);
                        // Only the first packet's count is kept; it tells whether the batch was
                        // full.
                        if (mHistoryNum == -1) {
                            mHistoryNum = num;//第一包时赋值，之后不再改变
                        }
                        ArrayList<OpenDoorHistoryInfo> historyList = StackL2.parseHistoryList(historyBytes);
                        if (historyList != null) {
                            mOpenDoorHistory.addAll(historyList);
                        }
                        int size = mOpenDoorHistory.size();
                        // On the last packet the collected records are reversed, the stored
                        // history added after them, and everything saved back to the file for this
                        // uuid.
                        if (num == 0) {
                            Collections.reverse(mOpenDoorHistory);//将历史记录顺序颠倒下
                            mOpenDoorHistory.addAll(DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid));
                            DeviceInfoManager.getInstance(mContext).syncHistoryToFile(mOpenDoorHistory, mCurUuid);
                            if (mActionMode == ACTION_READ_HISTORY) {
                                // A first packet of exactly MAX_PACKET_ITEM_NUM records means the
                                // lock may hold more, so the next batch is requested from the
                                // first stored record's time.
                                if (mHistoryNum == MAX_PACKET_ITEM_NUM) {
                                    MyLogger.ddLog(TAG).e("本次大包同步完成，再请求下个大包");
                                    mHistoryNum = -1;
                                    ArrayList<OpenDoorHistoryInfo> listdata = DeviceInfoManager.getInstance(mContext).syncHistoryFromFile(mCurUuid);
                                    long localLastTime;
                                    if (listdata == null || listdata.size() == 0) {
                                        localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                                    } else {
                                        localLastTime = listdata.get(0).getTime() / 1000;
                                    }

                                    sendTimeCommand(mCurGatt, mCurUuid, mCurTranskey, localLastTime);

                                } else {
                                    if (mActionMode == ACTION_READ_HISTORY) {
                                        if (mHistoryCallback != null) {
                                            mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
                                        }
                                    }
                                    MyLogger.ddLog(TAG).e("所有历史记录同步完成，开始上传服务器");
                                    // Batch complete: the server's latest time decides which
                                    // records are new, and they are uploaded before the lock is
                                    // told to delete older records.
                                    mHttpMethod.getLatestHistoryTimeStampFromServer(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                        @Override
                                        public void onSuccess(Object... data) {
                                            int errorCode = (int) data[0];

                                            if (errorCode == 0) {
                                                long time = (Long) data[1];
                                                MyLogger.ddLog(TAG).e("把新的历史记录上传到服务器" + mOpenDoorHistory.size());
                                                if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                                    // Uploads records up to the first one at or before
                                                    // the server time; with times 50, 40, 30 and server
                                                    // time 40 the stop index is 1, so only the record at
                                                    // 50 is sent.
                                                    int pos = mOpenDoorHistory.size();
                                                    for (int i = 0; i < mOpenDoorHistory.size(); i++) {
                                                        if (mOpenDoorHistory.get(i).getTime() <= time) {
                                                            pos = i;
                                                            break;
                                                        }
                                                    }
                                                    List<OpenDoorHistoryInfo> newList = mOpenDoorHistory.subList(0, pos);
                                                    Gson gson = new Gson();
                                                    MyLogger.ddLog(TAG).e("上传的历史记录数据：" + gson.toJson(newList));
                                                    uploadHistory2Server(gson.toJson(newList));
                                                }

                                                MyLogger.ddLog(TAG).e("向锁发送删除锁里的旧的记录的命令");
                                                // The server time is divided by 1000 before the
                                                // delete command is built.
                                                sendDeleteHistoryCommand(mCurGatt, mCurUuid, mCurTranskey, time / 1000);

                                            } else if (errorCode == 1004) {
                                                Long time = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                                                if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                                    int pos = 0;
                                                    for (int i = 0; i < mOpenDoorHistory.size(); i++) {
                                                        if (mOpenDoorHistory.get(i).getTime() > time) {
                                                            pos = i;
                                                            break;
                                                        }
                                                    }
                                                    List<OpenDoorHistoryInfo> newList = mOpenDoorHistory.subList(pos, mOpenDoorHistory.size());
                                                    Gson gson = new Gson();
                                                    uploadHistory2Server(gson.toJson(newList));
                                                    return;
                                                }
                                                if (errorCode == 4001) {
                                                    mGeneralCallback.onError(errorCode, "token 无效");
                                                } else if (errorCode == 1002) {
                                                    mGeneralCallback.onError(errorCode, "网络连接错误");
                                                } else {
                                                    mGeneralCallback.onError(errorCode, "上传开门历史记录失败");
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int code, String error) {
                                        }

                                        @Override
                                        public void onWrong(String error) {

                                        }
                                    });
                                }

                            } else if (mActionMode == ACTION_OPEN_LOCK) {
                                mHttpMethod.getServerTime(mContext, new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... data) {
                                        int errorCode = (int) data[0];
                                        if (errorCode == 0) {
                                            String time = (String) data[1];
                                            Long timeStamp = Long.parseLong(time);
                                            sendUtcTimeCommand(mCurGatt, mCurUuid, mCurTranskey, timeStamp);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        mGeneralCallback.onError(code, "get server time failed");
                                    }

                                    @Override
                                    public void onWrong(String error) {

                                    }
                                });
                            }

                        }

                    } else {
                        HashMap<String, String> addrList = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                        if (addrList.containsValue(mCurUuid)) {
                            addrList.remove(mCurUuid);
                        }
                        addrList.put(mCurUuid, mCurGatt.getDevice().getAddress());
                        FileUtils.syncHashMapToFile(mContext, addrList, mPhoneNum + "_uuid_addr");

                        MyLogger.ddLog(TAG).e("registFinish");

                        if (mActionMode == ACTION_SILENCE_BIND_LOCK) {
                            mHttpMethod.deviceRegisterOk(mContext, mCurUuid, "ok", new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int errorCode = (int) data[0];
                                    MyLogger.ddLog(TAG).e("registFinish errorCode" + errorCode);
                                    if (errorCode == 0) {
                                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_BIND_SUCCESS, "设备绑定成功");
                                        mBindMethodCallback.onSuccess();
                                    }
                                }

                                @Override
                                public void onError(int code, String error) {
                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });
                        } else if(mActionMode == ACTION_BIND_LOCK) {
                            mHttpMethod.updateBleUsedState(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    mBindMethodCallback.onSuccess();
                                }

                                @Override
                                public void onError(int code, String error) {
                                    mBindMethodCallback.onError(code, error);
                                }

                                @Override
                                public void onWrong(String error) {

                                }
                            });
                        }
                    }
                }

                break;

            // Remote-service response: its timestamp is kept for later uploads, and the payload
            // holds a 2-byte result code and a 2-byte id for the service that ran.
            case BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP: // post_remote_service返回
                MyLogger.ddLog(TAG).e("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP");
                BleCmdEncryptRet cmdEncryptRet = (BleCmdEncryptRet) cmd;
                mRspStamp = cmdEncryptRet.timeStamp;
                String counterPrefix_rsp = mCurUuid.substring(10);
                HashMap<Integer, byte[]> dataMap_rsp = StackL2.decryptData(cmdEncryptRet.encryptData, counterPrefix_rsp, cmdEncryptRet.timeStamp, mCurTranskey);
                if (dataMap_rsp.containsKey(BleProtocol.L2_KEY_BLE_ADD_SERVICE_RESULT)) { // 蓝牙钥匙注册结果
                    // The command id is echoed in the reply so the lock can pair it with its
                    // request.
                    int cmdId = BytesUtilsBE.byteInt(dataMap_rsp.get(BleProtocol.L2_CMD_KEY_CMD_ID));
                    byte[] blekeyResult = dataMap_rsp.get(BleProtocol.L2_KEY_BLE_ADD_SERVICE_RESULT);
                    int blekeyError = BytesUtilsBE.getShort(blekeyResult[0], blekeyResult[1]);
                    int blekeyId = BytesUtilsBE.getShort(blekeyResult[2], blekeyResult[3]);
                    MyLogger.ddLog("111").e("blekeyError:" + blekeyError);
                    // 1000 and 1101 both count as a successful key add: the server marks the key
                    // used and the reply is sent as type 1, whose ack continues the flow in
                    // receiveData.
                    if (blekeyError == 1000 || blekeyError == 1101) {
                        MyLogger.ddLog(TAG).e("添加完蓝牙钥匙后，更新钥匙状态");
                        mHttpMethod.updateBleUsedState(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {

                            }

                            @Override
                            public void onError(int code, String error) {
                                mGeneralCallback.onError(code, error);
                            }

                            @Override
                            public void onWrong(String error) {

                            }
                        });
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 1);
                    }
                } else if (dataMap_rsp.containsKey(BleProtocol.L2_KEY_PWD_ADD_SERVICE_RESULT)) { // 密码添加结果
                    int cmdId = BytesUtilsBE.byteInt(dataMap_rsp.get(BleProtocol.L2_CMD_KEY_CMD_ID));
                    byte[] pwdResult = dataMap_rsp.get(BleProtocol.L2_KEY_PWD_ADD_SERVICE_RESULT);
                    int pwdError = BytesUtilsBE.getShort(pwdResult[0], pwdResult[1]);
                    // mPwdId is replaced with the id the lock reports; adding accepts 1000 or
                    // 1101, and any other code goes to the password callback.
                    mPwdId = BytesUtilsBE.getShort(pwdResult[2], pwdResult[3]);
                    if (pwdError == 1000 || pwdError == 1101) {
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 2);
                    } else {
                        mOperatePwdCallback.onError(pwdError, "添加密码失败");
                    }
                } else if (dataMap_rsp.containsKey(BleProtocol.L2_KEY_PWD_DELETE_SERVICE_RESULT)) { // 密码删除结果
                    MyLogger.ddLog(TAG).e("删除密码返回结果");
                    int cmdId = BytesUtilsBE.byteInt(dataMap_rsp.get(BleProtocol.L2_CMD_KEY_CMD_ID));
                    byte[] pwdResult = dataMap_rsp.get(BleProtocol.L2_KEY_PWD_DELETE_SERVICE_RESULT);
                    int pwdError = BytesUtilsBE.getShort(pwdResult[0], pwdResult[1]);
                    mPwdId = BytesUtilsBE.getShort(pwdResult[2], pwdResult[3]);
                    MyLogger.ddLog(TAG).e("deletepwdError:" + pwdError + " deletepwdId:" + mPwdId);
                    // Deletion accepts only 1000 before replying as type 3; the ack of that reply
                    // removes the password locally and on the server.
                    if (pwdError == 1000) {
                        sendRemoteRspCommand(mCurGatt, mCurUuid, mCurTranskey, cmdId, 0, 3);
                    } else {
                        mOperatePwdCallback.onError(pwdError, "删除密码失败");
                    }
                } else if (dataMap_rsp.containsKey(BleProtocol.L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE_RESULT)) { // 蓝牙钥匙id列表下发结果
                    byte[] idListSendResult = dataMap_rsp.get(BleProtocol.L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE_RESULT);
                    int idListSendError = BytesUtilsBE.getShort(idListSendResult[0], idListSendResult[1]);

                }
                break;

            // For message id 145, both bind modes request the battery next; silent binding first
            // pauses 500 ms on the thread that delivered the notification.
            case 145:
                if (mActionMode == ACTION_BIND_LOCK) {
                    sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                } else if (mActionMode == ACTION_SILENCE_BIND_LOCK) {
                    MyLogger.ddLog(TAG).e("向锁发送电量请求");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
                }
                break;

            // Signature error reports are only logged: 50 as a signature error, plus the
            // time-error and reset-lock codes.
            case BleProtocol.L2_CMD_POST_SIGN_ERROR_INFO:
                BleCmdSignErrorRet bleCmdSignErrorRet = (BleCmdSignErrorRet)cmd;
                 if(bleCmdSignErrorRet.errorCode == 50){
                     MyLogger.ddLog(TAG).e("签名错误");
                 }else if(bleCmdSignErrorRet.errorCode == BleProtocol.ERROR_CODE_SYSTEM_TIME_ERROR){
                     MyLogger.ddLog(TAG).e("锁时间错误");
                 }else if(bleCmdSignErrorRet.errorCode == BleProtocol.ERROR_CODE_RESET_LOCK){
                     MyLogger.ddLog(TAG).e("锁已经被重置");
                 }
                    break;
            default:
                break;
        }
    }

    // Writes ENABLE_NOTIFICATION_VALUE to the characteristic's configuration descriptor, then
    // enables local notification routing. Returns true only when every step succeeds; completion
    // arrives later in onDescriptorWrite.
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean enable) {
        boolean result = false;
        if (gatt != null) {
            BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(UUID_NOTIFY_DESC));
            if (descriptor != null) {
                boolean ret = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (ret) {
                    if (gatt.writeDescriptor(descriptor)) {
                        if (gatt.setCharacteristicNotification(ch, enable)) {
                            MyLogger.ddLog(TAG).e("set Characteristic Notification successful");
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Reads mBleAdapter directly, so initialize must have set it.
    private boolean isBluetoothEnabled() {
        return mBleAdapter.isEnabled();
    }

    // Picks the device with the highest rssi; equal values keep the earlier one, so -70, -60, -60
    // gives the second device, and an empty or null list gives null.
    protected BluetoothDevice getNearestDevice() {
        BluetoothDevice device;
        if (mScanDeviceList == null || mScanDeviceList.size() == 0) {
            device = null;
            MyLogger.ddLog(TAG).e("mScanDeviceList is null");
        } else {
            int max = mScanDeviceList.get(0).getRssi();
            device = mScanDeviceList.get(0).getBleDevice();
            for (ScanDeviceInfo dev : mScanDeviceList) {
                if (max < dev.getRssi()) {
                    max = dev.getRssi();
                    device = dev.getBleDevice();
                }
            }

            MyLogger.ddLog(TAG).e("Max rssi device is:" + device);
        }
        return device;
    }

    // Runs for each advertisement: the manufacturer field is only logged, and devices are kept
    // only when rssi is above -85.
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        if (device != null) {
            MyLogger.ddLog(TAG).e("进入扫描回掉" + mActionMode + "name:" + device.getName() + "address:" + device.getAddress());
        }
        byte[] typedata = adv_report_parse((byte) BLE_GAP_AD_TYPE_CONFIG, scanRecord);
        if (typedata != null) {
            //记录厂商信息
            String model = DingTextUtils.convertToHexString(typedata);
            MyLogger.ddLog(TAG).e("厂商信息:" + DingTextUtils.convertToHexString(typedata) + " length:" + model.length());
        }

        MyLogger.ddLog(TAG).e("rssi is: "+rssi);

        if(rssi > -85) {
            addLeDevice(device, rssi);
        }
    }

    // Sends status frame 0x02 with an empty payload at once.
    public void sendLongLinkCommand(BluetoothGatt gatt, String uuid, String transkey) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 0x02, map);

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    // Walks advertisement structures, each a length byte counting the type and data, then the
    // type. For 02 01 06 03 FF AA BB it skips the first and returns AA BB for type FF. Returns
    // null for no data or a field running past the end.
    private byte[] adv_report_parse(byte type, byte[] adv_data) {
        byte[] bs = null;
        if (adv_data == null) {
            return bs;
        }
        int index = 0;
        int adv_lenth = adv_data.length;
        int field_length;
        byte field_type;
        while (index < adv_lenth - 1) {
            field_length = adv_data[index] & 0xff;
            field_type = adv_data[index + 1];
            if (field_length > 0 && field_type == type) {
                if (index + 1 + field_length > adv_lenth) {
                    return null;
                }
                bs = new byte[field_length - 1];
                for (int i = 0; i < field_length - 1; i++) {
                    bs[i] = adv_data[index + 2 + i];
                }
                return bs;
            }
            // A zero length byte moves on by one, so the walk always advances and ends.
            index += field_length + 1;
        }
        return bs;
    }

    // Keeps one entry per address with the first rssi seen; later sightings of the same device do
    // not update it.
    private void addLeDevice(BluetoothDevice device, int rssi) {
        if (mScanDeviceList == null) {
            mScanDeviceList = new ArrayList<>();
        }
        for (ScanDeviceInfo dev : mScanDeviceList) {
            if (TextUtils.equals(dev.getBleDevice().getAddress(), device.getAddress())) {
                return;
            }
        }

        //信号强度太小无法添加，rssi为负数
        if (rssi < BLE_LOWEST_ADDDEVICE_RSSI) {
            return;
        }

        ScanDeviceInfo newDev = new ScanDeviceInfo();
        newDev.setBleDevice(device);
        newDev.setRssi(rssi);
        mScanDeviceList.add(newDev);
    }

    // After registration is confirmed, binds the lock to the user on the server and then sends the
    // server's UTC time to the lock.
    private void bindUserDevice() {
        mHttpMethod.bindUserDevice(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    mHttpMethod.fetchServerTime(mContext, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... data) {
                            int errorCode = (int) data[0];
                            if (errorCode == 0) {
                                long utcTime = (long) data[1];
                                sendUtcTimeCommand(mCurGatt, mCurUuid, mCurTranskey, utcTime);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            if (errorCode == 4001) {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                            } else {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                            }
                        }

                        @Override
                        public void onWrong(String error) {

                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (errorCode == 4001) {
                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                } else {
                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, errorMsg);
                }
            }

            @Override
            public void onWrong(String error) {

            }
        });
    }


    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void sendBleKeyCommand(BluetoothGatt gatt, BleKeyInfo bleKey, String uuid, String transkey) {
        mData = BleStack.constructBLEAddService(bleKey, uuid, transkey);
        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    // Starts a history read: clears collected records, then sends status 0x22 with the start time
    // split into six bytes.
    public void sendTimeCommand(BluetoothGatt gatt, String uuid, String transkey, long time) {
        mOpenDoorHistory.clear();

        HashMap<Integer, byte[]> map = new HashMap<>();
        byte[] timeBytes = {(byte) DingUtils.getYear(time), (byte) DingUtils.getMonth(time),
                (byte) DingUtils.getDay(time), (byte) DingUtils.getHour(time),
                (byte) DingUtils.getMinute(time), (byte) DingUtils.getSecond(time)};

        map.put(BleProtocol.L2_CMD_KEY_UTCTIME, timeBytes);
        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 0x22, map);

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
            return;
        }

        mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
        if (mUartWRCharacteristic != null) {
            mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mOffset = 0;
            sendData(gatt);
        }
    }

    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendRemoteRspCommand(final BluetoothGatt gatt, String uuid, String transkey, int cmdId, int errorCode, int type) {
        byte[] data = BleStack.constructRemoteRsp(uuid, transkey, cmdId, errorCode);
        if(type == 1){
            mSeqIdAddBlekey = BytesUtilsBE.getShort(data[6], data[7]);
        }else if(type == 2){
            mSeqIdAddPwd = BytesUtilsBE.getShort(data[6], data[7]);
        }else if(type == 3){
            mSeqIdDeletePwd = BytesUtilsBE.getShort(data[6], data[7]);
        }else {
            return;
        }
        mData = data;
        Log.d(TAG, "mData:" + DingTextUtils.convertToHexString(mData));
        mUartService = mCurGatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
            return;
        }

        mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
        if (mUartWRCharacteristic == null) {
            Log.e(TAG, "get mUartWRCharacteristic null");
            return;
        }

        mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mOffset = 0;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendData(gatt);
            }
        }, 1000);
    }


    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendRegisterFinishCommand(BluetoothGatt gatt, String uuid, String transkey) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 0x16, map);
        Log.d(TAG, "mData:" + DingTextUtils.convertToHexString(mData));
        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    // Returns the cached token, loading it from SPUtil under access_token when empty; the default
    // is an empty string.
    public String getAccessToken() {
        if (TextUtils.isEmpty(mAccessToken)) {
            mAccessToken = (String) SPUtil.getInstance(mContext).get("access_token", "");
        }

        return mAccessToken;
    }

    // Same lazy load as the token, using the phone_number key.
    public String getPhoneNum() {
        if (TextUtils.isEmpty(mPhoneNum)) {
            mPhoneNum = (String) SPUtil.getInstance(mContext).get("phone_number", "");
        }
        return mPhoneNum;
    }

    public void setPhoneNum(String mPhoneNum) {
        this.mPhoneNum = mPhoneNum;
    }

    // Opens a lock: with no saved address it scans and asks the lock for its uuid; with one it
    // gets a BLE key from storage or the server and either connects or, when already connected,
    // sends the frame at once.
    public void openLock(final Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        setActionMode(ACTION_OPEN_LOCK);

        mBleAddress = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);   // 是否配置过，取出设备的BLE地址
        if (TextUtils.isEmpty(mBleAddress)) { // 没配置过
            MyLogger.ddLog(TAG).e("锁没有配置过，开始扫描");
            startScanTask();
        } else {   // 配置过
            BluetoothDevice device = null;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, leaving
                // device null.
                device = mBleAdapter.getRemoteDevice(mBleAddress);
            } catch (IllegalArgumentException e) {
                MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
            }

            BleKeyInfo bleKey = mDeviceInfoManger.getBleKey(mCurUuid);
            if (bleKey == null) {
                MyLogger.ddLog(TAG).e("本地没有蓝牙钥匙，开始从服务器上取钥匙");
                final BluetoothDevice finalDevice = device;
                mHttpMethod.getBleKey(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... data) {
                        int errorCode = (int) data[0];
                        // A server key is stored locally and its used state kept; when already
                        // connected it is sent to the lock, otherwise the connection callback
                        // leads to doSendReq.
                        if (errorCode == 0) {
                            BleKeyInfo bleKeyInfo = (BleKeyInfo) data[1];
                            mBleKey = bleKeyInfo;
                            mBleKeyUsed = bleKeyInfo.getUsed();

                            mDeviceInfoManger.addBleKey(bleKeyInfo);
                            MyLogger.ddLog(TAG).e("ble key loaded");
                            if (mCurGatt != null && mIsConnect) {
                                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is connected");
                                sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                            } else {
                                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                                mCurGatt = finalDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                            }
                        } else {
                            // A non-zero code asks the server to reset the token, which returns a
                            // fresh key handled the same way.
                            MyLogger.ddLog(TAG).e("从服务器上获取蓝牙钥匙失败，开始reset");

                            mHttpMethod.resetBleToken(context, uuid, new HttpInterface.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... data) {
                                    int code = (int) data[0];
                                    if (code == 0) {
                                        BleKeyInfo bleKeyInfo = (BleKeyInfo) data[1];
                                        mBleKey = bleKeyInfo;
                                        MyLogger.ddLog(TAG).e("ble key loaded");
                                        mBleKeyUsed = bleKeyInfo.getUsed();

                                        mDeviceInfoManger.addBleKey(bleKeyInfo);
                                        if (mCurGatt != null && mIsConnect) {
                                            MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is connected");
                                            sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                                        } else {
                                            MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                                            mCurGatt = finalDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                                        }
                                    }
                                }

                                @Override
                                public void onError(int code, String error) {
                                }

                                @Override
                                public void onWrong(String error) {
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        actionListener.onError(code, error);
                    }

                    @Override
                    public void onWrong(String error) {
                    }
                });
            } else {
                MyLogger.ddLog(TAG).e("本地有蓝牙钥匙，开始开锁");
                mBleKeyUsed = bleKey.getUsed();
                mBleKey = bleKey;
                MyLogger.ddLog(TAG).e("ble key loaded");
                // Already connected: a key marked used 1 unlocks at once, and any other key is
                // sent to the lock first.
                if (mCurGatt != null && mIsConnect) {
                    if (mBleKeyUsed == 1) {
                        MyLogger.ddLog(TAG).e("本地锁使用过");
                        sendUnlockCommand(mCurGatt, mBleKey, -255, OPEN_TYPE_MANUAL);
                    } else {
                        MyLogger.ddLog(TAG).e("本地锁没有使用过");
                        sendBleKeyCommand(mCurGatt, mBleKey, mCurUuid, mCurTranskey);
                    }
                } else {
                    MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                    mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
                }
            }
        }
    }

    // Marks the key used on the server, then unlocks with the key stored for uuid; code 1003 and
    // onError both report a server connection failure.
    public void  updateBleUsedState(final String uuid){
        mHttpMethod.updateBleUsedState(mContext, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    sendUnlockCommand(mCurGatt, mDeviceInfoManger.getBleKey(uuid), -255, OPEN_TYPE_MANUAL);
                } else if (errorCode == 1003) {
                    mGeneralCallback.onError(1003, "连接服务器失败");
                }
            }

            @Override
            public void onError(int code, String error) {
                mGeneralCallback.onError(1002, "连接服务器失败");
            }

            @Override
            public void onWrong(String error) {

            }
        });
    }

    // Builds the unlock frame from the key, rssi and open type and sends nothing when the frame is
    // null.
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void sendUnlockCommand(BluetoothGatt gatt, BleKeyInfo bleKey, int rssi, int type) {
        MyLogger.ddLog("111").e("unlock with blekey");
        mData = BleStack.constructUnlock(bleKey, rssi, type);
        if (mData == null) {
            return;
        }

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    // Server-only removal of a user's BLE key; the result goes straight to the listener.
    public void delBleKeyOfServer(Context context, String uuid, String userName, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        mHttpMethod.delBleKeyOfServer(context, uuid, userName, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                actionListener.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Sends the key id list to the lock over the current connection, or connects first and lets
    // doSendReq send it.
    public void updateBleKeyListOfLock(final Context context, final String uuid, ArrayList<Integer> list, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mBleKeyIdList = list;
        mGeneralCallback = actionListener;
        setActionMode(ACTION_UPDATE_BLEKEY_LIST);
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        try {
            BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
            if (mCurGatt != null && mIsConnect) {
                sendUpdateBleKeyList2Lock(mCurGatt);
            } else {
                mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }

    // Server-only; the list in data[1] goes to the listener only when data[0] is 0.
    public void getBleKeyListFromServer(Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        mHttpMethod.getBleKeyListFromServer(context, uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    List<SlaveUserInfo> list = (List) data[1];
                    actionListener.onSuccess(list);
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }
        });
    }

    // Resets the BLE token on the server, then rereads the lock's device info so the caller gets
    // the new key data.
    public void resetBleKey(Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        mHttpMethod.resetBleToken(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                checkAndResetBleKey(mContext, mCurUuid);
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Gets device info for the uuid: code 0 passes DeviceInfo and other codes call onSuccess with
    // no data. onWrong retries every 3000 ms with no limit.
    private void checkAndResetBleKey(Context context, String uuid) {
        mHttpMethod.getBleKeyFromServer(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    DeviceInfo deviceInfo = (DeviceInfo) data[1];
                    mGeneralCallback.onSuccess(deviceInfo);
                } else {
                    mGeneralCallback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                mGeneralCallback.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
                Message msg = new Message();
                msg.what = MSG_GET_BLE_KEY_FROM_SERVER;
                mHandler.sendMessageDelayed(msg, 3000);
            }
        });

    }

    // Stores the token in memory at once, but persists token and phone number only after the
    // server accepts it; the listener gets username and phone.
    public void setAccessToken(Context context, final String token, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mAccessToken = token;

        mGeneralCallback = actionListener;
        mHttpMethod.checkAccessToken(token, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    UserInfo userInfo = (UserInfo) data[1];
                    mAccessToken = token;
                    mPhoneNum = userInfo.getPhone();
                    SPUtil.getInstance(mContext).put("access_token", token);
                    SPUtil.getInstance(mContext).put("phone_number", userInfo.getPhone());

                    actionListener.onSuccess(userInfo.getUsername(), userInfo.getPhone());
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Clears the cached and stored token; the phone number is kept.
    public void delAccessToken(Context context) {
        mAccessToken = null;
        SPUtil.getInstance(context).remove("access_token");
    }

    // Needs an open connection in mCurGatt; the disconnect event then closes it in
    // onConnectionStateChange.
    public void stopConnect() {
        mCurGatt.disconnect();
    }

    // Adds a password: sends the add frame over the current connection or connects first; success
    // is reported when the lock acks the remote response.
    public void writePassword2Lock(Context context, String uuid, LockPasswordInfo info, final YDBleCallback.OperatePwdCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mPwd = info;
        mOperatePwdCallback = actionListener;
        setActionMode(ACTION_ADD_PWD);
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        try {
            BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                sendAddPwdCommand(mCurGatt, info, mCurUuid, mCurTranskey);
            } else {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }

    // Deletes a password in stages: read the lock's list, delete mPwdId once it is complete, reply
    // to the lock's result, then remove it locally and upload the rest.
    public void delPasswordOfLock(Context context, String uuid, int passwordId, boolean force, final YDBleCallback.OperatePwdCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mPwdId = passwordId;
        mForceDelPwd = force;
        mOperatePwdCallback = actionListener;
        if (mLockPasswords != null) {
            mLockPasswords.clear();
        }

        setActionMode(ACTION_DELETE_PWD);
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        try {
            BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }

    }

    // Reads the lock's full password list and uploads it to the server; the local list is cleared
    // first so packets start counting from zero.
    public void updatePasswords2Server(Context context, String uuid, final YDBleCallback.OperatePwdCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mOperatePwdCallback = actionListener;
        if (mLockPasswords != null) {
            mLockPasswords.clear();
        }

        setActionMode(ACTION_MANAGER_PWD);
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        try {
            BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                sendGetPwdListCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }

    // Same as updatePasswords2Server but also reads the server list afterwards, including when the
    // lock connection fails.
    public void getPasswordsFromServer(Context context, String uuid, final YDBleCallback.OperatePwdCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mOperatePwdCallback = actionListener;
        mIsGetPasswordFromServer = true;
        updatePasswords2Server(context, uuid, mOperatePwdCallback);
    }

    // Server-only read; data[1] is passed on only when data[0] is 0.
    public void getPasswordsFromServerWithoutUpdate(Context context, String uuid, final YDBleCallback.OperatePwdCallback actionListener) {
        MyLogger.ddLog(TAG).e("开始从服务器读取密码列表");
        mHttpMethod.getPasswordsFromServer(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    List<LockPasswordInfo> list = (List) data[1];
                    actionListener.onSuccess(list);
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }


    // Syncs history: gets the server's newest time, reads newer records from the lock, uploads
    // them, then reads one page from the server with the paging arguments kept here.
    public void getOpenDoorHistoryFromServer(Context context, String uuid, long endTime, int offset, int limit, final YDBleCallback.HistoryCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mHistoryEndTime = endTime;
        mHistoryOffset = offset;
        mHistoryLimit = limit;
        mOpenDoorHistory.clear();

        mHistoryCallback = actionListener;
        setActionMode(ACTION_READ_HISTORY);

        final String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        mHttpMethod.getLatestHistoryTimeStampFromServer(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];

                if (errorCode != 0) {
                    MyLogger.ddLog(TAG).e("服务器上没有历史记录");
                }
                // data[1] is read whatever the error code; the value ends up in
                // mHistoryLatestTime.
                long time = (Long) data[1];
                mHistoryLatestTime = time;
                MyLogger.ddLog(TAG).e("从服务器上取得的历史记录时间戳是：" + time);
                try {
                    BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
                    if (mCurGatt != null && mIsConnect) {
                        MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                        mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
                        doSendReq();
                    } else {
                        MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                        mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
                        mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT, "正在连接设备...");
                    }
                } catch (IllegalArgumentException e) {
                    MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onStage(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Server-only page read; the arguments are saved so uploadHistory2Server can repeat it.
    public void getOpenDoorHistoryFromServerWithoutUpdate(Context context, String uuid, long endTime, int offset, int limit, final YDBleCallback.HistoryCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mHistoryEndTime = endTime;
        mHistoryOffset = offset;
        mHistoryLimit = limit;
        mHistoryCallback = actionListener;
        mHttpMethod.getOpenDoorHistory(context, uuid, endTime, offset, limit, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    List<OpenDoorHistoryInfo> list = (List) data[1];
                    MyLogger.ddLog(TAG).e("读取到的历史记录条数：" + list.size());
                    actionListener.onSuccess(list);
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onStage(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Same lock read as getOpenDoorHistoryFromServer, but mHistoryCallback is null so the sync
    // ends with mGeneralCallback instead of a server page read.
    public void uploadOpenDoorHistory2Server(Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        mHistoryCallback = null;
        setActionMode(ACTION_READ_HISTORY);
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        try {
            BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
            if (mCurGatt == null || !mIsConnect) {
                mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            } else {
                doSendReq();
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }

    // Resets the batch counter and records, then sends status 0x17 with time in seconds so the
    // lock drops records up to that time.
    public void sendDeleteHistoryCommand(BluetoothGatt gatt, String uuid, String transkey, long time) {
        mHistoryNum = -1;//清空
        mOpenDoorHistory.clear();
        HashMap<Integer, byte[]> map = new HashMap<>();
        byte[] timeBytes = {(byte) DingUtils.getYear(time), (byte) DingUtils.getMonth(time),
                (byte) DingUtils.getDay(time), (byte) DingUtils.getHour(time),
                (byte) DingUtils.getMinute(time), (byte) DingUtils.getSecond(time)};

        map.put(BleProtocol.L2_CMD_KEY_UTCTIME, timeBytes);

        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 0x17, map);
        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    // Uploads the JSON records, then tells the server the upload is done; with a history callback
    // it reads a page from the server, otherwise it reports success to mGeneralCallback.
    private void uploadHistory2Server(String events) {
        MyLogger.ddLog(TAG).e("开始向服务器上传历史记录");
        mHttpMethod.uploadHistory2Server(mContext, mCurUuid, events, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                if (mHistoryCallback != null) {
                    mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                }
                MyLogger.ddLog(TAG).e("上传开门历史记录成功,通知服务器上传历史记录结束");
                mHttpMethod.informUploadHistoryComplete2Server(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... data) {
                        MyLogger.ddLog(TAG).e("upload history completed");
                        if (mHistoryCallback != null) {
                            getOpenDoorHistoryFromServerWithoutUpdate(mContext, mCurUuid, mHistoryEndTime, mHistoryOffset, mHistoryLimit, mHistoryCallback);
                        } else {
                            mGeneralCallback.onSuccess(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        MyLogger.ddLog(TAG).e("upload history: inform server failed");
                    }

                    @Override
                    public void onWrong(String error) {
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                mGeneralCallback.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Asks for the battery over the current connection or after connecting; the level returns
    // through the battery branch of handleCommand.
    public void getBatteryInfo(Context context, String uuid, YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mBatteryCallback = actionListener;
        setActionMode(ACTION_GET_BATTERY);
        String address = mDeviceInfoManger.getAddressByUuid(mCurUuid, mPhoneNum);
        try {
            BluetoothDevice device = mBleAdapter.getRemoteDevice(address);
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, device is:" + device.toString() +"mCurGatt has connected");
                sendBatteryCommand(mCurGatt, mCurUuid, mCurTranskey);
            } else {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, device is:" + device.toString() + "mCurGatt is null");
                mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }


    // Scans for the lock and asks for its uuid; the address is saved only if it matches mCurUuid.
    private void startMatchLock(Context context, String uuid, final YDBleCallback.GeneralCallback actionLostener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionLostener;
        setActionMode(ACTION_MATCH_LOCK);

        startScanTask();
    }

    // Finishes at once when the uuid is already in the saved address file; otherwise a bound lock
    // is matched by scanning and an unbound one is bound silently.
    public void matchLock(Context context, String uuid, final YDBleCallback.matchLockCallback actionLostener) {
        mContext = context;
        mCurUuid = uuid;
        mMatchLockCallback = actionLostener;

        if (checkMatchStatus(uuid)) {
            actionLostener.onSuccess("门锁已配置过");
        } else {
            checkBindStatus(context, uuid, new YDBleCallback.GeneralCallback() {
                @Override
                public void onSuccess(Object... data) {
                    boolean bind = (boolean) data[0];
                    if (bind) {
                        startMatchLock(mContext, mCurUuid, new YDBleCallback.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... data) {
                                String msg = (String) data[0];
                                mMatchLockCallback.onSuccess(msg);
                            }

                            @Override
                            public void onError(int code, String error) {
                                mMatchLockCallback.onError(code, error);
                            }
                        });
                    } else {
                        silenceBindLock2User(mContext, mCurUuid, new YDBleCallback.BindLockCallback() {
                            @Override
                            public void onProgress(int stage, String msg) {
                                mMatchLockCallback.onStage(stage, msg);
                            }

                            @Override
                            public void onSuccess(Object... data) {
                                mMatchLockCallback.onSuccess("配置门锁成功");
                            }

                            @Override
                            public void onError(int code, String error) {
                                mMatchLockCallback.onError(code, error);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String error) {
                    mMatchLockCallback.onError(code, error);
                }
            });

        }

    }

    // True when the per-phone address file holds uuid as a key.
    public boolean checkMatchStatus(String uuid) {
        HashMap<String, String> addrList = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
        if (addrList.containsKey(uuid)) {
            return true;
        } else {
            return false;
        }
    }

    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void sendGetPwdListCommand(BluetoothGatt gatt, String uuid, String transkey) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        mData = BleStack.constructSetDeviceStatus(uuid, transkey, 0x03, map);

        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }

    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void sendDelPwdListCommand(BluetoothGatt gatt, String uuid, int pwdId, String transkey) {
        mData = BleStack.constructPwdDeleteService(pwdId, uuid, transkey);
        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }
    }


    // Uses the id list and uuid from the fields, not arguments.
    private void sendUpdateBleKeyList2Lock(BluetoothGatt gatt) {
        mData = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList, mCurUuid, mCurTranskey);
        mUartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService != null) {
            mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
            if (mUartWRCharacteristic != null) {
                mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mOffset = 0;
                sendData(gatt);
            }
        }

    }

    // Server-only; sends name, phone number and end time for the new password.
    public void sendNewPassword(Context context, String uuid, int pwdType, String name, String phoneNum, long startTime, long endTime, final YDBleCallback.GeneralCallback actionListener) {
        mHttpMethod.sendNewPwd2User(context, uuid, name, phoneNum, endTime, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                actionListener.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }

    // Passes (false, token, time) for an unbound lock and (true) for a bound one, which is how
    // matchLock reads data[0].
    private void checkBindStatus(Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mHttpMethod.checkAndGetToken(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                boolean bind = (boolean) data[0];
                if (bind == false) {
                    String auth_token = (String) data[1];
                    long time = (long) data[2];
                    actionListener.onSuccess(bind, auth_token, time);
                } else {
                    actionListener.onSuccess(bind);
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }


    // Server-only key fetch; the key reaches the listener only when data[0] is 0.
    public void getBleKeyFromServer(Context context, String uuid, final YDBleCallback.GeneralCallback actionListener) {
        mHttpMethod.getBleKey(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... data) {
                int errorCode = (int) data[0];
                if (errorCode == 0) {
                    BleKeyInfo bleKeyInfo = (BleKeyInfo) data[1];
                    MyLogger.ddLog(TAG).e("bleKeyInfo is: " + bleKeyInfo.toString());
                    actionListener.onSuccess(bleKeyInfo);
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onError(code, error);
            }

            @Override
            public void onWrong(String error) {
            }
        });
    }


    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendAddPwdCommand(BluetoothGatt gatt, LockPasswordInfo pwd, String uuid, String transkey) {
        mData = BleStack.constructOwnerPwdAddService(pwd, uuid, transkey);

        mUartService = mCurGatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
        if (mUartService == null) {
            Log.e(TAG, "get mUartService null");
            return;
        }

        mUartWRCharacteristic = mUartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_WR));
        if (mUartWRCharacteristic == null) {
            Log.e(TAG, "get mUartWRCharacteristic null");
            return;
        }

        mUartWRCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mOffset = 0;
        sendData(gatt);
    }


    // New instance per connection, so count counts state changes for that connection only.
    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        private int count = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MyLogger.ddLog(TAG).e("onConnectionStateChanged status: " + status + " newState: " + newState + " addr:" + gatt.getDevice().getAddress() + count++);

            // A successful connect records the connection, reports progress, waits 300 ms, and
            // starts discovery; every mode does the same here.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mBleConnectState = BLE_CONNECT_STATE_CONNECTED;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mCurGatt = gatt;
                    mIsConnect = true;
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
                    }
                    if (mActionMode == ACTION_READ_HISTORY) {
                        if (mHistoryCallback != null) {
                            mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
                        }
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    switch (mActionMode) {
                        case ACTION_BIND_LOCK:
                            gatt.discoverServices();
                            break;

                        case ACTION_OPEN_LOCK:
                            gatt.discoverServices();
                            break;

                        default:
                            gatt.discoverServices();
                            break;
                    }
                } else {
                    if (mActionMode == ACTION_BIND_LOCK) {
                        if (mBindMethodCallback != null) {
                            mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                        }
                    } else if (mActionMode == ACTION_MANAGER_PWD) {
                        if (mOperatePwdCallback != null) {
                            mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设备断开，开始读取服务器上的历史数据");
                            if (mIsGetPasswordFromServer == true) {
                                mIsGetPasswordFromServer = false;
                                MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from serverr");
                                getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                            }

                        }

                    } else if (mActionMode == ACTION_DELETE_PWD) {
                        if (mOperatePwdCallback != null) {
                            mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设备断开，请将手机尽量靠近设备");
                        }
                    } else if (mActionMode == ACTION_READ_HISTORY) {
                        if (mHistoryCallback != null) {
                        }
                    } else if (mActionMode == ACTION_SILENCE_BIND_LOCK) {
                        if (mBindMethodCallback != null) {
                            mBindMethodCallback.onProgress(-1, "连接设备失败");
                        }
                    } else {
                        if (mGeneralCallback != null) {
                            mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                        }
                    }

                    MyLogger.ddLog(TAG).e("connection is wrong, status is: " + status);
                    gatt.disconnect();
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        mCurGatt.close();
                        mCurGatt = null;
                    }
                    mIsConnect = false;
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                mBleConnectState = BLE_CONNECT_STATE_DISCONNECTED;
                MyLogger.ddLog(TAG).e("BluetoothProfile.STATE_DISCONNECTED " + gatt);
                if (mActionMode == ACTION_BIND_LOCK) {
                    if (mBindMethodCallback != null) {
                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT, "连接已断开");
                    }
                } else if (mActionMode == ACTION_MANAGER_PWD) {
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
                        if (mIsGetPasswordFromServer == true) {
                            mIsGetPasswordFromServer = false;
                            MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from server");
                            getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                        }

                    }
                } else if (mActionMode == ACTION_DELETE_PWD) {
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
                    }

                } else if (mActionMode == ACTION_READ_HISTORY) {
                    if (mHistoryCallback != null) {
                        mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败，请重试");
                        MyLogger.ddLog(TAG).e("connect lock failed, and get pwd list from server");
                    }
                } else if(mActionMode == ACTION_SILENCE_BIND_LOCK){
                    if (mBindMethodCallback != null) {
                        mBindMethodCallback.onError(-1, "连接已断开");
                    }
                }

                gatt.close();
                if (mCurGatt != null) {
                    mCurGatt = null;
                }
                mIsConnect = false;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            MyLogger.ddLog(TAG).e("onReadRemoteRssi rssi=" + rssi + " status=" + status);
        }

        /**
         * Waits 100 ms, then turns on notifications for the read characteristic; the next step
         * comes from onDescriptorWrite.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MyLogger.ddLog(TAG).e("onServiceDiscovered status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BluetoothGattService uartService = gatt.getService(UUID.fromString(UUID_SERVICE_DINGDING));
                if (uartService == null) {
                    for(int i=0;i<gatt.getServices().size();i++) {
                        Log.d(TAG,"service:"+gatt.getServices().get(i).getUuid());
                    }
                    MyLogger.ddLog(TAG).e("not get dingding service");
                } else {
                    BluetoothGattCharacteristic uart_ro_ch = uartService.getCharacteristic(UUID.fromString(UUID_CHAR_UART_RO));

                    if (!setCharacteristicNotification(gatt, uart_ro_ch, true)) {
                        MyLogger.ddLog(TAG).e("setCharacteristicNotification error");
                    }
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                if (mBindMethodCallback != null) {
                    mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                if (mGeneralCallback != null) {
                    mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                }
                mCurGatt.disconnect();
            }
        }

        /**
         * Only a successful write to the read characteristic's descriptor starts the operation
         * through doSendReq; a failure disconnects and reports.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            MyLogger.ddLog(TAG).e("onDescriptorWrite descriptor:" + descriptor.getUuid().toString() + " in charatoristic:" + descriptor.getCharacteristic().getUuid().toString());

            String uuidStr;
            uuidStr = descriptor.getCharacteristic().getUuid().toString();
            if (UUID_CHAR_UART_RO.equals(uuidStr)) {
                MyLogger.ddLog(TAG).e("write uart rx charactor notify status:" + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    doSendReq();
                } else {
                    mCurGatt.disconnect();
                    if (mBindMethodCallback != null) {
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");

                    }

                    if (mGeneralCallback != null) {
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }
                }
            } else {
                MyLogger.ddLog(TAG).e("should not write to this charactoristic: " + uuidStr);
            }
        }

        /**
         * Drives chunking: each successful write sends the next piece of mData, and a failed write
         * stops the frame with its rest still buffered.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            String uuidStr;
            uuidStr = ch.getUuid().toString();
            if (UUID_CHAR_UART_WR.equals(uuidStr)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendData(gatt);
                    MyLogger.ddLog(TAG).e("onCharacteristicWrite write data");
                } else {
                    MyLogger.ddLog(TAG).e("onCharacteristicWrite write failed");
                }
            } else {
                MyLogger.ddLog(TAG).e(" onCharacteristicWrite not support charactoristic: " + uuidStr);
            }
        }

        /**
         * Each notification value is passed whole to receiveData; values from other
         * characteristics are only logged.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mReceivedData = ch.getValue();
            MyLogger.ddLog(TAG).d("onCharacteristicChanged: " + DingTextUtils.convertToHexString(mReceivedData));

            String uuidStr;
            uuidStr = ch.getUuid().toString();
            if (UUID_CHAR_UART_RO.equals(uuidStr)) {
                receiveData(mReceivedData);
            } else {
                MyLogger.ddLog(TAG).e(" onCharacteristicChanged not support charactoristic: " + uuidStr);
            }
        }
    }

}
