/*
 * Loads the Cordova page and runs the Bluetooth lock and gate-door steps that a DZFPlugin calls
 * for. Opening a lock is a chain of asynchronous callbacks. getBleKeyVerify sets the access token,
 * and its success calls getBleKeyAndOpenLock to initialize and match the lock by uuid. That
 * success calls openLock, which initializes again and opens the lock. An error at any step ends
 * the chain by passing the SDK's description to dzflugin.coolMethod. Gate opening reports through
 * the shared callback field, and getDeviceData streams scanned serial numbers to the page.
 */
package com.dralalia.xinwo;

import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.sdk.ScanCallback;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;

import cordova.plugin.DZFPlugin.DZFPlugin;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // getBoolean falls back to false when the extra is absent, so only an explicit true sends
        // the task to the back. The page is still loaded below in either case.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);
    }

    /**
     * Expects at least four entries: index 1 is the access token and index 3 is the lock uuid, and
     * no other entry is read. A shorter array throws ArrayIndexOutOfBoundsException inside the
     * task posted to the UI thread.
     */
    public void getBleKeyVerify(String[] values,final DZFPlugin dzflugin,final CallbackContext callbackContext){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){

                // 设置 accessToken，成功后配对蓝牙锁
                YDBleManager.getInstance().setAccessToken(MainActivity.this, values[1], new YDBleCallback.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... args) {
                        getBleKeyAndOpenLock(values[3],dzflugin,callbackContext);
                    }
                    @Override
                    public void onError(int errorCode, String description) {
                        dzflugin.coolMethod(description, callbackContext);
                    }
                });
            }
        });
    }
    /**
     * The looper comparison runs on the calling thread before anything is posted. The toast text
     * and the return value therefore describe the caller, not the UI thread the toast runs on.
     */
    public boolean isInMainThread(){
        final boolean isMainThread=(Looper.myLooper()==Looper.getMainLooper());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this,"主线程"+isMainThread,Toast.LENGTH_LONG).show();
            }
        });
        return isMainThread;
    }
    // 配对蓝牙
// 传入蓝牙锁的 uuid
    public void getBleKeyAndOpenLock(final String uuid,final DZFPlugin dzflugin,final CallbackContext callbackContext){
        Toast.makeText(MainActivity.this,"匹配"+uuid,Toast.LENGTH_LONG).show();
        // The manager is initialized with this uuid before matching, and openLock repeats the same
        // initialize before its own call.
        YDBleManager.getInstance().initialize(this,uuid);
        YDBleManager.getInstance().matchLock(MainActivity.this, uuid, new YDBleCallback.matchLockCallback() {

            @Override
            public void onStage(int stage, String description) {
            }

            @Override
            public void onSuccess(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "匹配身份", Toast.LENGTH_LONG).show();
                    }
                });
                // openLock is called directly from this callback, not from the posted toast task,
                // so opening does not wait for the toast.
                openLock(uuid,dzflugin,callbackContext);
            }

            @Override
            public void onError(int errorCode, String description) {
                dzflugin.coolMethod(description, callbackContext);
            }
        });
    }
    // 开锁
// 传入蓝牙锁的 uuid
    public void openLock(final String uuid , final DZFPlugin dzflugin,final CallbackContext callbackContext){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this,"开锁中",Toast.LENGTH_LONG).show();
            }
        });
        YDBleManager.getInstance().initialize(this,uuid);
        YDBleManager.getInstance().openLock(MainActivity.this, uuid, new YDBleCallback.GeneralCallback() {

            @Override
            public void onSuccess(Object... args) {
                String json = (String) args[1];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this,json,Toast.LENGTH_LONG).show();
                    }
                });

                // The SDK's result text (after its code 0) is passed on unchanged to the plugin callback.
                dzflugin.coolMethod(json, callbackContext);
            }

            @Override
            public void onError(int errorCode, String description) {
                dzflugin.coolMethod(description, callbackContext);

            }
        });
    }




    /**
     * Every openGateDoor call shares this callback. Code 0 shows "Success", and any other code,
     * such as 3, shows "Failure:3". resultInfo is not read, and nothing is sent back to the page.
     */
    final LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
        @Override
        public void setResult(final int resultCode, Bundle resultInfo){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultCode == 0) {
                        Toast.makeText(MainActivity.this, "Success", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Failure:" + resultCode, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * 将字符串按 "=" 拆分，解析成 LibDevModel
     *
     * @param libDevModel 字符串
     *
     * @return
     */
    public LibDevModel getLibDev(String libDevModel) {
        // The wanted parts sit at odd indexes. For "x=A1=y=B2=z=C3" the array is [x, A1, y, B2, z,
        // C3], giving devSn A1, devMac B2 and eKey C3. Fewer than six parts throws
        // ArrayIndexOutOfBoundsException, and so does an empty last part, because split drops
        // trailing empty strings.
        String strArr[] = libDevModel.split("=");

        LibDevModel libDev = new LibDevModel();
        libDev.devSn = strArr[1];
        libDev.devMac = strArr[3];
        libDev.eKey = strArr[5];
        return libDev;
    }
    /**
     * 打开蓝牙门禁
     *
     * @param strCode
     *
     */
    public void openGateDoor(String strCode) {
        final LibDevModel libDev = getLibDev(strCode);
        LibDevModel.openDoor(this, libDev, callback);
    }

    /**
     * Results arrive one device at a time through onScanResultAtOnce; the batch list callback is
     * left empty. A scan that cannot start gives the page its error code.
     */
    public void getDeviceData(final CallbackContext callbackContext){
        int error = LibDevModel.scanDevice(this, true, 5, new ScanCallback() {
            @Override
            public void onScanResult(ArrayList<String> devSnList, ArrayList<Integer> rssiList) {
            }
            @Override
            public void onScanResultAtOnce(String devSn, int rssi) {
                // 查找到设备时返回其 devSn; the end marker "" closes the page's callback
                PluginResult result = new PluginResult(PluginResult.Status.OK, devSn);
                // A null devSn also keeps the callback open, since "".equals(null) is false, so
                // only an empty string ends the stream.
                result.setKeepCallback(!"".equals(devSn));
                callbackContext.sendPluginResult(result);
            }
        });
        if (error != 0) {
            callbackContext.error(error);
        }
    }

}
