/*
 * Base for playback controllers built on a SoundTouch stream player. play, release, startPlayback,
 * flush and setLooping each run a fixed sequence of overridable hooks around an abstract step that
 * subclasses implement. Speed works as an index into a fixed table of step values, and that index
 * is static, so every controller shares it. Forward and backward seeks first look at the service's
 * play state, the current player mode, the sentence auto-split setting and the lyric indexes. From
 * those they choose to preview only, to move the segment start, or to seek directly. Results go to
 * the UI as handler messages 5, 15, 53 and 161, and as local broadcasts.
 */
package com.cytevo.soundtest;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.component.fileChooser.FileRecord;
import com.cytevo.soundtest.customview.LrcParser;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 播放控制抽象类。
 * - 提供播放速度控制、播放进度调整、倍速切换等基础播放功能
 * - 定义播放引擎的生命周期方法，供子类具体实现
 * - 管理播放状态、进度信息、SoundTouch播放器实例
 */
public abstract class PlayerController implements PlaybackEngine {
    /**
     * One instance is reused for every message-15 progress update, so receivers all get the same
     * object and see each later change to it.
     */
    protected PlaybackProgress progress ;            // 播放进度信息对象
    protected com.smp.soundtouchandroid.SoundStreamAudioPlayer soundTouch;        // SoundTouch播放器实例
    protected LocalPlaybackService service;          // 本地播放服务实例，用于发送本地广播
    protected Future<?> scheduledTask;               // 异步任务引用
    protected int playMode;                          // 播放模式标识

    // 当前播放速度(可通过changeSpeedStep等方法修改）
    protected float speed;
    // 当前音调
    protected float pitch;
    // 主线程 Handler，用于向UI发送消息
    protected Handler handler;
    // 线程池
    protected ThreadPoolExecutor executor;
    // 快进/快退时暂存的位置，小于0表示尚未设置
    private long seekPosition;

    /**
     * Twenty-six entries: 0.1 steps from 0.5 up to 2.0 at index 15, then 0.2 steps up to 4.0.
     * Index 5 is 1.0, and PlaybackConfig.speedLevelFlags uses the same indexing.
     */
    final float[] speedSteps = {
            0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f,
            1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f, 2.2f, 2.4f,
            2.6f, 2.8f, 3.0f, 3.2f, 3.4f, 3.6f, 3.8f, 4.0f
    };// 可选倍速列表
    /**
     * Static, so the chosen speed step carries over to any new controller. changeSpeedStep and
     * setSpeedStep are the only methods here that change it.
     */
    protected static int speedIndex = 5;        // 当前倍速在speedSteps中的索引，默认5（1.0倍）

    /**
     * At the end of a loop the player waits PlaybackConfig.loopEndPauseMs, then plays the loop
     * again unless it was paused or replaced meanwhile.
     */
    protected final com.smp.soundtouchandroid.OnCompletionListener loopEndPause = new com.smp.soundtouchandroid.OnCompletionListener() {
        @Override
        public void onCompletion() {
            // The player is captured at completion time so that the delayed task can check
            // soundTouch still refers to that same instance before it restarts playback.
            final com.smp.soundtouchandroid.SoundStreamAudioPlayer player = soundTouch;
            // A delay of zero or less skips the pause entirely, and this listener then does
            // nothing.
            if (player == null || PlaybackConfig.loopEndPauseMs <= 0) {
                return;
            }
            player.pause();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (soundTouch == player && (LocalPlaybackService.playState == 201
                            || LocalPlaybackService.playState == 1002)) {
                        player.start();
                    }
                }
            }, PlaybackConfig.loopEndPauseMs);
        }
    };

    /** 构造函数 */
    public PlayerController(int playMode, LocalPlaybackService service, float speed, float pitch, Handler handler, ThreadPoolExecutor executor) {
        // 播放业务参数传递
        this.playMode = playMode;
        this.service = service;
        this.speed = speed;
        this.pitch = pitch;
        this.handler = handler;
        this.executor = executor;
        // 初始化播放进度信息
        progress =new PlaybackProgress();
        // -1 marks the preview position as unset, so the first seek preview starts from the live
        // position.
        seekPosition = -1;
    }

    /**
     * The order is prepare, then the subclass playback, then shared post-processing, which clears
     * the preview position and notifies the UI.
     */
    @Override
    public void play() {
        // 1. 播放前预处理
        onPrepare();
        // 2. 子类实现具体播放逻辑
        playImpl();
        // 3. 播放后处理
        onAfterPlay();
    }

    @Override
    public void release() {
        // Releases the subclass resources before onPlaybackStopped notifies the UI, so the UI
        // update runs after the player resources are gone.
        beforeRelease();
        // 子类释放播放器资源
        releaseImpl();
        // 通知UI更新状态
        onPlaybackStopped();
    }

    @Override
    public void startPlayback() {
        // 预处理
        beforeStart();
        // 子类专属逻辑
        startPlaybackImpl();
        // 公共处理
        afterStart();
    }

    /**
     * Runs beforeFlush, flushImpl and afterFlush in that order. Both hooks are empty by default,
     * so with no overrides only the UI update and the broadcast in afterFlush take effect.
     */
    public void flush() {
        // 预处理
        beforeFlush();
        // 子类专属的处理逻辑
        flushImpl();
        // 公共处理（UI更新、广播）
        afterFlush();
    }

    @Override
    public void speedUp() {
        // 确保播放器已初始化
        if (soundTouch== null) return;
        // 倍速索引加一
        changeSpeedStep(400, null);
    }

    @Override
    public void speedDown() {
        // 确保播放器已初始化
        if (soundTouch== null) return;
        // 倍速索引减一
        changeSpeedStep(402, null);
    }

    @Override
    public void resetPlayback() {
        // 快退
        if (soundTouch == null) return;
        // States 20 and 19 ignore the backward seek completely.
        if (LocalPlaybackService.playState == 20) return;
        if (LocalPlaybackService.playState == 19) return;
        // In state 1001 the move never reaches the direct seek below. The simulate mode and the
        // auto-split case with lyric indexes only preview the new position; otherwise the segment
        // start is moved.
        if (LocalPlaybackService.playState == 1001) {
            if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
                seekBackPreview();
                return;
            }
            // With auto-split set to 1, the lyric-line index and the service index must both be
            // negative to take the first branch and both be non-negative to take the second. A
            // mixed pair, or a setting other than 0 or 1, falls through to the code below.
            if (PlaybackConfig.autoSplitSentence == 0 || (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex < 0 && LocalPlaybackService.currentIndex < 0)) {
                seekBackAndPlay();
                return;
            } else if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0 && LocalPlaybackService.currentIndex >= 0) {
                seekBackPreview();
                return;
            }
        }
        if (LocalPlaybackService.playState == 1004) {
            seekBackPreview();
            return;
        }
        // 当前播放点 - 快退步长
        long newPosition = soundTouch.getPosition() - PlaybackConfig.rewindStep;
        // Within a segment the result is clamped to the segment start. For example, position 5000
        // minus step 2000 gives 3000, which is raised to 4000 when the start is 4000.
        if (LocalPlaybackService.playState == 201
                || PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE
                || (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0
                && LocalPlaybackService.currentIndex >= 0)
                ) {
            // 不早于句段起点
            if (newPosition <= LocalPlaybackService.currentPosition ) {
                newPosition = LocalPlaybackService.currentPosition;
            }
            soundTouch.seekTo(newPosition);
            return;
        }
        // 不早于开头
        if (newPosition <= 0 ) {
            // Outside a segment the only floor is the start of the track.
            newPosition = 0;
        }
        soundTouch.seekTo(newPosition);
        // In state 1002 the new segment start is the position read back after the seek, not
        // newPosition.
        // Long.MIN_VALUE marks the end as unset.
        if (LocalPlaybackService.playState == 1002) {
            // In state 1002 the loop points are cleared first, so that the old end cannot remain
            // active around the new start.
            soundTouch.clearLoopPoints();
            // 以当前位置为句段起点，终点置为未设置
            LocalPlaybackService.currentPosition=soundTouch.getPosition();
            LocalPlaybackService.endPosition=Long.MIN_VALUE;
            soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
        }
        // Records the clamped target rather than the position read back from the player.
        LocalPlaybackService.lastSeekTime = newPosition;
        // The title refresh after a direct seek is sent only on API level 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            sendTitleMessage(null);
        }

    }

    @Override
    public void stopPlayback() {
        // 快进
        if (soundTouch == null ) return;
        if (LocalPlaybackService.playState == 20) return;
        if (LocalPlaybackService.playState == 19) return;
        // This mirrors the state checks in resetPlayback: states 20 and 19 return at once, state
        // 1001 either previews or moves the segment start, and state 1004 always previews.
        if (LocalPlaybackService.playState == 1001) {
            if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
                seekForwardPreview();
                return;
            }
            if (PlaybackConfig.autoSplitSentence == 0 || (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex < 0 && LocalPlaybackService.currentIndex < 0)) {
                seekForwardAndPlay();
                return;
            } else if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0 && LocalPlaybackService.currentIndex >= 0) {
                seekForwardPreview();
                return;
            }
        }
        if (LocalPlaybackService.playState == 1004) {
            seekForwardPreview();
            return;
        }
        // 当前播放点 + 快进步长
        long newPosition = soundTouch.getPosition() + PlaybackConfig.fastForwardStep;
        // Within a segment the result is capped at the segment end. An end of Long.MIN_VALUE set
        // earlier would make any target at least that value and pull it down to it.
        if (LocalPlaybackService.playState == 201
                || PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE
                || (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0
                && LocalPlaybackService.currentIndex >= 0)) {
            // 不超过句段终点
            if (newPosition >= LocalPlaybackService.endPosition) {
                newPosition = LocalPlaybackService.endPosition;
            }
            soundTouch.seekTo(newPosition);
            return;
        }
        // 不超过结尾前的位置
        if (newPosition >= soundTouch.getDuration()) {
            // A target at or past the end lands 1400000 before the duration, with a floor of 0.
            // For example, a duration of 1000000 gives max(0, -400000) = 0.
            newPosition = Math.max(0, soundTouch.getDuration() - 1400000);
        }
        soundTouch.seekTo(newPosition);
        // Unlike rewind, state 1002 here stores newPosition itself as the segment start.
        if (LocalPlaybackService.playState == 1002) {
            soundTouch.clearLoopPoints();
            // 以当前位置为句段起点，终点置为未设置
            soundTouch.setLoopStart(newPosition);
            LocalPlaybackService.currentPosition=newPosition;
            LocalPlaybackService.endPosition=Long.MIN_VALUE;
        }
        // As in resetPlayback, the clamped target is stored and the title is refreshed only on API
        // level 21 and above.
        LocalPlaybackService.lastSeekTime = newPosition;
        if (Build.VERSION.SDK_INT >= 21) {
            sendTitleMessage(null);
        }
    }

    @Override
    public void toggleSpeed() {
        // 确保播放器已初始化
        if (soundTouch== null) return;
        // 在已启用的倍速间切换
        changeSpeedStep(401, null);
    }

    /**
     * 播放前预处理，子类可覆写。
     */
    protected void onPrepare() {
    }

    /**
     * 播放后处理：重置上次播放位置记录、通知UI并清除暂存位置。
     */
    protected void onAfterPlay() {
        // The player is set to bypass mode before the UI is told that playback started.
        if(soundTouch != null) {
            soundTouch.setBypass(true);
        }
        sendProgressMessage();
        sendTitleMessage(null);

        // Saves 0 under this record key each time play runs.
        PlayerSettings.saveRecord(new FileRecord("thelastplayposition", Integer.valueOf(0)));

        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.cytevo.broadcaster.wordsunfocusable"));
        // Clears the preview position, so the next seek preview starts again from the live
        // position.
        setSeekPosition(-1);
    }

    @Override
    public void setMuted(boolean flag) {
    }

    @Override
    public void setLoopEnd(long clickPosition) {
        // This setter and the loop and position getters below dereference soundTouch without a
        // null check, so they need a player to exist.
        soundTouch.setLoopEnd(clickPosition);
    }

    @Override
    public void seekTo(long position) {
        if (soundTouch != null) {
            soundTouch.seekTo(position);
        }
    }

    @Override
    public void setTrackIndex(int index) {
        // The index is used as a speed step and sets the shared speed index directly.
        setSpeedStep(null, index);
    }

    /**
     * 判断是否正在播放
     */
    @Override
    public boolean isPlaying() {
        if (soundTouch != null) {
            return soundTouch.isPlaying();
        }
        return false;
    }

    @Override
    public void setLoopStart(long clickPosition) {
        soundTouch.setLoopStart(clickPosition);
    }

    /**
     * 获取当前倍速
     */
    @Override
    public float getSpeed() {
        // Reads from the table at the shared index rather than the speed field, which keeps the
        // constructor value until applySpeed first runs.
        return speedSteps[speedIndex];
    }

    @Override
    public long getLoopEnd() {
        return soundTouch.getLoopEnd();
    }

    @Override
    public long getLoopStart() {
        return soundTouch.getLoopStart();
    }

    @Override
    public long getCurrentPosition() {
        return soundTouch.getPosition();
    }

    @Override
    public void setVolume(float left, float right) {
        if (soundTouch != null) {
            soundTouch.setVolume(left, right);
        }
    }

    /**
     * 获取进度
     */
    public PlaybackProgress getProgressInfo() {
        return progress;
    }

    /**
     * 获取循环点终点
     */
    @Override
    public long getDuration() {
        // Returns 0 when there is no player, so callers never need to handle a null player here.
        if(soundTouch==null) return 0 ;
        return soundTouch.getDuration();
    }

    /**
     * 获取倍速索引
     */
    public int getSpeedIndex() {
        return speedIndex;
    }

    /**
     * 获取当前记录的句段起点位置
     */
    protected long getPlayerPosition() {
        return LocalPlaybackService.currentPosition;
    }

    /**
     * 通过处理器发送空消息，通知UI更新。
     */
    private void sendProgressMessage() {
        // The message carries no payload; 161 is its only content.
        handler.sendEmptyMessage(161);
    }

    /**
     * Callers pass -1 to mark the preview position as unset.
     */
    public void setSeekPosition(long factor) {
        this.seekPosition = factor;
    }

    public long getSeekPosition() {
        return seekPosition;
    }

    /**
     * 选曲，更新界面
     */
    protected void sendTitleMessage(String title) {
        // The message is built with what = 53 and the title as obj, then delivered to the same
        // handler; every call shown here passes null.
        Message m = Message.obtain(handler, 53, title);
        m.sendToTarget();
    }

    /**
     * 播放结束后更新状态
     */
    protected void onPlaybackStopped( ) {
        sendProgressMessage();
        sendTitleMessage(null);
        // After stopping in state 201 the words view is made unfocusable and the preview position
        // is cleared. In state 1004 the view is made focusable and the preview position is kept.
        if (LocalPlaybackService.playState == 201) {
            // 通过本地广播通知UI层
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.cytevo.broadcaster.wordsunfocusable"));
                seekPosition=-1;
        } else if (LocalPlaybackService.playState == 1004) {
            // 通过本地广播通知UI层
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.cytevo.broadcaster.wordsfocusable"));
        }
    }

    protected void beforeStart() {
    }

    protected abstract void startPlaybackImpl();

    protected void afterStart() {
        sendProgressMessage();
    }

    protected void flushImpl() {
    }

    /** 休眠指定毫秒数 */
    protected void sleepMillis(int ms) {
        // An interrupt ends the sleep early. The exception is printed and the interrupt flag set again.
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    protected void afterFlush() {
        sendProgressMessage();
        sendTitleMessage(null);
        // 通过本地广播通知UI层
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.cytevo.broadcaster.wordsfocusable"));
    }

    protected void beforeFlush() {

    }


    /**
     * 根据keyCode调整倍速索引后应用倍速。
     * @param keyCode 调整方式（400加一/402减一/401在已启用的倍速间切换）
     * @param target 同时设置倍速的播放器对象，可为null
     */
    protected void changeSpeedStep(int keyCode, com.smp.soundtouchandroid.SoundStreamAudioPlayer target) {
        // Code 400 steps up through index 15 only, then wraps, for example 15 → 16 → 5 (1.0x).
        // Code 402 steps down, for example 0 → -1 → 5.
        if (keyCode == 400) {
            speedIndex++;
            if (speedIndex > 15) {
                // 超过上限，重置为1.0x
                speedIndex = 5;
            }
        } else if (keyCode == 402) {
            speedIndex--;
            if (speedIndex < 0) {
                // 低于下限，重置为1.0x
                speedIndex = 5;
            }
        } else if (keyCode == 401) {
            // From 1.0x or slower the search looks for a slower enabled step first, otherwise a
            // faster one. For example, with only indexes 3 and 7 enabled: 5 → 3, then 3 → 7
            // (nothing lower), then 7 → 5 (nothing higher).
            if (speedIndex <= 5) {
                speedIndex = findPrevSpeedIndex();
            }else{
                speedIndex = findNextSpeedIndex();
            }

        }
        // Any other code leaves the index unchanged but still applies the current speed again and
        // sends the UI message.
        applySpeed(speedSteps[speedIndex], target);

    }

    /** 从当前索引向下查找已启用的倍速，找不到则向上查找 */
    private int findPrevSpeedIndex() {
        // The current index is skipped; when no lower enabled step exists, the search falls back
        // to the upward one.
        for (int i = speedIndex; i >= 0; i--) {
            if (i != speedIndex && PlaybackConfig.speedLevelFlags[i] == 1) {
                return i;
            }
        }
        return findNextSpeedIndex();
    }

    /** 从当前索引向上查找已启用且快于1.0x的倍速，找不到则返回1.0x */
    private int findNextSpeedIndex() {
        // Only indexes above 5 count, so the result is a step faster than 1.0x or exactly 5. The
        // loop bound is the length of the flag array, which shares the table's indexing.
        for (int i = speedIndex; i < PlaybackConfig.speedLevelFlags.length; i++) {
            if (i != speedIndex && i > 5 && PlaybackConfig.speedLevelFlags[i] == 1) {
                return i;
            }
        }
        return 5;
    }

    /** 设置指定倍速索引 */
    protected void setSpeedStep(com.smp.soundtouchandroid.SoundStreamAudioPlayer target, int index) {
        // index must lie within 0..25; the value is stored before the table lookup.
        speedIndex = index;
        applySpeed(speedSteps[speedIndex], target);
    }

    /**
     * 应用播放速度，并通知UI。
     */
    private void applySpeed(float speedN, com.smp.soundtouchandroid.SoundStreamAudioPlayer target) {
        // The same value goes to the service's static field, this controller, the optional extra
        // player and the current player.
        LocalPlaybackService.playbackSpeed = speedN;
        // 设置状态
        this.speed = speedN;
        if (target != null) target.setTempo(speed);
        //soundtouch当前播放
        if (soundTouch != null) {
            soundTouch.setTempo(speed);
        }
        // 更新UI
        Message m = Message.obtain(handler, 5, getSpeedIndex());
        // Message 5 carries the step index, not the speed value.
        m.sendToTarget();
    }

    @Override
    public void setLooping(boolean on) {
        // The order is the pre-change hook, the subclass change, then the post-change hook; only
        // applyLooping is required.
        onLoopingChanged(on);

        applyLooping(on);

        afterLoopingChanged(on);
    }


    protected void onLoopingChanged(boolean on) {
    }

    protected abstract void applyLooping(boolean on);

    protected void afterLoopingChanged(boolean onLooping) {
    }

    /**
     * 释放播放器资源，由子类实现。
     * */
    protected abstract void releaseImpl();

    protected void beforeRelease() {

    }

    /** 具体播放逻辑，由子类实现 */
    protected abstract void playImpl();

    /**
     * Preview only: it moves the stored seekPosition and reports it without seeking the player.
     * Repeated presses add up, for example 10000 + 3000 + 3000 = 16000 unless the segment end is
     * lower.
     */
    private void seekForwardPreview() {
        // 当前播放点+快进步长，仅更新进度显示
        if ( seekPosition<0) {
            seekPosition = soundTouch.getPosition();     //实时
        }
        seekPosition += PlaybackConfig.fastForwardStep;
        // 不超过句段终点
        if (seekPosition >= LocalPlaybackService.endPosition) {
            seekPosition = LocalPlaybackService.endPosition;
        }
        // 更新进度
        progress.setPosition(seekPosition);
        Message m = Message.obtain(handler, 15, progress);
        m.sendToTarget();
    }

    /**
     * 从句段起点向后快进，并把新位置设为句段起点
     */
    private void seekForwardAndPlay() {
        // Starts from the segment start, not the live position, and moves it forward one step each
        // press. It is capped at the live position, so the new start never passes the point being
        // played.
        if (seekPosition < 0) {
            seekPosition = LocalPlaybackService.currentPosition;
        }
        seekPosition += PlaybackConfig.fastForwardStep;
        // 不超过当前播放点
        if (seekPosition >= soundTouch.getPosition()) {
            seekPosition = soundTouch.getPosition();
        }
        soundTouch.clearLoopPoints();
        // 以新位置为句段起点，终点置为未设置
        LocalPlaybackService.currentPosition = seekPosition;
        LocalPlaybackService.endPosition = Long.MIN_VALUE;
        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
        // The reported progress is the player's live position, not the new segment start.
        progress.setPosition(soundTouch.getPosition());     //实时
        // 更新进度
        Message m = Message.obtain(handler, 15, progress);
        m.sendToTarget();
    }

    /**
     * Preview only, like seekForwardPreview but moving backward; it never goes below the segment
     * start.
     */
    private void seekBackPreview() {
        // 当前播放点-快退步长，仅更新进度显示
        if (seekPosition < 0) {
            seekPosition = soundTouch.getPosition();     //实时
        }
        seekPosition -= PlaybackConfig.rewindStep;

        // 不早于句段起点
        if (seekPosition <= LocalPlaybackService.currentPosition) {
            seekPosition = LocalPlaybackService.currentPosition;
        }
        // 更新进度
        progress.setPosition(seekPosition);
        Message m = Message.obtain(handler, 15, progress);
        m.sendToTarget();
    }

    /**
     * 从当前位置向前快退，并把新位置设为句段起点
     */
    private void seekBackAndPlay() {
        // Starts from the live position, moves back one step with a floor of 0, and makes the
        // result the new segment start with no end set.
        if (seekPosition < 0) {
            seekPosition = soundTouch.getPosition();     //实时
        }
        seekPosition -= PlaybackConfig.rewindStep;
        // 不早于开头
        if (seekPosition <= 0) {
            // 回退到起点
            seekPosition = 0;
        }

        soundTouch.clearLoopPoints();
        // 以新位置为句段起点，终点置为未设置
        LocalPlaybackService.currentPosition = seekPosition;
        LocalPlaybackService.endPosition = Long.MIN_VALUE;
        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
        // 更新进度
        progress.setPosition(soundTouch.getPosition());     //实时
        Message m = Message.obtain(handler, 15, progress);
        m.sendToTarget();
    }

    @Override
    public com.smp.soundtouchandroid.SoundStreamAudioPlayer getSoundTouchPlayer() {
        // Returns null until a subclass creates the player.
        return soundTouch;
    }

}
