/*
 * Translates a stream of single key bytes from a BLE remote into presses and releases of the
 * player's on-screen buttons and into commands for the playback service. onByte is the entry
 * point: it subtracts the activity's lastPayloadByte from each non-zero byte, treats the first one
 * after a zero as a key press, and treats a zero as the release of the key held in pendingCommand.
 * While the volume key is held, further non-zero bytes are read as combinations. Press handlers
 * show the pressed background and release handlers restore it, and many of them pass an action
 * code to service.handleCommand; flags set during a press or combination decide whether the
 * matching release still performs its action. The GATT callbacks answer a characteristic change by
 * reading that characteristic and writing a single byte 1 back to it.
 */
package com.cytevo.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;

import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.component.fileChooser.FileRecord;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.customview.LrcParser;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;

import java.util.UUID;

/**
 * Supplies GattHandler with the UUIDs and key byte values for this remote and implements its byte
 * and characteristic callbacks. Every press and release handler dereferences activity and service,
 * and only the two-argument constructor sets them.
 */
public class BleGattProfile extends GattHandler {

    /**
     * All eight UUIDs are 16-bit numbers placed in the Bluetooth base UUID. 0x2902 is the standard
     * Client Characteristic Configuration descriptor, 0x180F the Battery service and 0x2A19 its
     * Battery Level characteristic.
     */
    public final UUID serviceFfe0Uuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final UUID descriptor2902Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final UUID characteristicFfe1Uuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public final UUID serviceFff0Uuid = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    public final UUID serviceFff8Uuid = UUID.fromString("0000FFF8-0000-1000-8000-00805f9b34fb");
    public final UUID characteristicFff1Uuid = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
    public final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * These are key codes as they read after onByte subtracts activity.lastPayloadByte. The switch
     * in onByte repeats these values as literal case labels, so changing one here also means
     * changing its case label.
     */
    public final byte prevCommand = 0x21;
    public final byte nextCommand = 0x20;
    public final byte playPauseCommand = 0x22;
    public final byte rewindCommand = 0x28;
    public final byte fastForwardCommand = 0x2d;
    public final byte repeatCommand = 0x27;
    public final byte volumeCommand = 0x2c;
    public final byte speedCommand = 0x23;
    public final byte auxCommand = 0x24;
    public final byte collectRepeatCommand = 0x2b;
    public final byte loopStartAddCommand = 0x2a;
    public final byte loopStartMinusCommand = 0x26;
    public final byte loopEndAddCommand = 0x29;
    public final byte loopEndMinusCommand = 0x25;
    public final byte disconnectCommand = 0x2e;
    /**
     * Zero is also the release byte in onByte, so no key can use this value.
     */
    public final byte noneCommand = 0x00;

    /**
     * True after a release, so the next non-zero byte is taken as a new press and stored in
     * pendingCommand. False while a key is held, when non-zero bytes are combinations.
     */
    private boolean awaitingCommand = true;
    /**
     * Set when a combination on the held volume key sends action 28 or 29. The volume release then
     * restores the button label and skips its own action 401.
     */
    private boolean volumeTextPending = false;
    /**
     * Set when a combination on the held volume key flips autoSplitSentence. The volume release
     * clears it and skips action 401.
     */
    private boolean autoSplitToggled = false;
    /**
     * Key code of the press being held, which picks the release handler when a zero arrives. It is
     * not cleared on release.
     */
    private byte pendingCommand = 0;
    /**
     * The last byte onByte processed, after the offset is applied. A zero that arrives while this
     * is already zero is ignored, so repeated zeros release only once. Combination bytes return
     * before updating it.
     */
    private byte lastCommand = 0;
    /**
     * Scratch copies of the play button's background tag. They are written both by
     * pressPlayPauseButton on the calling thread and by the release Runnable on the UI thread.
     */
    private Integer playButtonTag = null;
    private int playButtonState = 0;
    /**
     * System.nanoTime stamps used for debouncing. lastSpeedTapTime is read and written only by
     * releaseSpeedButton, and lastVolumeTapTime only by releaseAuxButton.
     */
    private long lastSpeedTapTime = 0;
    private long lastVolumeTapTime = 0;

    /**
     * Set to true when the disconnect key is pressed, before the GATT disconnect is requested.
     * Nothing in this class sets it back to false.
     */
    public static boolean disconnecting = false;

    /**
     * Fills the inherited UUID and key fields but leaves activity and service unset.
     */
    public BleGattProfile() {
        this.serviceUuid = serviceFfe0Uuid;
        this.configDescriptorUuid = descriptor2902Uuid;
        this.keyCharacteristicUuid = characteristicFfe1Uuid;
        this.fff0ServiceUuid = serviceFff0Uuid;
        this.fff8ServiceUuid = serviceFff8Uuid;
        this.fff1CharacteristicUuid = characteristicFff1Uuid;
        this.batteryUuid = batteryServiceUuid;
        this.batteryLevelCharacteristicUuid = batteryLevelUuid;

        this.keyPrev = prevCommand;
        this.keyNext = nextCommand;
        this.keyPlayPause = playPauseCommand;
        this.keyRewind = rewindCommand;
        this.keyFastForward = fastForwardCommand;
        this.keyRepeat = repeatCommand;
        this.keyVolume = volumeCommand;
        this.keySpeed = speedCommand;
        this.keyAux = auxCommand;
        this.keyCollectRepeat = collectRepeatCommand;
        this.keyLoopStartAdd = loopStartAddCommand;
        this.keyLoopStartMinus = loopStartMinusCommand;
        this.keyLoopEndAdd = loopEndAddCommand;
        this.keyLoopEndMinus = loopEndMinusCommand;
        this.keyDisconnect = disconnectCommand;
        this.keyNone = noneCommand;
    }

    /**
     * Sets the inherited UUID fields plus activity and service. The inherited key fields are not
     * assigned here.
     */
    public BleGattProfile(MainActivity activity, LocalPlaybackService service) {
        this.serviceUuid = serviceFfe0Uuid;
        this.configDescriptorUuid = descriptor2902Uuid;
        this.keyCharacteristicUuid = characteristicFfe1Uuid;
        this.fff0ServiceUuid = serviceFff0Uuid;
        this.fff8ServiceUuid = serviceFff8Uuid;
        this.fff1CharacteristicUuid = characteristicFff1Uuid;
        this.batteryUuid = batteryServiceUuid;
        this.batteryLevelCharacteristicUuid = batteryLevelUuid;
        this.activity = activity;
        this.service = service;
    }

    /**
     * Handles the release of key 0x24 on the UI thread. The compare button's unpressed background
     * is restored even when the button is disabled, and comparison is toggled subject to the
     * debounce below.
     */
    private void releaseAuxButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyBackgroundRes(activity.compareButton, R.drawable.btn_default_bg_unp);
                long now = System.nanoTime();
                // 1000000000 ns is one second, so the compare toggles at most once per second
                // however fast the key is released. Comparing the difference of two
                // nanoTime values stays correct across the counter wrapping.
                if ((now - lastVolumeTapTime) > 1000000000) {
                    lastVolumeTapTime = now;
                    activity.toggleCompare();
                }
                // The check comes after toggleCompare, so the text is greyed (0x70 per channel)
                // whenever the button is disabled at this point, including when the toggle
                // disabled it.
                if (!activity.compareButton.isEnabled()) {
                    activity.compareButton.setTextColor(Color.rgb(0x70, 0x70, 0x70));
                }
            }
        });
    }

    /**
     * Handles the release of key 0x2b by re-running the branch choice of pressRepeatButton against
     * current state to pick which button gets its unpressed background; no command is sent.
     * Because the choice is made again, a change of mode or playState while the key is held resets
     * the button the new state selects.
     */
    private void releaseRepeatButton() {
        if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
            if (!activity.collectButton.isEnabled()) return;
        } else if (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex <= -1) {
            if (LocalPlaybackService.playState != 201) {
                if (!activity.repeatAButton.isEnabled()) return;
                postBackgroundDeferred(activity.repeatAButton, R.drawable.repeat_a_btn_unp);
                return;
            }
            if (!activity.collectButton.isEnabled()) return;
        } else if (LocalPlaybackService.playState != 1002
                || !activity.collectButton.isEnabled()) return;
        postBackgroundDeferred(activity.collectButton, R.drawable.btn_default_bg_unp);
    }

    /**
     * Only restores the background; the previous-track action was already sent on press.
     */
    private void releasePrevButton() {
        if (!activity.prevButton.isEnabled()) return;
        postBackgroundDeferred(activity.prevButton, R.drawable.prev_btn_unp);
    }

    /**
     * The action runs on press, not release. It is sent only if the button is enabled when the
     * Runnable executes on the UI thread.
     */
    private void pressPrevButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.prevButton.isEnabled()) return;
                setBackgroundRes(activity.prevButton, R.drawable.prev_btn_p);
                PlayerSettings.isEnabled = false;
                service.handleCommand(Integer.valueOf(25)); // ACTION_PREV
            }
        });
    }

    /**
     * Only restores the background; the next-track action was already sent on press.
     */
    private void releaseNextButton() {
        if (!activity.nextButton.isEnabled()) return;
        postBackgroundDeferred(activity.nextButton, R.drawable.next_btn_unp);
    }

    private void pressNextButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.nextButton.isEnabled()) return;
                setBackgroundRes(activity.nextButton, R.drawable.next_btn_p);
                PlayerSettings.isEnabled = false;
                service.handleCommand(Integer.valueOf(24)); // ACTION_NEXT
            }
        });
    }

    /**
     * On the UI thread, marks rewindReleased and sends one backward seek unless
     * MainActivity.skipRewind is set. That flag is cleared here, so it suppresses only this one
     * release.
     */
    private void releaseRewindButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.rewindButton.isEnabled()) return;
                applyBackgroundRes(activity.rewindButton, R.drawable.rewind_btn_unp);
                activity.rewindReleased = true;
                if (MainActivity.skipRewind) {
                    MainActivity.skipRewind = false;
                    return;
                }
                service.handleCommand(Integer.valueOf(27)); // ACTION_SEEK_BACKWARD
            }
        });
    }

    /**
     * rewindReleased is cleared before RewindTask is submitted to taskExecutor, so it is already
     * false when the task starts; the release sets it back to true. Unlike most handlers, the
     * enabled check here runs on the calling thread.
     */
    private void pressRewindButton() {
        if (!activity.rewindButton.isEnabled()) return;
        activity.rewindReleased = false;
        postBackgroundRes(activity.rewindButton, R.drawable.rewind_btn_p);
        activity.taskExecutor.submit(activity.new RewindTask());
    }

    /**
     * Mirrors releaseRewindButton: ffReleased is set, and one forward seek is sent unless the
     * one-shot MainActivity.skipForward flag is set, in which case the flag is cleared instead.
     */
    private void releaseFastForwardButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.ffButton.isEnabled()) return;
                applyBackgroundRes(activity.ffButton, R.drawable.ff_btn_unp);
                activity.ffReleased = true;
                if (MainActivity.skipForward) {
                    MainActivity.skipForward = false;
                    return;
                }
                service.handleCommand(Integer.valueOf(26)); // ACTION_SEEK_FORWARD
            }
        });
    }

    /**
     * ffReleased is cleared before FastForwardTask is submitted, so the task starts with the key
     * marked as held.
     */
    private void pressFastForwardButton() {
        if (!activity.ffButton.isEnabled()) return;
        activity.ffReleased = false;
        postBackgroundRes(activity.ffButton, R.drawable.ff_btn_p);
        activity.taskExecutor.submit(activity.new FastForwardTask());
    }

    /**
     * Handles the press of key 0x27 on the repeat-read button and copies its background tag into
     * activity.repeatReadTag and repeatReadState. A pause tag gets the pressed pause background, a
     * missing tag gets the default pressed background, and any other tag keeps its background.
     */
    private void pressModeButton() {
        if (!activity.repeatReadButton.isEnabled()) return;
        activity.repeatReadTag = (Integer) activity.repeatReadButton.getTag(R.id.repeatread_btn_bg_rid);
        if (activity.repeatReadTag != null) {
            activity.repeatReadState = (Integer) activity.repeatReadButton.getTag(R.id.repeatread_btn_bg_rid);
            if (activity.repeatReadState == R.drawable.play_pause_btn_pause_xml)
                postBackgroundRes(activity.repeatReadButton, R.drawable.play_pause_btn_pause_p);
        } else
            postBackgroundRes(activity.repeatReadButton, R.drawable.btn_default_bg_p2);
        // Blocks the thread that called onByte for 100 ms before message 59 goes to the activity's
        // uiHandler.
        AppUtils.sleepMillisQuietly(100);
        activity.uiHandler.sendEmptyMessage(59);
    }

    private void releaseModeButton() {
        if (!activity.repeatReadButton.isEnabled()) return;
    }

    /**
     * Handles the press of key 0x2b on the UI thread. In simulate mode it collects (202).
     * Otherwise, with auto-split off or no lyric line, playState 201 collects and any other state
     * sets repeat point A (203); with auto-split on and a lyric line, only playState 1002
     * collects. For example, with autoSplitSentence 1, firstLineIndex 3 and playState 201, the
     * last branch runs and returns, because 201 is not 1002. A disabled target button also means
     * no command is sent.
     */
    private void pressRepeatButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
                    if (!activity.collectButton.isEnabled()) return;
                    setBackgroundRes(activity.collectButton, R.drawable.btn_default_bg_p);
                    service.handleCommand(Integer.valueOf(202)); // ACTION_COLLECT
                } else if (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex <= -1) {
                    if (LocalPlaybackService.playState != 201) {
                        if (!activity.repeatAButton.isEnabled()) return;
                        setBackgroundRes(activity.repeatAButton, R.drawable.repeat_a_btn_p);
                        service.handleCommand(Integer.valueOf(203)); // ACTION_SET_REPEAT_A
                        return;
                    }
                    if (!activity.collectButton.isEnabled()) return;
                    setBackgroundRes(activity.collectButton, R.drawable.btn_default_bg_p);
                    service.handleCommand(Integer.valueOf(202)); // ACTION_COLLECT
                } else {
                    if (LocalPlaybackService.playState != 1002
                            || !activity.collectButton.isEnabled()) return;
                    setBackgroundRes(activity.collectButton, R.drawable.btn_default_bg_p);
                    service.handleCommand(Integer.valueOf(202)); // ACTION_COLLECT
                }
            }
        });
    }

    /**
     * The four loop-point keys share one pattern. The press sends its action (19 to 22) on the UI
     * thread, and the release only restores the unpressed background if the button is enabled.
     */
    private void releaseLoopStartAddButton() {
        if (!activity.loopStartAddButton.isEnabled()) return;
        postBackgroundDeferred(activity.loopStartAddButton, R.drawable.loopstart_add_btn_unp);
    }

    /**
     * Key 0x2a moves the loop start forward through action 19.
     */
    private void pressLoopStartAddButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.loopStartAddButton.isEnabled()) return;
                setBackgroundRes(activity.loopStartAddButton, R.drawable.loopstart_add_btn_p);
                service.handleCommand(Integer.valueOf(19)); // ACTION_ADD_LOOP_START
            }
        });
    }

    private void releaseLoopStartMinusButton() {
        if (!activity.loopStartMinusButton.isEnabled()) return;
        postBackgroundDeferred(activity.loopStartMinusButton, R.drawable.loopstart_minus_btn_unp);
    }

    /**
     * Key 0x26 moves the loop start back through action 20.
     */
    private void pressLoopStartMinusButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.loopStartMinusButton.isEnabled()) return;
                setBackgroundRes(activity.loopStartMinusButton, R.drawable.loopstart_minus_btn_p);
                service.handleCommand(Integer.valueOf(20)); // ACTION_MINUS_LOOP_START
            }
        });
    }

    private void releaseLoopEndAddButton() {
        if (!activity.loopEndAddButton.isEnabled()) return;
        postBackgroundDeferred(activity.loopEndAddButton, R.drawable.loopend_add_btn_unp);
    }

    /**
     * Key 0x29 moves the loop end forward through action 21. The same code while the volume key is
     * held is a combination instead.
     */
    private void pressLoopEndAddButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.loopEndAddButton.isEnabled()) return;
                setBackgroundRes(activity.loopEndAddButton, R.drawable.loopend_add_btn_p);
                service.handleCommand(Integer.valueOf(21)); // ACTION_ADD_LOOP_END
            }
        });
    }

    private void releaseLoopEndMinusButton() {
        if (!activity.loopEndMinusButton.isEnabled()) return;
        postBackgroundDeferred(activity.loopEndMinusButton, R.drawable.loopend_minus_btn_unp);
    }

    /**
     * Key 0x25 moves the loop end back through action 22. The same code while the volume key is
     * held is a combination instead.
     */
    private void pressLoopEndMinusButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.loopEndMinusButton.isEnabled()) return;
                setBackgroundRes(activity.loopEndMinusButton, R.drawable.loopend_minus_btn_p);
                service.handleCommand(Integer.valueOf(22)); // ACTION_MINUS_LOOP_END
            }
        });
    }

    /**
     * Shows the pressed variant that matches the play button's current background tag, using play
     * when there is no tag. A tag that matches neither drawable leaves the background unchanged.
     * Playing or pausing waits for the release.
     */
    private void pressPlayPauseButton() {
        if (!activity.playButton.isEnabled())
            return;
        playButtonTag = (Integer) activity.playButton.getTag(R.id.play_btn_bg_rid);
        if (playButtonTag == null) {
            postBackgroundRes(activity.playButton, R.drawable.play_pause_btn_play_p);
            return;
        }
        playButtonState = playButtonTag.intValue();
        if (playButtonState == R.drawable.play_pause_btn_play_xml)
            postBackgroundRes(activity.playButton, R.drawable.play_pause_btn_play_p);
        if (playButtonState == R.drawable.play_pause_btn_pause_xml)
            postBackgroundRes(activity.playButton, R.drawable.play_pause_btn_pause_p);
    }

    /**
     * On the UI thread, restores the unpressed variant for the same tag and then calls
     * playOrPause. playOrPause is called even when the tag matched neither drawable.
     */
    private void releasePlayPauseButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.playButton.isEnabled()) return;
                playButtonTag = (Integer) activity.playButton.getTag(R.id.play_btn_bg_rid);
                if (playButtonTag == null) {
                    applyBackgroundRes(activity.playButton, R.drawable.play_pause_btn_play_unp);
                } else {
                    playButtonState = playButtonTag.intValue();
                    if (playButtonState == R.drawable.play_pause_btn_play_xml)
                        applyBackgroundRes(activity.playButton, R.drawable.play_pause_btn_play_unp);
                    if (playButtonState == R.drawable.play_pause_btn_pause_xml)
                        applyBackgroundRes(activity.playButton, R.drawable.play_pause_btn_pause_unp);
                }
                activity.playOrPause();
            }
        });
    }

    /**
     * Key 0x2c drives activity.speedButton. Its label and its release action are changed by the
     * combinations handled in onByte.
     */
    private void pressVolumeButton() {
        if (!activity.speedButton.isEnabled()) return;
        postBackgroundRes(activity.speedButton, R.drawable.btn_default_bg_p);
    }

    /**
     * Action 401 is sent only for a plain tap. If a combination sent 28 or 29 during the hold, the
     * release restores the btn_chgSpeed label instead; if a combination toggled auto-split, it
     * only clears that flag. Each flag is cleared here so the next plain tap acts again.
     */
    private void releaseVolumeButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.speedButton.isEnabled()) return;
                applyBackgroundRes(activity.speedButton, R.drawable.btn_default_bg_unp);
                if (volumeTextPending) {
                    volumeTextPending = false;
                    activity.speedButton.setText(R.string.btn_chgSpeed);
                    return;
                }
                if (autoSplitToggled) {
                    autoSplitToggled = false;
                    return;
                }
                service.handleCommand(Integer.valueOf(401));
            }
        });
    }

    /**
     * Key 0x23 drives the follow-read button. The follow-read action (18) is sent on release, not
     * on press.
     */
    private void pressSpeedButton() {
        if (!activity.followReadButton.isEnabled()) return;
        postBackgroundRes(activity.followReadButton, R.drawable.btn_default_bg_p2);
    }

    private void releaseSpeedButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.followReadButton.isEnabled()) return;
                applyBackgroundRes(activity.followReadButton, R.drawable.btn_default_bg_unp);
                long now = System.nanoTime();
                // 800000000 ns is 0.8 s; releases closer together than that do not toggle
                // follow-read again.
                if ((now - lastSpeedTapTime) > 800000000) {
                    lastSpeedTapTime = now;
                    service.handleCommand(Integer.valueOf(18)); // ACTION_FOLLOW_READ
                }
            }
        });
    }

    /**
     * Key 0x24 drives the compare button. The comparison is toggled in releaseAuxButton.
     */
    private void pressAuxButton() {
        if (!activity.compareButton.isEnabled()) return;
        postBackgroundRes(activity.compareButton, R.drawable.btn_default_bg_p2);
    }

    // A non-zero byte after a zero is a key press (offset by the activity's payload byte),
    // further non-zero bytes are combinations while a key is held, zero is the release.
    @SuppressLint("NewApi")
    @Override
    public void onByte(byte b) {
        if (b != 0) {
            // A key is already held. Only the volume key gives meaning to further non-zero bytes;
            // for any other held key they are dropped. Either way the method returns without
            // changing pendingCommand or lastCommand.
            if (!awaitingCommand) {
                if (pendingCommand == volumeCommand) {
                    // Offsets the byte the same way as a press byte, with the subtraction wrapping
                    // within a byte. For example, with lastPayloadByte 0x10, a raw 0x39 gives
                    // 0x29, which sends action 28.
                    b = (byte) (b - activity.lastPayloadByte);
                    if (b == loopEndAddCommand) {
                        service.handleCommand(Integer.valueOf(28));
                        volumeTextPending = true;
                    } else if (b == loopEndMinusCommand) {
                        service.handleCommand(Integer.valueOf(29));
                        volumeTextPending = true;
                    } else if (b == auxCommand) {
                        // Flips auto-split between 0 and 1, stores the new value through
                        // PlayerSettings.saveRecord, and notifies the service handler with 167
                        // when turning it off or 166 when turning it on. Any other stored value is
                        // left alone and does not set autoSplitToggled.
                        if (PlaybackConfig.autoSplitSentence == 1) {
                            PlayerSettings.saveRecord(new FileRecord("autoSplitSentence", Integer.valueOf(0)));
                            PlaybackConfig.autoSplitSentence = 0;
                            LocalPlaybackService.handler.sendEmptyMessage(167);
                            autoSplitToggled = true;
                        } else if (PlaybackConfig.autoSplitSentence == 0) {
                            PlayerSettings.saveRecord(new FileRecord("autoSplitSentence", Integer.valueOf(1)));
                            PlaybackConfig.autoSplitSentence = 1;
                            LocalPlaybackService.handler.sendEmptyMessage(166);
                            autoSplitToggled = true;
                        }
                    }
                    // Shows the btn_volume label while the key is held. releaseVolumeButton puts
                    // btn_chgSpeed back.
                    if (volumeTextPending) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.speedButton.setText(R.string.btn_volume);
                            }
                        });
                    }
                }
                return;
            }
            // This is the first non-zero byte after a release, so it is offset and remembered as
            // the held key. For example, with lastPayloadByte 0x10, a raw 0x32 becomes 0x22,
            // play/pause. A raw byte equal to the offset becomes 0 and is handled by the release
            // branch below.
            b = (byte) (b - activity.lastPayloadByte);
            awaitingCommand = false;
            pendingCommand = b;
        }
        // Release: re-arms onByte for the next press. A zero lastCommand means the previous byte
        // was already a release or nothing has been pressed yet, so this duplicate zero does
        // nothing more.
        if (b == 0) {
            awaitingCommand = true;
            if (lastCommand == 0)
                return;
            // The release handler is chosen by pendingCommand, the key that was pressed, not by
            // this zero byte. Codes without a branch here, such as the disconnect key 0x2e, get no
            // release handling.
            if (pendingCommand == playPauseCommand) {
                releasePlayPauseButton();
            } else if (pendingCommand == fastForwardCommand)
                releaseFastForwardButton();
            else if (pendingCommand == rewindCommand)
                releaseRewindButton();
            else if (pendingCommand == prevCommand)
                releasePrevButton();
            else if (pendingCommand == nextCommand)
                releaseNextButton();
            else if (pendingCommand == repeatCommand)
                releaseModeButton();
            else if (pendingCommand == volumeCommand)
                releaseVolumeButton();
            else if (pendingCommand == speedCommand)
                releaseSpeedButton();
            else if (pendingCommand == auxCommand)
                releaseAuxButton();
            else if (pendingCommand == collectRepeatCommand)
                releaseRepeatButton();
            else if (pendingCommand == loopStartAddCommand)
                releaseLoopStartAddButton();
            else if (pendingCommand == loopStartMinusCommand)
                releaseLoopStartMinusButton();
            else if (pendingCommand == loopEndAddCommand)
                releaseLoopEndAddButton();
            else if (pendingCommand == loopEndMinusCommand) {
                releaseLoopEndMinusButton();
            }
        } else {
            // Press dispatch on the offset byte. Unknown codes fall to default and do nothing, but
            // they still become lastCommand, so their later zero passes the duplicate check.
            switch (b) {
                default:
                    break;
                case 0x21:
                    pressPrevButton();
                    break;
                case 0x20:
                    pressNextButton();
                    break;
                case 0x22:
                    pressPlayPauseButton();
                    break;
                case 0x28:
                    pressRewindButton();
                    break;
                case 0x2d:
                    pressFastForwardButton();
                    break;
                case 0x27:
                    pressModeButton();
                    break;
                case 0x2c:
                    pressVolumeButton();
                    break;
                case 0x23:
                    pressSpeedButton();
                    break;
                case 0x24:
                    pressAuxButton();
                    break;
                case 0x2b:
                    pressRepeatButton();
                    break;
                case 0x2a:
                    pressLoopStartAddButton();
                    break;
                case 0x26:
                    pressLoopStartMinusButton();
                    break;
                case 0x29:
                    pressLoopEndAddButton();
                    break;
                case 0x25:
                    pressLoopEndMinusButton();
                    break;
                case 0x2e:
                    // The static flag is set before the disconnect request and is set regardless
                    // of it. If the activity has no bluetoothGatt, no disconnect is requested.
                    disconnecting = true;
                    if (activity.bluetoothGatt != null) {
                        activity.bluetoothGatt.disconnect();
                    }
                    break;
            }
        }
        // Recorded after every press, and after every release that gets past the duplicate check,
        // where it becomes zero.
        lastCommand = b;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Each change notification is answered with a read request for the same characteristic.
        // The changed value is not inspected here.
        gatt.readCharacteristic(characteristic);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value read is discarded and replaced with the single byte 1, which is then written
        // back to the same characteristic.
        byte[] response = new byte[] { 1 };
        characteristic.setValue(response);
        gatt.writeCharacteristic(characteristic);
    }
}
