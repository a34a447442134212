package com.synotor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.UUID;

/**
 * A gate device as the app knows it, and the SDK's public calls.
 *
 * openDoor links to the gate over GATT: on service UUID_SERVICE the phone writes frames to
 * UUID_CHAR_WRITE and the gate answers by notification on UUID_CHAR_NOTIFY (frames as in
 * ResolveUtils). It asks for the gate's random, sends it back sealed under the ekey's device key,
 * then disconnects and reports once through ManagerCallback.setResult on the main thread: 0 when
 * the gate opened, the gate's status when it refused, or one of the negative errors below. One
 * door is opened at a time; all link work runs on the main thread.
 */
public class LibDevModel {
	static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_CHAR_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_CHAR_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_NOTIFY_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final int ERROR_NO_BLE = -100;
	static final int ERROR_BLE_OFF = -101;
	static final int ERROR_PARAM = -102;
	static final int ERROR_LINK = -103;
	static final int ERROR_TIMEOUT = -104;
	static final int ERROR_BUSY = -105;
	/**
	 * Covers the whole opening, connect included, not each step separately.
	 */
	private static final long OPEN_TIMEOUT_MS = 10000;

	public String devSn;
	public String devMac;
	public String eKey;
	public int devType;

	/**
	 * Every state change below runs on this main-thread handler, so the static fields need no
	 * locks.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	// set while a door is being opened
	private static LibInterface.ManagerCallback mCallback = null;
	/**
	 * The link of the current opening; post() drops callbacks that come from any other gatt
	 * object.
	 */
	private static BluetoothGatt mGatt = null;
	private static byte[] mKey = null;
	/**
	 * Built before connecting, but sent only once notifications are on.
	 */
	private static byte[] mFirstChunk = null;

	/**
	 * See ScanDevice.scanDevice: 0 when scanning starts, -100 without BLE support, -101 when the
	 * adapter is missing or off, -109 for a scan time outside 1-60 seconds.
	 */
	public static int scanDevice(Context context, boolean atOnce, int scanTime, ScanCallback scanCallback) {
		return ScanDevice.scanDevice(context, atOnce, scanTime, scanCallback);
	}

	/**
	 * Returns 0 once the opening starts, -100 without BLE support, -101 when the adapter is
	 * missing or off, -102 for a device without a valid MAC or ekey (68 or 74 characters, 32 hex
	 * of device key, a digit for res). A non-zero return is reported through callback too; there
	 * a receiver phone that is not digits also gets -102, a second door while one is being opened
	 * -105, a failed link -103, and no answer within 10 seconds -104.
	 */
	public static int openDoor(final Context context, final LibDevModel dev, final LibInterface.ManagerCallback callback) {
		// The checks run on the caller's thread, while the busy test runs on the main thread, so
		// two calls made together cannot both start.
		final int ret = checkOpen(context, dev);
		// Even an immediate error goes through the handler, so the callback always runs on the
		// main thread and, when openDoor is called there, only after it returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ret != 0) {
					callback.setResult(ret, null);
				} else if (mCallback != null) {
					callback.setResult(ERROR_BUSY, null);
				} else {
					startOpen(context, dev, callback);
				}
			}
		});
		// Returns 0 even when the handler later reports ERROR_BUSY or a link failure.
		return ret;
	}

	private static int checkOpen(Context context, LibDevModel dev) {
		if (!ScanDevice.checkBLeSupport(context)) {
			return ERROR_NO_BLE;
		}
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return ERROR_BLE_OFF;
		}
		// The || chain stops early, so the ekey parsers only see a non-null ekey of 68 or 74
		// characters. The address check needs upper case, which is why a lower-case MAC is still
		// accepted.
		if (dev == null || dev.devMac == null || !BluetoothAdapter.checkBluetoothAddress(dev.devMac.toUpperCase(Locale.ROOT))
				|| dev.eKey == null || (dev.eKey.length() != 68 && dev.eKey.length() != 74)
				|| XXtea.getKey(Ekey.getDevKey(dev.eKey, false)) == null
				|| !Character.isDigit(Ekey.getRes(dev.eKey, false).charAt(0))) {
			return ERROR_PARAM;
		}
		return 0;
	}

	private static void startOpen(Context context, LibDevModel dev, LibInterface.ManagerCallback callback) {
		ModelManager.getInstance(dev);
		ResolveUtils.init(comCallBack);
		mFirstChunk = SendCMDUtils.getSendCMD(SendCMDUtils.MANAGER_OPEN);
		// Nothing has been set yet at this point, so the error is reported directly, without
		// finish().
		if (mFirstChunk == null) {
			callback.setResult(ERROR_PARAM, null);
			return;
		}
		// A non-null mCallback marks the SDK as busy; from here on, every exit must go through
		// finish().
		mCallback = callback;
		mKey = XXtea.getKey(Ekey.getDevKey(dev.eKey, false));
		// Armed before connecting, so a connect that never calls back still ends in ERROR_TIMEOUT.
		mHandler.postDelayed(timeout, OPEN_TIMEOUT_MS);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// autoConnect false makes a direct connection attempt now, instead of waiting in the
		// background.
		mGatt = adapter.getRemoteDevice(dev.devMac.toUpperCase(Locale.ROOT)).connectGatt(context, false, gattCallback);
		if (mGatt == null) {
			finish(ERROR_LINK, null);
		}
	}

	/**
	 * Ends the opening: drops the link, then reports.
	 */
	private static void finish(int resultCode, Bundle resultInfo) {
		// The fields are cleared before the disconnect and the callback. Late GATT events then
		// fail post()'s check, and a callback that starts a new opening finds the SDK free.
		LibInterface.ManagerCallback callback = mCallback;
		BluetoothGatt gatt = mGatt;
		mCallback = null;
		mGatt = null;
		mKey = null;
		mFirstChunk = null;
		// Also cancels the timeout when finish is called from elsewhere, so a result is reported
		// only once.
		mHandler.removeCallbacks(timeout);
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// Null when finish has already run, so a second call does nothing.
		if (callback != null) {
			callback.setResult(resultCode, resultInfo);
		}
	}

	private static final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			SDKLog.error("openDoor: no answer from the gate");
			finish(ERROR_TIMEOUT, null);
		}
	};

	private static void write(BluetoothGatt gatt, byte[] chunk) {
		// Called only after discovery has confirmed the service and the write characteristic, so
		// neither lookup returns null here.
		BluetoothGattCharacteristic ch = gatt.getService(UUID_SERVICE).getCharacteristic(UUID_CHAR_WRITE);
		ch.setValue(chunk);
		// False means the stack refused the write, for example because another GATT operation is
		// pending; the opening then ends.
		if (!gatt.writeCharacteristic(ch)) {
			finish(ERROR_LINK, null);
		}
	}

	/**
	 * Runs task on the main thread if gatt is still the link of the door being opened.
	 */
	private static void post(final BluetoothGatt gatt, final Runnable task) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Compares identity, since each connectGatt returns a new object; events from a
				// finished link are dropped.
				if (gatt == mGatt) {
					task.run();
				}
			}
		});
	}

	private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			post(gatt, new Runnable() {
				@Override
				public void run() {
					// Any state other than a successful connect ends the opening.
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						if (!gatt.discoverServices()) {
							finish(ERROR_LINK, null);
						}
					} else {
						SDKLog.error("openDoor: link lost, status " + status);
						finish(ERROR_LINK, null);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			post(gatt, new Runnable() {
				@Override
				public void run() {
					BluetoothGattService service = gatt.getService(UUID_SERVICE);
					BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID_CHAR_NOTIFY);
					BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(UUID_NOTIFY_DESC);
					// The write characteristic is checked here as well, so write() can rely on it
					// being present.
					if (status != BluetoothGatt.GATT_SUCCESS || cccd == null || service.getCharacteristic(UUID_CHAR_WRITE) == null
							|| !gatt.setCharacteristicNotification(notify, true)) {
						SDKLog.error("openDoor: not a gate");
						finish(ERROR_LINK, null);
						return;
					}
					// setCharacteristicNotification only acts on the phone's side; writing this
					// descriptor is what makes the gate send notifications.
					cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (!gatt.writeDescriptor(cccd)) {
						finish(ERROR_LINK, null);
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
			post(gatt, new Runnable() {
				@Override
				public void run() {
					// notifications are on: the random request goes out
					if (status == BluetoothGatt.GATT_SUCCESS) {
						// Sending only now means the gate's answer cannot arrive before
						// notifications are on.
						write(gatt, mFirstChunk);
					} else {
						finish(ERROR_LINK, null);
					}
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			post(gatt, new Runnable() {
				@Override
				public void run() {
					if (status != BluetoothGatt.GATT_SUCCESS) {
						finish(ERROR_LINK, null);
						return;
					}
					// Each further chunk goes out only after the previous write is confirmed, as
					// GATT allows one write at a time; null means none are left.
					byte[] next = SendCMDUtils.checkBleAsyncData();
					if (next != null) {
						write(gatt, next);
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// Android 13 and later call this form, with the value passed in.
			received(gatt, characteristic, value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// before Android 13 the notified value is only on the characteristic
			received(gatt, characteristic, characteristic.getValue());
		}

		private void received(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			if (!UUID_CHAR_NOTIFY.equals(characteristic.getUuid()) || value == null) {
				return;
			}
			// Copied on the binder thread, so later changes to the array cannot reach the
			// main-thread parse.
			final byte[] data = value.clone();
			post(gatt, new Runnable() {
				@Override
				public void run() {
					// Parsing may call comCallBack, which either writes the next frame or finishes
					// the opening.
					SendCMDUtils.handlecCallbackData(data);
				}
			});
		}
	};

	/**
	 * The gate's answers, reported by ResolveUtils while a notification is handled.
	 */
	private static final WifiComCallBack comCallBack = new WifiComCallBack() {
		@Override
		public void onRandomCmdCallBack(int status, Bundle bundle) {
			// A non-zero gate status becomes the result, so gate statuses and the negative SDK
			// errors share one set of codes.
			if (status != 0) {
				finish(status, null);
				return;
			}
			byte[] random = bundle.getByteArray(ResolveUtils.KEY_RANDOM);
			// Runs inside post(), so mGatt is the current link and mKey is set.
			write(mGatt, ResolveUtils.send_ble_data(ResolveUtils.make_open_cmd(random, mKey)));
		}

		@Override
		public void onOpenCmdCallBack(int status, byte[] key) {
			// Status 0 means the gate opened; the key argument is not passed on to the caller.
			finish(status, null);
		}
	};
}
