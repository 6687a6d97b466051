/*
 * Turns single bytes from a BLE button device into player actions and on-screen button feedback. A
 * nonzero byte that follows a zero byte is a key code, measured as an offset from
 * activity.lastPayloadByte and kept in pendingCommand. A press shows the pressed look and may send
 * a command to service. The next zero byte is the release: it restores the look and runs the
 * release actions for that same pendingCommand. activity, service and the postBackground helpers
 * are inherited from GattHandler, and the fields below carry state from one onByte call to the
 * next.
 */
package com.cytevo.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Color;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.util.AppUtils;

import java.util.UUID;

public class BleButtonController extends GattHandler {

    /**
     * 是否是点击【断开连接按钮】发生的断开事件
     */
    public static boolean disconnectRequested = false;

    /**
     * Not assigned in this class, so a caller must set it before onCharacteristicChanged runs.
     */
    public UUID configDescriptorUuid;
    /**
     * Scratch copies of the play button's background tag, read again on each play press and each
     * play release.
     */
    int playBtnState;
    Integer playBtnTag;
    /**
     * Code of the last press. It stays after the release, so both the held-key volume branch and
     * the release blocks match against it.
     */
    byte pendingCommand;
    /**
     * True between a release and the next press. It starts false, so nonzero bytes that arrive
     * before the first zero byte are dropped unless the speed branch applies.
     */
    boolean awaitingParam;
    /**
     * Set when the held speed key sent a volume step, so the speed release restores the label
     * instead of sending 401.
     */
    boolean speedAdjusted;

    /**
     * Called once for each received byte. Worked sequence with lastPayloadByte 10: byte 0 arms
     * awaitingParam; byte 43 becomes code 33, shows the pressed next button and sends 24; byte 0
     * then restores the next button.
     */
    @Override
    @SuppressLint("NewApi")
    public void onByte(byte b) {
        // A zero byte skips both nonzero blocks and always goes to the release path.
        if (b != 0) {
            if (!awaitingParam) {
                // 按住倍速按钮时，后续的字节用于调节音量
                if (pendingCommand == 34) {
                    // The byte cast wraps the difference modulo 256. With lastPayloadByte 10, byte
                    // 55 gives 45 and byte 54 gives 44.
                    byte offsetCode = (byte) (b - activity.lastPayloadByte);

                    if (offsetCode == 45) {
                        service.handleCommand(28);
                        speedAdjusted = true;
                    } else if (offsetCode == 44) {
                        service.handleCommand(29);
                        speedAdjusted = true;
                    }
                    // The label change is posted to the UI thread. It is posted again on every
                    // step, not only on the first.
                    if (speedAdjusted) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.speedButton.setText(R.string.btn_volume);
                            }
                        });
                    }
                }

                // While any key is held, every other nonzero byte is dropped here. A second key
                // pressed before the first is released is therefore never seen.
                return;
            }
            // Compound assignment narrows back to byte, so the subtraction wraps. If the byte
            // equals lastPayloadByte the result is 0, which sets pendingCommand to 0 and falls
            // through to the release path.
            b -= activity.lastPayloadByte;
            awaitingParam = false;
            // Remembered because the release byte carries no code, and the release needs to know
            // which button to restore.
            pendingCommand = b;
        }

        if (b != 0) {
            // A value of 0 means nothing is sent to service. Disabled buttons and cases that act
            // on their own leave it at 0.
            int command = 0;

            // Most cases stop at once when their on-screen button is disabled. Case 46 has no such
            // check.
            switch (b) {
                case 37: // 播放/暂停按钮
                {
                    if (!activity.playButton.isEnabled()) {
                        break;
                    }

                    // The tag is compared against drawable ids. A null tag gets the same pressed
                    // look as the play state.
                    playBtnTag = (Integer) activity.playButton.getTag(R.id.play_btn_bg_rid);

                    if (playBtnTag == null) {
                        postBackgroundRes(activity.playButton, R.drawable.play_pause_btn_play_p);
                    } else {
                        playBtnState = playBtnTag;
                        if (playBtnState == R.drawable.play_pause_btn_play_xml) {
                            postBackgroundRes(activity.playButton, R.drawable.play_pause_btn_play_p);
                        }
                        if (playBtnState == R.drawable.play_pause_btn_pause_xml) {
                            postBackgroundRes(activity.playButton, R.drawable.play_pause_btn_pause_p);
                        }
                    }
                    break;
                }
                case 46:  // 断开连接按钮
                    // The flag is set even when bluetoothGatt is null, because the null check
                    // guards only the disconnect() call. Releases have no 46 block.
                    disconnectRequested = true;
                    if (activity.bluetoothGatt != null) {
                        activity.bluetoothGatt.disconnect();
                    }
                    break;
                case 36: // 快进
                    if (!activity.ffButton.isEnabled()) {
                        break;
                    }
                    // Cleared before the task is submitted and set to true again by the 36
                    // release, so it stays false for as long as the key is held.
                    activity.ffReleased = false;
                    postBackgroundRes(activity.ffButton, R.drawable.ff_btn_p);
                    activity.taskExecutor.submit(activity.new FastForwardTask());
                    break;
                case 35: // 快退
                    if (!activity.rewindButton.isEnabled()) {
                        break;
                    }
                    // Same pairing as fast forward: false here, and true again on the 35 release.
                    activity.rewindReleased = false;
                    postBackgroundRes(activity.rewindButton, R.drawable.rewind_btn_p);
                    activity.taskExecutor.submit(activity.new RewindTask());
                    break;

                case 32: // 上一条
                    if (!activity.prevButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.prevButton, R.drawable.prev_btn_p);
                    // Both prev and next clear PlayerSettings.isEnabled before their command goes
                    // out through the shared dispatch. Nothing in this class sets it back.
                    PlayerSettings.isEnabled = false;
                    command = 25;
                    break;

                case 33: // 下一条
                    if (!activity.nextButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.nextButton, R.drawable.next_btn_p);
                    PlayerSettings.isEnabled = false;
                    command = 24;
                    break;

                case 34: // 倍速
                    if (!activity.speedButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.speedButton, R.drawable.btn_default_bg_p);
                    break;
                case 40: // 跟读
                {
                    if (!activity.followReadButton.isEnabled()) {
                        break;
                    }

                    // nanoTime is monotonic, so wall-clock changes do not affect the 400 ms
                    // (400,000,000 ns) gap. A press 300 ms after the last accepted one is ignored
                    // completely, with no pressed look and no command 18. lastNanoTime moves only
                    // on accepted presses.
                    long t = System.nanoTime();

                    if (t - activity.lastNanoTime > 400000000L){
                        activity.lastNanoTime = t;

                        postBackgroundRes(activity.followReadButton, R.drawable.btn_default_bg_p2);
                        command = 18;
                    }

                    break;
                }
                // Compare acts at once through toggleCompare, and nothing is sent to service.
                case 43:
                    if (!activity.compareButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.compareButton, R.drawable.btn_default_bg_p2);
                    activity.toggleCompare();
                    break;
                // The release reads playState again. If playState changes while the key is held,
                // the other button's look is the one restored.
                case 39:
                    // 播放状态为 201 时，A 按钮对应 collectButton
                    if (LocalPlaybackService.playState == 201) {
                        if (activity.collectButton.isEnabled()) {
                            postBackgroundRes(activity.collectButton, R.drawable.btn_default_bg_p);
                            command = 202;
                        }
                    } else {
                        if (!activity.repeatAButton.isEnabled()) {
                            break;
                        }
                        postBackgroundRes(activity.repeatAButton, R.drawable.repeat_a_btn_p);
                        command = 203;
                    }
                    break;

                case 38:
                    if (!activity.repeatReadButton.isEnabled()) {
                        break;
                    }
                    // Blocks the calling thread for 100 ms before posting message 59. Every other
                    // case returns without waiting.
                    AppUtils.sleepMillisQuietly(100);
                    activity.uiHandler.sendEmptyMessage(59);
                    break;

                // Codes 42, 41, 45 and 44 map to commands 19, 20, 21 and 22. Codes 45 and 44 reach
                // this switch only as a fresh press, never while speed is held.
                case 42:
                    if (!activity.loopStartAddButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.loopStartAddButton, R.drawable.loopstart_add_btn_p);
                    command = 19;
                    break;

                case 41:
                    if (!activity.loopStartMinusButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.loopStartMinusButton, R.drawable.loopstart_minus_btn_p);
                    command = 20;
                    break;

                case 45:
                    if (!activity.loopEndAddButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.loopEndAddButton, R.drawable.loopend_add_btn_p);
                    command = 21;
                    break;

                case 44:
                    if (!activity.loopEndMinusButton.isEnabled()) {
                        break;
                    }
                    postBackgroundRes(activity.loopEndMinusButton, R.drawable.loopend_minus_btn_p);
                    command = 22;
                    break;
            }

            // Single dispatch point for every case that set a command. A press then returns
            // without reaching the release code.
            if (command != 0) {
                service.handleCommand(command);
            }
            return;
        }

        // 按键松开
        awaitingParam = true;
        // pendingCommand holds one value, so at most one release block runs. Most blocks check the
        // enabled state again, so a button disabled while held keeps its pressed look.
        if (pendingCommand == 37 && activity.playButton.isEnabled()) {
            playBtnTag = (Integer) activity.playButton.getTag(R.id.play_btn_bg_rid);
            if (playBtnTag == null) {
                postBackgroundDeferred(activity.playButton, R.drawable.play_pause_btn_play_unp);
            } else {
                playBtnState = playBtnTag;
                if (playBtnState == R.drawable.play_pause_btn_play_xml) {
                    postBackgroundDeferred(activity.playButton, R.drawable.play_pause_btn_play_unp);
                }
                if (playBtnState == R.drawable.play_pause_btn_pause_xml) {
                    postBackgroundDeferred(activity.playButton, R.drawable.play_pause_btn_pause_unp);
                }
            }
            // Play or pause happens on release, not on press, after the background has been
            // switched back.
            activity.playOrPause();
        }
        if (pendingCommand == 36 && activity.ffButton.isEnabled()) {
            activity.ffReleased = true;
            postBackgroundDeferred(activity.ffButton, R.drawable.ff_btn_unp);
        }
        if (pendingCommand == 35 && activity.rewindButton.isEnabled()) {
            activity.rewindReleased = true;
            postBackgroundDeferred(activity.rewindButton, R.drawable.rewind_btn_unp);
        }
        if (pendingCommand == 32 && activity.prevButton.isEnabled()) {
            postBackgroundDeferred(activity.prevButton, R.drawable.prev_btn_unp);
        }

        if (pendingCommand == 33 && activity.nextButton.isEnabled()) {
            postBackgroundDeferred(activity.nextButton, R.drawable.next_btn_unp);
        }
        if (pendingCommand == 38) {
            activity.repeatReadButton.isEnabled();
        }

        if (pendingCommand == 34 && activity.speedButton.isEnabled()) {
            postBackgroundDeferred(activity.speedButton, R.drawable.btn_default_bg_unp);
            // A speed press with no volume step sends 401 on release. After any step, the release
            // only restores the label and sends no command.
            if (speedAdjusted) {
                speedAdjusted = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.speedButton.setText(R.string.btn_chgSpeed);
                    }
                });
            } else {
                service.handleCommand(401);
            }
        }

        if (pendingCommand == 40 && activity.followReadButton.isEnabled()) {
            postBackgroundDeferred(activity.followReadButton, R.drawable.btn_default_bg_unp);
        }

        // Unlike the others, 43 restores its background even when the button is disabled, and in
        // that case also greys the text to (112,112,112).
        if (pendingCommand == 43) {
            postBackgroundDeferred(activity.compareButton, R.drawable.btn_default_bg_unp);
            if (!activity.compareButton.isEnabled()) {
                activity.compareButton.setTextColor(Color.rgb(112, 112, 112));
            }
        }

        if (pendingCommand == 39) {
            if (LocalPlaybackService.playState == 201) {
                if (activity.collectButton.isEnabled()) {
                    postBackgroundDeferred(activity.collectButton, R.drawable.btn_default_bg_unp);
                }
            } else {
                if (activity.repeatAButton.isEnabled()) {
                    postBackgroundDeferred(activity.repeatAButton, R.drawable.repeat_a_btn_unp);
                }
            }
        }

        if (pendingCommand == 42 && activity.loopStartAddButton.isEnabled()) {
            postBackgroundDeferred(activity.loopStartAddButton, R.drawable.loopstart_add_btn_unp);
        }
        if (pendingCommand == 41 && activity.loopStartMinusButton.isEnabled()) {
            postBackgroundDeferred(activity.loopStartMinusButton, R.drawable.loopstart_minus_btn_unp);
        }
        if (pendingCommand == 45 && activity.loopEndAddButton.isEnabled()) {
            postBackgroundDeferred(activity.loopEndAddButton, R.drawable.loopend_add_btn_unp);
        }
        if (pendingCommand == 44 && activity.loopEndMinusButton.isEnabled()) {
            postBackgroundDeferred(activity.loopEndMinusButton, R.drawable.loopend_minus_btn_unp);
        }
    }

    /**
     * Turns notifications on locally and writes ENABLE_NOTIFICATION_VALUE to the descriptor, then
     * writes 1 to the characteristic. configDescriptorUuid must name a descriptor of this
     * characteristic, because getDescriptor returns null otherwise.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Runs on every change callback, so each notification repeats the notification setup and
        // the write of 1.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(configDescriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

        // Puts a pause between the descriptor write and the characteristic write. The pause blocks
        // the callback's thread for 200 ms.
        AppUtils.sleepMillisQuietly(200);

        characteristic.setValue(new byte[]{1});
        gatt.writeCharacteristic(characteristic);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Answers every read by writing the single byte 1, the same value the change handler
        // writes. The value that was read is not examined.
        characteristic.setValue(new byte[]{1});
        gatt.writeCharacteristic(characteristic);
    }
}
