/*
 * Drives the player end to end through a simulated BLE remote under Robolectric. The test feeds in
 * a scan result, then the connection and service-discovery callbacks on the gatt the app opened,
 * and then key bytes as characteristic notifications. After each press it checks what the player
 * did, and Host.idle() after every callback lets the app's posted work run before the assertions.
 */
package com.cytevo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.component.fileChooser.PlaylistManager;
import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class BleRemoteTest {

    private static final UUID KEYS = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID KEY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor on which the app must write ENABLE_NOTIFICATION_VALUE once services are
     * found.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic key;

    /** The remote sends one byte: it notifies, and the app reads the byte and acknowledges it. */
    private void send(int value) {
        key.setValue(new byte[]{(byte) value});
        // The value must be set before the callback fires, since the callback is what makes the
        // app look at it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key);
        Host.idle();
    }

    private void press(int value) {
        send(value);
        // A press is the key byte followed by a 0 byte, sent as two notifications in that order.
        send(0);
    }

    @Test
    public void connectAndKeysReachThePlayer() throws Exception {
        String[] songs = {Host.writeWav("Music/s1.wav", 20000).getAbsolutePath(), Host.writeWav("Music/s2.wav", 20000).getAbsolutePath()};
        // Permission and adapter state are set before the player starts, so the connect step finds
        // both in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity player = Host.startPlayer();
        // Both songs go into the playlist so that the 0x20 press below has a second song to move
        // to.
        for (String song : songs) PlaylistManager.savePlaylist(MusicLibrary.findSongByPath(song));
        Host.service.playLocalSong(MusicLibrary.findSongByPath(songs[0]), false);
        Host.idle();

        Host.menu(player, "Connect remote");
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Every scan callback the app registered gets the same fake device. The app is expected to
        // connect to it, which leaves player.bluetoothGatt set.
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(remote, null, -50, 0));
        }
        gatt = player.bluetoothGatt;
        assertTrue(gatt != null);
        BluetoothGattService service = new BluetoothGattService(KEYS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify, read and write, with the config descriptor attached, so the app can enable
        // notifications on the key and read it.
        key = new BluetoothGattCharacteristic(KEY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        key.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(key);
        shadowOf(gatt).addDiscoverableService(service);
        // Connection first, then discovery, the order a link reports them in.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        Host.idle();
        assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, key.getDescriptor(CONFIG).getValue()));

        press(0x22);
        // Two presses of 0x22 move playState from 1001 to 1002.
        assertEquals(1001, LocalPlaybackService.playState);
        press(0x22);
        assertEquals(1002, LocalPlaybackService.playState);
        press(0x20);
        assertEquals("s2", LocalPlaybackService.currentLocalSong.getTitle());
        press(0x2c);
        assertEquals("0.8x", player.speedButton.getText().toString());
        long before = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        press(0x2d);
        long moved = LocalPlaybackService.getCurrentPlayer().getCurrentPosition() - before;
        // The jump must be at least 1000000 and under 1400000, a window that allows for play going
        // on while the press is handled.
        assertTrue("ff " + moved, moved >= 1000000 && moved < 1400000);
        press(0x23);
        assertEquals(20, LocalPlaybackService.playState);
        press(0x2e);
        // 0x2e only has to start a disconnect; the test checks the flag, not a closed link.
        assertTrue(BleGattProfile.disconnecting);
    }
}
