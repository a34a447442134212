/*
 * Mutable pair of a scanned BluetoothDevice and its RSSI, filled through setters. Until they are
 * set, the device is null and rssi is 0.
 */
package com.norbetro.ydbleapi.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的蓝牙设备及其信号强度
 */
public class ScanDeviceInfo {

    private BluetoothDevice bleDevice;

    private int rssi;

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
