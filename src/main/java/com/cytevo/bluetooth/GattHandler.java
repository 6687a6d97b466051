/*
 * Base for Bluetooth GATT key handlers: subclasses receive characteristic change and read events
 * and single key bytes and decide what each byte does. Service, characteristic and descriptor
 * UUIDs and one code per key sit in public fields for subclasses to fill. The class declares no
 * constructor, so activity and service stay null until a subclass assigns them.
 */
package com.cytevo.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.UUID;

public abstract class GattHandler {
    protected MainActivity activity;
    protected LocalPlaybackService service;

    /**
     * Every UUID starts null, so any lookup of a service, characteristic or descriptor with these
     * fields needs them assigned first.
     */
    public UUID serviceUuid = null;
    public UUID configDescriptorUuid = null;
    public UUID keyCharacteristicUuid = null;
    public UUID fff0ServiceUuid = null;

    public UUID fff8ServiceUuid = null;

    public UUID fff1CharacteristicUuid = null;

    public UUID batteryUuid = null;
    public UUID batteryLevelCharacteristicUuid = null;

    /**
     * All key codes start at 0x00, so until a subclass assigns them every key shares the same
     * value and a received 0 matches each one.
     */
    public byte keyPrev = 0x00;
    public byte keyNext = 0x00;

    public byte keyPlayPause = (byte) 0x00;

    public byte keyRewind = (byte) 0x00;

    public byte keyFastForward = (byte) 0x00;

    public byte keyVolume = (byte) 0x00;
    public byte keySpeed = (byte) 0x00;
    public byte keyAux = (byte) 0x00;
    public byte keyCollectRepeat = (byte) 0x00;
    public byte keyLoopStartAdd = (byte) 0x00;
    public byte keyLoopStartMinus = (byte) 0x00;
    public byte keyLoopEndAdd = (byte) 0x00;
    public byte keyLoopEndMinus = (byte) 0x00;
    public byte keyDisconnect = (byte) 0x00;
    public byte keyNone = (byte) 0x00;
    public byte keyRepeat = (byte) 0x00;

    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void onByte(byte value);

    /**
     * This and applyBackgroundRes change the background at once, so callers must already be on the
     * UI thread, as Android views require.
     */
    protected void setBackgroundRes(final View view, int resId) {
        view.setBackgroundResource(resId);
    }

    protected void applyBackgroundRes(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    protected void postBackgroundRes(View view, int resId) {
        postBackgroundOnUiThread(view, resId);
    }

    /**
     * runOnUiThread applies the change at once when called on the UI thread and otherwise posts it
     * there; activity must be non-null by then.
     */
    protected void postBackgroundOnUiThread(final View view, final int resId) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(resId);
            }
        });
    }

    protected void postBackgroundDeferred(final View view, final int resId) {
        postBackgroundOnUiThread(view, resId);
    }
}
