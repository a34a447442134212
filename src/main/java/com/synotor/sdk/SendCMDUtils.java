/*
 * Builds one BLE command frame for a management action and passes it to ResolveUtils for sending.
 * getSendCMD reads the device and parameter Bundle left in the ModelManager singleton. It derives
 * a key with XXtea.getKey from the first 32 eKey characters and builds receiver bytes from the
 * eKey's identity and one-character fields, then picks a ResolveUtils builder by action code.
 * Incoming device bytes are passed back through handlecCallbackData.
 */
package com.synotor.sdk;

import android.os.Bundle;

class SendCMDUtils {
	static final int MANAGER_OPEN = 0;
	static final int MANAGER_TIME_SET = 4;
	static final int MANAGER_MODIFY_PWD = 5;
	static final int MANAGER_ENTER_ADD_CARD_MODEL = 6;
	static final int MANAGER_ENTER_DELETE_CARD_MODEL = 7;
	static final int MANAGER_EXIT_ADD_CARD_MODEL = 8;
	static final int MANAGER_EXIT_DELETE_CARD_MODEL = 9;
	static final int MANAGER_UPDATE_CONFIG = 10;
	static final int MANAGER_GET_CONFIG = 11;
	static final int MANAGER_DELETE_ALL_INFO = 12;
	static final int MANAGER_RESET = 13;
	static final int MANAGER_GET_CARD_DATA = 14;
	static final int MANAGER_UPDATE_CARD_DATA = 15;
	static final int MANAGER_DELETE_CARD_DATA = 16;
	static final int MANAGER_SET_RSSI = 17;
	static final int MANAGER_WIFI_CONFIG = 18;
	static final int MANAGER_CLEAN_CARD = 19;
	static final int MANAGER_SET_TMP_DEV_KEY = 20;


	/**
	 * Returns null when no device is set, when the action code has no case (1-3 or
	 * MANAGER_SET_RSSI, for example) or when the builder yields null; otherwise it returns what
	 * send_ble_data gives for the frame.
	 */
	static byte[] getSendCMD(int managerStatus) {
		LibDevModel device = ModelManager.getInstance().mDevice;
		byte[] send_data = null;
		Bundle bundle = ModelManager.getInstance().mBundle;
		if (bundle != null) {//here is debug
			SDKLog.debug("bundle"+bundle.keySet());
		}

		if (device == null) {
			return null;
		}

		// All fields are read from the plain eKey (isEncode false). Integer.parseInt throws
		// NumberFormatException if the one-character field is not a number, or if it is "" because
		// the eKey is neither 68 nor 74 characters.
		String dev_key = Ekey.getDevKey(device.eKey, false);
		byte[] key = XXtea.getKey(dev_key);

		// get  the  receive identity
		byte key_from = (byte)Integer.parseInt(Ekey.getRes(device.eKey, false));
		String manager_phone = Ekey.getResIdentity(device.eKey, false);//接收方
		// These default receiver bytes combine the identity with key_from, and most cases below
		// pass them on.
		byte[] send_phone = Communication.phoneTobyteArray(manager_phone, key_from);
		switch (managerStatus) {
		case MANAGER_OPEN:
			// The open request replaces them with the identity alone and is built without the key,
			// passing key_from separately.
			send_phone = Communication.phoneTobyteArray(manager_phone);
			send_data = ResolveUtils.make_get_rand_cmd(key_from, send_phone);
			break;

		case MANAGER_TIME_SET:
			// Cases that read the Bundle need setParam to have stored one first; with a null
			// Bundle these getString, getInt and getByteArray calls throw NullPointerException.
			String time = bundle.getString("com.synotor.sdk.ConstantsUtils.SYC_SET_TIME");
			byte[] time_byte = Communication.handleStringTime(time);
			send_data = ResolveUtils.make_sync_time_cmd(time_byte, key);
			break;

		case MANAGER_MODIFY_PWD:
			String old_str = bundle.getString("com.synotor.sdk.ConstantsUtils.MODIFY_OLD_PWD");
			String new_str = bundle.getString("com.synotor.sdk.ConstantsUtils.MODIFY_NEW_PWD");
			byte[] old_pwd = Communication.handleStringPwd(old_str);
			byte[] new_pwd = Communication.handleStringPwd(new_str);
			send_data = ResolveUtils.make_modify_password_cmd(old_pwd, new_pwd, key, send_phone);
			break;

		case MANAGER_RESET:
			send_data = ResolveUtils.make_config_init_cmd(key, send_phone);
			break;
			
		case MANAGER_UPDATE_CONFIG:
			// Bundle.getInt returns 0 for a missing key, and the byte cast keeps only the low 8
			// bits, so 300 becomes 44.
			byte wg_format = (byte) bundle.getInt("com.synotor.sdk.ConstantsUtils.WIEGAND");
			byte open_delay = (byte) bundle.getInt("com.synotor.sdk.ConstantsUtils.OPEN_DELAY");
			byte dev_switch = (byte) bundle.getInt("com.synotor.sdk.ConstantsUtils.CONTROL");
			int dev_type = ((byte) (device.devType));
			SDKLog.debug("wg_format: "+wg_format+" open_delay: "+open_delay+" dev_switch:"+dev_switch);
			// Device type 2 gets the builder that also carries the receiver bytes, and every other
			// type uses the reader variant without them.
			if (dev_type == 2) {
				send_data = ResolveUtils.make_update_config_cmd(wg_format, open_delay, dev_switch, key, send_phone);
			} else  {
				send_data = ResolveUtils.make_update_config_cmd_reader(wg_format, open_delay, dev_switch, key);
			}
			break;
			
		case MANAGER_GET_CONFIG:
			SDKLog.debug("send_phone:"+Communication.byteToHex(send_phone));
			send_data = ResolveUtils.make_get_config_cmd(key, send_phone);
			break;
			
		case MANAGER_DELETE_ALL_INFO:
			send_data = ResolveUtils.make_data_init_cmd(key, send_phone);
			break;
			
		case MANAGER_SET_TMP_DEV_KEY:
			byte[] tmp_dev_id = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.DEVICE_ID");
			byte[] tmp_mifare_addr = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.MIFARE_SECTION");
			byte[] tmp_dev_key = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.TMP_DEV_KEY");
			
			send_data = ResolveUtils.make_set_config_tmp_pwd_key(tmp_dev_id, tmp_mifare_addr, tmp_dev_key, key, send_phone);
			break;
			
		case MANAGER_WIFI_CONFIG:
			byte[] ip_address = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.IP_ADDRESS");
			byte[] port = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.PORT");
			byte[] apName = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.AP_NAME");
			byte[] apPwd = bundle.getByteArray("com.synotor.sdk.ConstantsUtils.AP_PASSWORD");
			send_data = ResolveUtils.make_wifi_config_cmd(ip_address, port, apName, apPwd, key, send_phone);
			break;
			
		case MANAGER_ENTER_ADD_CARD_MODEL:
			SDKLog.Assert(bundle!=null);
			send_data = ResolveUtils.make_enter_add_card_reg_cmd(key, send_phone);
			break;
		case MANAGER_EXIT_ADD_CARD_MODEL:
			SDKLog.Assert(bundle!=null);
			send_data = ResolveUtils.make_exit_add_card_reg_cmd(key, send_phone);
			break;
		case MANAGER_ENTER_DELETE_CARD_MODEL:
			SDKLog.Assert(bundle!=null);
			send_data = ResolveUtils.make_enter_delete_card_reg_cmd(key, send_phone);
			break;
		case MANAGER_EXIT_DELETE_CARD_MODEL:
			SDKLog.Assert(bundle!=null);
			send_data = ResolveUtils.make_exit_delete_card_reg_cmd(key, send_phone);
			break;
		case MANAGER_GET_CARD_DATA:
			// Card data is requested with index 0 and count 0, while the delete and update cases
			// below send a fixed count of 1.
			byte index = 0;
			byte count = 0;
			send_data = ResolveUtils.make_get_card_data_cmd(index, count, key);
			break;
			
		case MANAGER_DELETE_CARD_DATA:
			byte tmpCount = 1;
			send_data = ResolveUtils.make_delete_card_data_cmd(tmpCount, key);
			break;
		case MANAGER_CLEAN_CARD:
			send_data = ResolveUtils.make_clean_card_data_cmd(key, send_phone);
			break;
			
		case MANAGER_UPDATE_CARD_DATA:
			byte countTmp = 1;
			send_data = ResolveUtils.make_set_card_data_cmd(countTmp, key);
			break;
		// Codes without a case leave send_data null and fall into the null check below.
		default:
			break;
		}
		
		if (send_data == null) {
			SDKLog.error("send_data null");
			return null;
		}

		SDKLog.debug("send_data :" + Communication.byteToHex(send_data));
        return ResolveUtils.send_ble_data(send_data);
	}

	/**
	 * Returns what ResolveUtils.send_ble_data_async yields, with no device or Bundle lookup.
	 */
	static byte[] checkBleAsyncData() {
		return ResolveUtils.send_ble_data_async();
	}

	/**
	 * Hands raw bytes received from the device to ResolveUtils.l1_data_receive after asserting
	 * they are non-null.
	 */
	static void handlecCallbackData(byte[] call_back_data) {
		SDKLog.Assert(call_back_data != null);
		ResolveUtils.l1_data_receive(call_back_data);
	}
	
}
