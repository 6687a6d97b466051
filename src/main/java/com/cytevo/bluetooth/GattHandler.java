package com.cytevo.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.UUID;

/**
 * Base for Bluetooth GATT event handlers. Subclasses fill in the UUIDs and frame bytes, which all
 * start as null or zero.
 */
public abstract class GattHandler {
    protected MainActivity activity;
    protected LocalPlaybackService service;

    public UUID serviceUuid = null;
    public UUID readCharacteristicUuid = null;
    public UUID writeCharacteristicUuid = null;
    public UUID notifyCharacteristicUuid = null;

    public UUID descriptorUuid = null;

    public UUID configUuid = null;

    public UUID batteryUuid = null;
    public UUID deviceInfoUuid = null;

    public byte statusCode = 0x00;
    public byte flags = 0x00;

    public byte frameHeader = (byte) 0x00;

    public byte frameType = (byte) 0x00;

    public byte frameLength = (byte) 0x00;

    public byte payloadOne = (byte) 0x00;
    public byte payloadTwo = (byte) 0x00;
    public byte payloadThree = (byte) 0x00;
    public byte payloadFour = (byte) 0x00;
    public byte payloadFive = (byte) 0x00;
    public byte payloadSix = (byte) 0x00;
    public byte payloadSeven = (byte) 0x00;
    public byte payloadEight = (byte) 0x00;
    public byte payloadNine = (byte) 0x00;
    public byte payloadTen = (byte) 0x00;
    public byte frameChecksum = (byte) 0x00;

    /**
     * Receives the gatt object together with the characteristic whose value changed.
     */
    public abstract void onCharacteristicChanged(BluetoothGatt oneGatt, BluetoothGattCharacteristic oneGattCharacteristic);

    public abstract void onCharacteristicRead(BluetoothGatt oneGatt, BluetoothGattCharacteristic oneGattCharacteristic);

    /**
     * Handles one byte at a time.
     */
    public abstract void onByte(byte value);

    /**
     * Sets the background directly, so this must run on the UI thread, as Android requires for any
     * view change.
     */
    protected void setBackgroundRes(final View view, int resId) {
        view.setBackgroundResource(resId);
    }

    /**
     * Same as setBackgroundRes: applied at once on the calling thread.
     */
    protected void applyBackgroundRes(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    /**
     * Unlike setBackgroundRes, this posts the change to the UI thread, so it is applied later and
     * may be called from any thread.
     */
    protected void postBackgroundRes(View view, int resId) {
        postBackgroundOnUiThread(view, resId);
    }

    protected void postBackgroundOnUiThread(final View view, final int resId) {

        // activity is never assigned in this class, so a subclass must set it before any post
        // call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(resId);
            }
        });
    }

    /**
     * Same as postBackgroundRes: posted to the UI thread, not delayed any further.
     */
    protected void postBackgroundDeferred(final View view, final int resId) {
        postBackgroundOnUiThread(view, resId);
    }
}
