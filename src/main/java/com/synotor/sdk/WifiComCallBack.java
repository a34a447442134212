/*
 * Declares two callbacks, each reporting an int status with either a byte-array key or a Bundle.
 */
package com.synotor.sdk;

import android.os.Bundle;

interface WifiComCallBack {
	
	void onOpenCmdCallBack(int status,byte[] key);
	
	void onRandomCmdCallBack(int status, Bundle bundle);
	
}
