/*
 * Pairs a scanned Bluetooth device with its signal strength (RSSI) and raw scan record bytes; the
 * no-argument constructor leaves all three null or zero.
 */
package com.cytevo.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    public DeviceInfo() {
    }

    public DeviceInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public int getRssi() {
        return this.rssi;
    }
}
