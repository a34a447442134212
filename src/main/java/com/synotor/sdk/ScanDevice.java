/*
 * Runs a timed Bluetooth LE scan and reports the serial numbers of advertisements that carry the
 * expected marker bytes. All state is static and shared. scanDevice checks support, adapter state
 * and duration, stores the mode and callback, then restarts the scan under a Handler timer. In
 * immediate mode each new serial goes straight to onScanResultAtOnce; otherwise serials and their
 * latest RSSI build up in parallel lists that are delivered together when the timer fires.
 */
package com.synotor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;

class ScanDevice {
	static final int SCAN_END_RSSI = -127;
	static final String SCAN_END_DEVSN = "";
	private static Handler mHandler = null;
	private static int mScanSecond = 1;
	private static boolean mAtOnce = true;

	private static BluetoothManager manager = null;
	private static BluetoothAdapter bleAdapter = null;
	static ScanCallback mCallback = null;
	static ArrayList<String> snList = new ArrayList<String>();
	static ArrayList<Integer> rssiList = new ArrayList<Integer>();
	static ArrayList<String> tmpList = new ArrayList<String>();

	private static LeScanCallback callback = new LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			if (scanRecord != null && scanRecord.length > 6 && device != null) {
				SDKLog.debug("Name:["+device.getName()+"] scanRecord:["+Communication.byteToHex(scanRecord)+"]");
				// only records with the expected advertising markers carry a device serial number
				if(scanRecord.length >= 30 &&
						scanRecord[5] == (byte) 0xB8 &&
						scanRecord[6] == 0x5C &&
						scanRecord[15] == 14 &&
						scanRecord[16] == 9){
					// Bytes 20-29 become the 10-character serial, decoded with the platform
					// default charset.
					byte[] temp_devSn = new byte[10];
					System.arraycopy(scanRecord, 20, temp_devSn, 0, temp_devSn.length);
					String devSn = new String(temp_devSn);
					SDKLog.debug("这里输出的是设备序列号为："+devSn);
					// tmpList de-duplicates within one scan, so each serial reaches
					// onScanResultAtOnce at most once until the timer or the next scanDevice
					// clears the list.
					if (mAtOnce) {
						if (!tmpList.contains(devSn)) {
							tmpList.add(devSn);
							mCallback.onScanResultAtOnce(devSn, rssi);
						}
					}else {
						saveSnList(devSn, rssi);
					}
				}

			}
		}
	};

	static int scanDevice(Context context, boolean atOnce, int scanTime, ScanCallback scanCallback) {
		if (!checkBLeSupport(context)) {
			return LibDevModel.ERROR_NO_BLE;
		}

		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bleAdapter = manager.getAdapter();
		// checkBleSwitch reads bleAdapter, so the adapter must be assigned just above before this
		// check.
		if (!checkBleSwitch(context)) {
			return LibDevModel.ERROR_BLE_OFF;
		}
		// Duration must be 1-60 seconds; 0 or 61 returns -109 before any mode, callback or list is
		// changed.
		if (scanTime <= 0 || scanTime > 60) {
			return -109;
		}

		mAtOnce = atOnce;
		mScanSecond = scanTime;
		mCallback = scanCallback;
		// new Handler() binds to the calling thread's Looper, so the end-of-scan timer runs on
		// that thread. An earlier scan's timer is removed first, so it cannot end this scan.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = new Handler();

		snList.clear();
		rssiList.clear();

		// Stops any scan still using the same callback, blocks the calling thread for 100 ms, then
		// clears the de-duplication list before the new scan starts.
		scanBleDevice(false);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tmpList.clear();
		scanBleDevice(true);

		return 0;
	}

	@Deprecated
	private static String getDeviceSn(String devName) {
		if (devName == null) {
			return null;
		}
		int indevOfSep = devName.indexOf('-');
		return devName.trim().substring(indevOfSep + 1);
	}

	private static void scanBleDevice(final boolean enable) {
		if (enable) {
			// After seconds times 1000 ms (10 s gives 10000 ms) the scan stops, and the timer
			// delivers either the collected lists or the end marker of an empty serial with RSSI
			// -127.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bleAdapter.stopLeScan(callback);
					tmpList.clear();
					if (!mAtOnce) {
						mCallback.onScanResult(snList, rssiList);
					}else {
						mCallback.onScanResultAtOnce(SCAN_END_DEVSN, SCAN_END_RSSI);
					}
				}
			}, mScanSecond * 1000);
			bleAdapter.startLeScan(callback);
		} else {
			bleAdapter.stopLeScan(callback);
		}
	}

	/**
	 * snList and rssiList stay index-aligned: a new serial appends to both, and a repeat
	 * overwrites only its RSSI, so "A" at -60 and then -70 ends as one entry with -70.
	 */
	static void saveSnList(String devSn, int rssi) {
		if (!snList.contains(devSn)) {
			snList.add(devSn);
			rssiList.add(rssi);
		} else {
			int snIndex = snList.indexOf(devSn);//first index of devSn in snList
			rssiList.set(snIndex,  rssi);
		}
	}

	static boolean checkBLeSupport(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return true;
		}else {
			return false;
		}
	}

	//whether bluetooth is enabled
	static boolean checkBleSwitch(Context context) {
		if(bleAdapter == null || !bleAdapter.isEnabled()){
			return false;
		}else{return true;}
	}

}
