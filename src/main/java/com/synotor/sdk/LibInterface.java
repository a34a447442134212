package com.synotor.sdk;

import android.os.Bundle;

/**
 * Callback types of the SDK's public calls.
 */
public interface LibInterface {

	/**
	 * Result of one manager call such as LibDevModel.openDoor: resultCode 0 is success, a
	 * negative code is the SDK's own error and a positive one the status the device answered.
	 */
	interface ManagerCallback {
		/**
		 * Any nonzero resultCode is a failure, whichever side reported it.
		 */
		void setResult(int resultCode, Bundle resultInfo);
	}
}
