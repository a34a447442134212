/*
 * Holds one eagerly created shared instance carrying the current device and command Bundle, which
 * SendCMDUtils reads when it builds commands.
 */
package com.synotor.sdk;

import android.os.Bundle;

class ModelManager {
    private static ModelManager instance = new ModelManager();
    LibDevModel mDevice = null;
    Bundle mBundle = null;

    private ModelManager(){

    }

    static ModelManager getInstance() {
        return instance;
    }

    /**
     * A null device returns null and leaves the stored device unchanged; otherwise the device
     * replaces the shared one.
     */
    static ModelManager getInstance(LibDevModel device){
        if (device == null) {
            return null;
        }
        getInstance().mDevice = device;
        return instance;
    }

    void setParam(Bundle bundle) {
        this.mBundle = bundle;
    }
}
