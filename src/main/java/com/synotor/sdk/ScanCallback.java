package com.synotor.sdk;

import java.util.ArrayList;

/**
 * Results of LibDevModel.scanDevice. In at-once mode each serial arrives once through
 * onScanResultAtOnce and the scan ends with serial "" and RSSI -127; otherwise the serials and
 * their latest RSSI arrive together through onScanResult when the scan time is over.
 */
public interface ScanCallback {

	void onScanResult(ArrayList<String> devSnList, ArrayList<Integer> rssiList);

	/**
	 * An empty devSn with RSSI -127 marks the end of the scan and is not a device.
	 */
	void onScanResultAtOnce(String devSn, int rssi);
}
