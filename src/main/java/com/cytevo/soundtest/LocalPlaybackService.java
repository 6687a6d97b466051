/*
 * Runs audio playback as a bound Android service. Callers reach it through LocalBinder and drive
 * it with numbered commands via handleCommand, while a MediaSessionCompat and its transport
 * controls route play, pause and skip requests back into the same methods. Playback itself is
 * handed to one PlaybackEngine at a time (LoopPlayer, SegmentPlayer, ComparePlayer or
 * ReviewPlayer), held in a static field and replaced when the mode, the play state or the sentence
 * settings call for another kind. State is shared through many static fields, notably playState,
 * the loop bounds currentPosition and endPosition, currentIndex and the handler, which receives
 * numbered messages. The service also keeps audio focus, a wake lock, a becoming-noisy receiver
 * and a notification in step with the session's published state, and saves progress to
 * PlayerSettings.
 */
package com.cytevo.soundtest;

import static com.cytevo.soundtest.PlayerSettings.MODE_ORIGINAL;
import static com.cytevo.soundtest.PlayerSettings.MODE_SIMULATE;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dalnovex.visualizer.VisualizerView;
import com.cytevo.bluetooth.DeviceConnector;
import com.cytevo.bluetooth.MediaNotificationManager;
import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.component.fileChooser.FileGroup;
import com.cytevo.component.fileChooser.FileInfoBase;
import com.cytevo.component.fileChooser.SentenceItem;
import com.cytevo.component.fileChooser.FileListManager;
import com.cytevo.component.fileChooser.FileRecord;
import com.cytevo.component.fileChooser.HistoryManager;
import com.cytevo.component.fileChooser.PlaylistManager;
import com.cytevo.soundtest.customview.LrcParser;
import com.cytevo.soundtest.customview.OriginalPlayWaveShapeView;
import com.cytevo.soundtest.customview.SimulatePlayWaveShapeView;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as its own audio focus listener, so requestAudioFocus and abandonFocus pass this and
 * onAudioFocusChange receives the changes.
 */
public class LocalPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Set by stopProgressThread; any running timer thread sees it within one 30 s check and exits
     * without sending its message.
     */
    private static volatile boolean stopFlag;
    /** Counts the timers started; a timer whose number is no longer the last one stops. */
    private static volatile int timerRun;
    /**
     * Shared by every instance and by the static timer. Commands that post messages such as 161,
     * 52 or 21 need it set through setHandler first.
     */
    public static Handler handler;
    /**
     * Speed handed to each newly built engine. playOrStart and playOrResume copy the old engine's
     * speed here before replacing it, so a rebuilt engine keeps the rate.
     */
    public static float playbackSpeed = 1.0f;
    /**
     * Loop start, in the same units as getDuration() * 1000; the seek methods and the time
     * listener keep it in step with the engine's setLoopStart.
     */
    public static long currentPosition;
    /**
     * Loop end in the same units. It is set to Long.MIN_VALUE when a time change arrives in state
     * 201, and to the line end in sentence mode.
     */
    public static long endPosition;
    public static long lastSeekTime;
    /**
     * Numbered state of the player as a whole; the codes 0, 19, 20, 201, 1001, 1002 and 1004
     * decide which engine is built and which commands act. This code sets it to 0 after building
     * some engines, to 20 in handleToggle and to 1002 in the time listener.
     */
    public static int playState;
    private final static String TAG = "LocalPlaybackService";
    public static long timestamp;
    public static MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

    public static SentenceItem currentTrack;
    /**
     * playTrack compares this track's group key with the new one to decide whether the engine is
     * kept.
     */
    public static SentenceItem previousTrack;

    /**
     * Song whose loop range and duration the seek commands use; while it is null they return at
     * once.
     */
    public static FileInfoBase currentLocalSong;
    /**
     * Index of the chosen lyric line in sentence mode, or -1 for none; -1 sends playOrStart down
     * the branch that loads lyrics and picks a new engine.
     */
    public static int currentIndex = -1;

    private DeviceConnector bluetoothManager;
    private DeviceConnector.DataListener dataListener;
    private DeviceConnector.ConnectListener connectListener;
    private DeviceConnector.StateListener stateListener;
    private DeviceConnector.ScanListener scanListener;

    private static MediaSessionCompat.Token sessionToken;
    /**
     * The one engine in use. Before a new one is assigned, the old one has looping turned off and
     * its reference is dropped.
     */
    private static PlaybackEngine currentPlayer;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    /**
     * Controls of this service's own session; playbackControl uses them, so UI requests travel
     * through SessionCallback like outside ones.
     */
    private MediaControllerCompat.TransportControls transportControls;
    VisualizerView visualizerView;
    OriginalPlayWaveShapeView originalWaveView;
    SimulatePlayWaveShapeView simulateWaveView;

    AudioManager audioManager;
    /**
     * Session state code compared with PlaybackStateCompat constants; updatePlaybackState
     * publishes it unless an error string is given.
     */
    public static int playbackState;
    private MediaMetadataCompat currentMetadata;
    private MediaNotificationManager notificationManager;

    /**
     * Custom metadata key under which buildMetadata stores the source path; getSourceKey exposes
     * it.
     */
    private static final String SOURCE_KEY = "__SOURCE__";
    private LocalBinder binder = new LocalBinder();
    private PowerManager.WakeLock wakeLock;

    /**
     * Fixed pool of six threads passed to each engine constructor.
     */
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(6);
    private float volume = 1.0f;
    /**
     * Listener for time changes from WordsFragment, built and registered in onCreate.
     */
    private WordsFragment.OnTimeListener progressListener;

    /**
     * Sends message 30 once the elapsed time reaches PlaybackConfig.timerMs, checked only every 30
     * s, so a 45000 ms timer fires after 60000 ms. Each call starts another thread and ends the
     * one before.
     */
    public static void startProgressThread() {
        stopFlag = false;
        // Taking a fresh number makes older timers fail the run check on their next wake-up, so
        // only the newest one can fire.
        final int run = ++timerRun;
        new Thread(new Runnable() {
            private int elapsedMs = 0;
            // 30000 fits in a short, whose largest value is 32767.
            final short interval = 30 * 1000;

            @Override
            public void run() {
                while (true) {
                    AppUtils.sleepMillisQuietly(interval);
                    elapsedMs += interval;

                    if (stopFlag || run != timerRun) {
                        break;
                    }
                    //定时播放
                    if (elapsedMs >= PlaybackConfig.timerMs) {
                        if (!stopFlag) {
                            handler.sendEmptyMessage(30);
                        }
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Makes each running timer exit on its next check. A following startProgressThread clears the
     * flag again, but its new run number still retires the older timers.
     */
    public static void stopProgressThread() {
        stopFlag = true;
    }

    /**
     * Command 28: raises the system music stream by one step with the volume panel shown; without
     * an engine nothing happens.
     */
    private void volumeUp() {
        if (currentPlayer != null && audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    private void volumeDown() {
        if (currentPlayer != null && audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Records the new focus level and applies it through updateFocusVolume. A gain sets it to
     * focused. Changes other than a gain and the three losses leave focusState as it was, but the
     * volume and state are still reapplied.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // A transient loss that allows ducking maps to 1, which lowers the volume to 0.2. Every
            // other loss maps to 0, which pauses.
            this.focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
            // Only a full or transient loss while playing marks the engine to resume on the next
            // gain; a duck never does.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING && this.focusState == AUDIO_NO_FOCUS_NO_DUCK) {
                this.resumeOnFocus = true;
            }
        }
        updateFocusVolume();
    }

    /**
     * Cleared by updateFocusVolume once focus returns, after the engine is restarted if it was not
     * playing.
     */
    private boolean resumeOnFocus;

    /**
     * Hands out the local binder, whose getService returns this object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Command 400: calls speedUp on the engine, if there is one.
     */
    private void startPlayer() {
        if (currentPlayer != null) {
            currentPlayer.speedUp();
        }
    }

    /**
     * Command 402: calls speedDown on the engine, if there is one.
     */
    private void pausePlayer() {
        if (currentPlayer != null) {
            currentPlayer.speedDown();
        }
    }

    /**
     * Command 401 without an argument calls toggleSpeed; the same number with an argument sets the
     * track index instead.
     */
    private void stopPlayer() {
        if (currentPlayer != null) {
            currentPlayer.toggleSpeed();
        }
    }

    /**
     * Command 17: only in play state 20, replaces the engine with a ComparePlayer at the current
     * speed and calls play on it. The old engine has looping turned off before it is dropped.
     */
    private void rebuildPlayer() {
        if (playState != 20) return;

        if (currentPlayer != null) {
            currentPlayer.setLooping(false);
            currentPlayer = null;
        }
        currentPlayer = new ComparePlayer(0, this, playbackSpeed, 0f, handler, executor);
        currentPlayer.play();
    }


    /**
     * True while handleToggle waits for the recorder; a toggle that reaches the check meanwhile
     * returns.
     */
    private boolean busy = false;

    /**
     * Command 18. Toggles are debounced by 500 ms measured from the last call, accepted or not: a
     * call 300 ms after the previous one is dropped and moves the mark, so a call 400 ms after
     * that is dropped too.
     */
    private void handleToggle() {
        long currentTime = System.nanoTime();
        if (currentTime - lastActionTime < 500000000) {
            lastActionTime = currentTime;
            return;
        }
        lastActionTime = currentTime;
        if (busy) {
            return;
        }

        // An existing engine has looping turned off but is dropped only in state 19.
        if (currentPlayer != null && currentPlayer.getSoundTouchPlayer() != null) {
            currentPlayer.setLooping(false);
            if (playState == 19) {
                currentPlayer = null;
            }
        } else {
            // Without an engine only state 20 goes on: it prepares AudioRecorder and polls every
            // 100 ms until the recorder is ready. Other states leave without sending anything.
            if (playState != 20) return;

            AudioRecorder.prepare();
            do {
                AppUtils.sleepMillisQuietly(100);
                busy = true;
            } while (!AudioRecorder.isReady());
            busy = false;
        }

        handler.sendEmptyMessage(21);
        playState = 20;
        handler.sendEmptyMessage(161);
    }

    /**
     * Command 19: moves the loop start later by PlaybackConfig.loopStartTime and seeks there. It
     * acts in state 201, or in sentence mode with lyrics loaded and a line chosen.
     */
    private void seekForward() {
        if (currentLocalSong == null) return;
        if (playState != 201 && (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex < 0 || currentIndex < 0)) {
            return;
        }

        // Positions share the scale of getDuration() * 1000 used in extendEnd. The clamp keeps the
        // loop start 700000 before its end.
        long tmp = currentPosition + PlaybackConfig.loopStartTime;
        // For example a start of 5000000, a step of 1000000 and an end of 5500000 give 6000000,
        // which is clamped to 4800000.
        if (tmp >= endPosition) tmp = endPosition - 700000;
        currentPlayer.seekTo(Long.valueOf(tmp));
        currentPlayer.setLoopStart(Long.valueOf(tmp));
        currentPosition = Long.valueOf(tmp);
    }

    /**
     * Command 20: moves the loop start earlier by the same step, under the same conditions as
     * seekForward.
     */
    private void seekBackward() {
        if (currentLocalSong == null) return;
        if (playState != 201 && (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex < 0 || currentIndex < 0)) {
            return;
        }

        long tmp = currentPosition - PlaybackConfig.loopStartTime;
        // Clamped at zero: a start of 400000 with a step of 1000000 becomes 0, not -600000.
        tmp = tmp < 0 ? 0 : tmp;
        currentPlayer.seekTo(Long.valueOf(tmp));
        currentPlayer.setLoopStart(Long.valueOf(tmp));

        currentPosition = Long.valueOf(tmp);
    }

    /**
     * Command 21: moves the loop end later by PlaybackConfig.loopEndTime, under the same
     * conditions as the seeks.
     */
    private void extendEnd() {
        if (currentLocalSong == null) return;
        if (playState != 201 && (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex < 0 || currentIndex < 0)) {
            return;
        }

        long tmp = endPosition + PlaybackConfig.loopEndTime;
        // The loop end may not pass getDuration() * 1000. Past it, the end is pulled back by
        // 300000, so a value of 180000 caps the end at 179700000.
        if (tmp >= currentLocalSong.getDuration() * 1000L) {
            tmp = currentLocalSong.getDuration() * 1000L - 300000L;
        }

        // The engine is muted and seeks 600000 before the new end, so playback goes on just short
        // of that end.
        currentPlayer.setMuted(true);
        currentPlayer.seekTo(Long.valueOf(tmp) - 600000L);
        currentPlayer.setLoopEnd(Long.valueOf(tmp));

        endPosition = Long.valueOf(tmp);
    }

    /**
     * Command 22: moves the loop end earlier by PlaybackConfig.loopEndTime.
     */
    private void shrinkEnd() {
        if (currentLocalSong == null) return;
        if (playState != 201 && (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex < 0 || currentIndex < 0)) {
            return;
        }

        long tmp = endPosition - PlaybackConfig.loopEndTime;
        // If the seek point 600000 before the new end would fall at or before the loop start, the
        // end becomes start + 700000. With a start of 2000000, an end of 3000000 and a step of
        // 500000, 2500000 - 600000 = 1900000 is not past the start, so the end becomes 2700000 and
        // the seek goes to 2100000.
        if (tmp - 600000L <= currentPosition) {
            tmp = currentPosition + 700000L;
        }

        currentPlayer.setMuted(true);
        currentPlayer.seekTo(Long.valueOf(tmp) - 600000L);
        currentPlayer.setLoopEnd(Long.valueOf(tmp));

        endPosition = Long.valueOf(tmp);
    }

    /**
     * nanoTime of the last handleToggle call, accepted or not.
     */
    private long lastActionTime = 0;

    /**
     * Command 23, which playTrack also issues when the group is unchanged. In simulate mode it
     * casts the engine to ReviewPlayer, the type playOrStart builds in that mode, and calls
     * findPrevSpeedIndex.
     */
    private void refreshPlayer() {
        if (MODE_SIMULATE.equals(PlayerSettings.getCurrentMode())) {
            if (currentPlayer != null)
                ((ReviewPlayer) currentPlayer).findPrevSpeedIndex();
        }
    }

    /**
     * Commands 24 and 25 pass PlayerSettings.isEnabled as filterCurrent. When it is false, a move
     * to another group or song first stops the current engine with command 3.
     */
    private void skipNext() {
        playNext(PlayerSettings.isEnabled);
    }

    private void skipPrevious() {
        playPrevious(PlayerSettings.isEnabled);
    }

    /**
     * Command 3: turns looping off on the engine but keeps the reference.
     */
    private void stopCurrent() {
        if (currentPlayer != null) {
            currentPlayer.setLooping(false);
        }
    }


    /**
     * Command 200: in states 1002, 1001, 201, 1004, 20 and 19, outside simulate mode, prepares
     * AudioRecorder and resumes a LoopPlayer through onSeekDone. A new LoopPlayer at the old
     * speed, followed by a 250 ms wait, replaces the engine in state 19, when there is no engine,
     * or when the engine is a SegmentPlayer.
     */
    private void playOrResume() {
        if (playState == 1002 || playState == 1001 || playState == 201 || playState == 1004
                || playState == 20 || playState == 19) {
            if (PlayerSettings.getCurrentMode() == MODE_SIMULATE) {
                return;
            }

            AudioRecorder.prepare();

            if ((playState == 19) || currentPlayer == null ||
                    ((currentPlayer != null && (currentPlayer instanceof SegmentPlayer)))) {
                if (currentPlayer != null) {
                    playbackSpeed = currentPlayer.getSpeed();
                    currentPlayer.setLooping(false);
                    currentPlayer = null;
                }
                currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);
                sleepMs(250);
            }

            ((LoopPlayer) currentPlayer).onSeekDone();
            handler.sendEmptyMessage(161);
        }
    }

    /**
     * Command 202. In simulate mode it posts message 165 with the record count for the current
     * track, if any. Otherwise, while a loop range is active, it posts 164 with the value
     * PlayerSettings returns for the song between the engine's loop start and end; with no range
     * nothing is posted.
     */
    private void reportPosition() {
        if (PlayerSettings.getCurrentMode() == MODE_SIMULATE) {
            if (currentTrack != null) {
                int tmp = PlayerSettings.countOfRecords(currentTrack);
                Message.obtain(handler, 165,
                        new Integer(tmp)).sendToTarget();
            }
        } else {
            if ((playState == 201) || (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0 && currentIndex >= 0)) {
                long tmp = PlayerSettings.queryRangeValue(currentLocalSong, currentPlayer.getLoopStart(), currentPlayer.getLoopEnd());
                Message.obtain(handler, 164,
                        new Long(tmp)).sendToTarget();
            }
        }
    }

    /**
     * Dispatches the commands that take no argument. Null or negative numbers return false; every
     * other number, known or not, returns true, so true means only that the number was accepted.
     * Each case runs on the caller's thread, including the sleeps in the paths that build engines.
     */
    public boolean handleCommand(Integer cmd) {
        if (cmd == null || cmd.intValue() < 0) {
            return false;
        }
        switch (cmd.intValue()) {

            // Goes through the session: playFromMediaId leads to onPlayFromMediaId and so to
            // playOrStart, but only once metadata has been set.
            case 0:
                playbackControl.playCurrentMedia();
                break;

            case 1:
                pausePlayback();
                break;

            case 3:
                stopCurrent();
                break;

            // Teardown leaves currentPlayer assigned; only its looping is turned off.
            case 4:
                stopCurrent();
                stopNotificationAndSession();
                abandonFocus();
                releaseMediaSession();
                unregisterNoisyReceiver();
                break;

            case 17:
                rebuildPlayer();
                break;

            case 18:
                handleToggle();
                break;

            case 19:
                seekForward();
                break;
            case 20:
                seekBackward();
                break;
            case 21:
                extendEnd();
                break;
            case 22:
                shrinkEnd();
                break;

            case 23:
                refreshPlayer();
                break;

            case 24:
                skipNext();
                break;
            case 25:
                skipPrevious();
                break;

            case 26:
                fastForward();
                break;
            case 27:
                rewind();
                break;

            case 28:
                volumeUp();
                break;
            case 29:
                volumeDown();
                break;

            case 31:
                skipToPreviousOrNext();
                break;
            case 32:
                handleReviewSkip();
                break;

            case 200:
                playOrResume();
                break;

            case 202:
                reportPosition();
                break;
            case 203:
                seekCurrentPlayer();
                break;

            case 214:
                refreshVisualizer();
                break;

            case 400:
                startPlayer();
                break;
            case 401:
                stopPlayer();
                break;
            case 402:
                pausePlayer();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Dispatches commands that carry a value, which must have the type each case casts to: String
     * for 53, Long for 300, 302 and 303, Integer for 401. As in the other overload, null or
     * negative numbers return false and all others true.
     */
    public boolean handleCommand(Integer cmd, Object arg) {
        if (cmd == null || cmd.intValue() < 0) {
            return false;
        }
        switch (cmd.intValue()) {
            case 53:
                updatePlaybackState((String) arg);
                break;

            case 300:
                if (currentPlayer != null) {
                    currentPlayer.seekTo(((Long) arg).longValue());
                }
                // A null error keeps the published state at playbackState.
                updatePlaybackState((String) null);
                break;

            case 302:
                if (currentPlayer != null) {
                    // A null or non-Long value fails at the cast or unboxing before any seek, and
                    // the catch leaves the loop start and currentPosition as they were.
                    try {
                        currentPlayer.seekTo(((Long) arg).longValue());
                        currentPlayer.setLoopStart((Long) arg);
                        currentPosition = (Long) arg;
                    } catch (Exception e) {
                        // an invalid position is ignored
                    }
                }
                updatePlaybackState((String) null);
                break;

            // Like extendEnd but without its limits or muting: seeks 600000 before the given end
            // and makes it the loop end.
            case 303: {
                Long end = (Long) arg;
                currentPlayer.seekTo(end.longValue() - 600000L);
                currentPlayer.setLoopEnd(end);
                endPosition = end;
                updatePlaybackState((String) null);
                break;
            }

            // Shares number 401 with the argument-free overload, where it calls toggleSpeed.
            case 401: {
                Integer value = (Integer) arg;
                if (currentPlayer != null) {
                    currentPlayer.setTrackIndex(value.intValue());
                }
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is only printed.
     */
    protected void sleepMs(int mills) {
        try {
            TimeUnit.MILLISECONDS.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 26 and the session's fast-forward both call stopPlayback on the engine.
     */
    private void fastForward() {
        if (currentPlayer != null)
            currentPlayer.stopPlayback();
    }

    /**
     * Command 27 and the session's rewind both call resetPlayback on the engine.
     */
    private void rewind() {
        if (currentPlayer != null)
            currentPlayer.resetPlayback();
    }

    /**
     * Command 203: only a LoopPlayer is moved, through rewindOneSecond; other engines ignore it.
     */
    private void seekCurrentPlayer() {
        if (currentPlayer != null && currentPlayer instanceof LoopPlayer)
            ((LoopPlayer) currentPlayer).rewindOneSecond();
    }

    /**
     * Command 1, the session's pause and the becoming-noisy broadcast all end here. Focus is given
     * up first, and only an engine whose sound player exists and has not finished is paused. A
     * LoopPlayer also posts message 15 with its progress set to the current position. Message 161
     * is sent even when nothing was paused.
     */
    private void pausePlayback() {
        abandonFocus();
        if (currentPlayer != null &&
                currentPlayer.getSoundTouchPlayer() != null && !currentPlayer.getSoundTouchPlayer().isFinished()) {
            currentPlayer.pause();
            if (currentPlayer instanceof LoopPlayer) {
                PlaybackProgress progress = ((LoopPlayer) currentPlayer).getProgressInfo();
                progress.setPosition(currentPlayer.getCurrentPosition());
                Message.obtain(handler, 15,
                        progress).sendToTarget();
            }
        }
        handler.sendEmptyMessage(161);
    }

    /**
     * Command 32, for play outside sentence splitting and simulate mode. Unless in state 20 or 19,
     * it saves progress and drops the engine, then clears the line index. State 1001 pauses and
     * 1002 restarts: with autoSplitSentence 0 the engine is now null, so playOrStart builds a
     * LoopPlayer.
     */
    private void handleReviewSkip() {
        if (PlaybackConfig.autoSplitSentence == 1) return;
        if (PlayerSettings.getCurrentMode() == MODE_SIMULATE) return;

        if (currentPlayer != null && playState != 20 && playState != 19) {
            savePlaybackProgress();
            currentPlayer.setLooping(false);
            currentPlayer = null;
        }
        currentIndex = -1;

        if (playState == 1001) {
            pausePlayback();
        } else if (playState == 1002) {
            playOrStart();
        }
    }

    /**
     * Command 31: in sentence mode outside simulate, acts only when lyrics are loaded and no line
     * is chosen.
     */
    private void skipToPreviousOrNext() {
        if (PlaybackConfig.autoSplitSentence != 1) return;
        if (PlayerSettings.getCurrentMode() == MODE_SIMULATE) return;

        if (LrcParser.firstLineIndex >= 0 && currentIndex == -1) {
            if (currentPlayer != null && playState != 20 && playState != 19) {
                savePlaybackProgress();
                currentPlayer.setLooping(false);
                currentPlayer = null;
            }
            // States 1002 and 201 start a fresh SegmentPlayer from state 0 after 250 ms. States
            // 1001 and 1004 only send 161. States 20 and 19, whose engine was kept above, save
            // progress and send 161.
            if (playState == 1002 || playState == 201) {
                currentPlayer = new SegmentPlayer(0, this, playbackSpeed, 0f, handler, executor);
                playState = 0;
                sleepMs(250);
                currentPlayer.startPlayback();
            } else if (playState == 1001 || playState == 1004) {
                handler.sendEmptyMessage(161);
            } else if (playState == 20 || playState == 19) {
                savePlaybackProgress();
                handler.sendEmptyMessage(161);
            }
        }
    }

    /**
     * Starts playback with a player that fits the current mode and play state.
     */
    private void playOrStart() {
        // The next engine inherits the current one's speed.
        if (currentPlayer != null)
            playbackSpeed = currentPlayer.getSpeed();

        if (PlayerSettings.getCurrentMode() == MODE_SIMULATE) {
            // A freshly loaded review item always gets a new ReviewPlayer started from state 0;
            // the flag is cleared, so the next play takes the branches below.
            if (PlayerSettings.reviewLoaded) {
                if (currentPlayer != null) {
                    currentPlayer.setLooping(false);
                    currentPlayer = null;
                }
                currentPlayer = new ReviewPlayer(0, this, playbackSpeed, 0f, handler, executor);
                playState = 0;
                sleepMs(250);
                currentPlayer.startPlayback();

                PlayerSettings.reviewLoaded = false;
                return;
            } else if (playState == 1001 && currentPlayer != null && currentPlayer.getSoundTouchPlayer() != null) {
                // the current player is kept and started below
            } else if (playState == 19 && currentPlayer != null) {
                if (currentPlayer != null) {
                    currentPlayer.setLooping(false);
                    currentPlayer = null;
                }
                // States 19 and 20 get a new ReviewPlayer, which is started at the end; a state
                // not named in this chain returns without playing.
                currentPlayer = new ReviewPlayer(0, this, playbackSpeed, 0f, handler, executor);
            } else if (playState == 20) {
                if (currentPlayer != null) {
                    currentPlayer.setLooping(false);
                    currentPlayer = null;
                }
                currentPlayer = new ReviewPlayer(0, this, playbackSpeed, 0f, handler, executor);
            } else return;
        } else {
            // Original mode with a new item loaded. In sentence mode, a chosen line restarts the
            // existing engine; with no chosen line the engine is dropped and replaced by a
            // SegmentPlayer when the song's lyrics load, or by a LoopPlayer when they don't. A
            // chosen line with no first lyric line starts nothing, though the flag is still
            // cleared.
            if (PlayerSettings.reviewLoaded) {
                if (PlaybackConfig.autoSplitSentence == 1) {
                    if (currentIndex >= 0 && LrcParser.firstLineIndex >= 0) {
                        sleepMs(250);
                        currentPlayer.startPlayback();
                    } else if (currentIndex == -1) {
                        if (currentPlayer != null) {
                            currentPlayer.setLooping(false);
                            currentPlayer = null;
                        }

                        if (LrcParser.loadLyrics(currentLocalSong.getKey()))
                            currentPlayer = new SegmentPlayer(0, this, playbackSpeed, 0f, handler, executor);
                        else currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);

                        playState = 0;
                        sleepMs(250);
                        currentPlayer.startPlayback();
                    }
                } else {
                    // Without sentence splitting, a new LoopPlayer always plays the loaded item.
                    if (currentPlayer != null) {
                        currentPlayer.setLooping(false);
                        currentPlayer = null;
                    }

                    currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);

                    playState = 0;
                    sleepMs(250);
                    currentPlayer.startPlayback();
                }
                PlayerSettings.reviewLoaded = false;
                return;

            } else if (currentPlayer != null && currentPlayer.getSoundTouchPlayer() != null &&
                    playState == 1001) {
                // the current player is kept and started below
            } else if (playState == 19) {
                // States 19 and, further down, 20 rebuild the engine as a SegmentPlayer in
                // sentence mode with lyrics, and as a LoopPlayer otherwise.
                if (currentPlayer != null) {
                    currentPlayer.setLooping(false);
                    currentPlayer = null;
                }

                if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0) {
                    currentPlayer = new SegmentPlayer(0, this, playbackSpeed, 0f, handler, executor);
                } else {
                    currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);
                }
            } else if (playState == 201 || playState == 1004) {
                // State 201 keeps the engine. State 1004 swaps in a SegmentPlayer only in sentence
                // mode with lyrics; the old engine's looping is turned off and its reference
                // overwritten.
                if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0 && (playState == 1004)) {
                    if (currentPlayer != null) currentPlayer.setLooping(false);
                    currentPlayer = new SegmentPlayer(0, this, playbackSpeed, 0f, handler, executor);
                }
            } else if (playState == 20) {
                if (currentPlayer != null) {
                    currentPlayer.setLooping(false);
                    currentPlayer = null;
                }

                if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0)
                    currentPlayer = new SegmentPlayer(0, this, playbackSpeed, 0f, handler, executor);
                else
                    currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);
            } else if (playState == 1002 && currentPlayer == null && PlaybackConfig.autoSplitSentence == 0) {
                // With no engine, 1002 without splitting builds a LoopPlayer and 1001 with
                // splitting a SegmentPlayer; 1001 without splitting reaches the last branch and
                // also gets a LoopPlayer.
                currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);
            } else if (playState == 1001 && currentPlayer == null && PlaybackConfig.autoSplitSentence == 1) {
                currentPlayer = new SegmentPlayer(0, this, playbackSpeed, 0f, handler, executor);
            } else if (!((playState == 1001) && currentPlayer == null && PlaybackConfig.autoSplitSentence == 0)) {
                // For example, state 1002 with autoSplitSentence 1 and no engine ends here without
                // playing.
                return;
            } else {
                currentPlayer = new LoopPlayer(0, this, playbackSpeed, 0f, handler, executor);
            }
        }

        // Each path that reaches here waits 250 ms and then starts the engine, whether it was kept
        // or is new.
        sleepMs(250);
        currentPlayer.startPlayback();
    }

    /**
     * Applies focusState. Without focus, a playing session is paused through playbackControl,
     * whose transport controls reach pausePlayback via SessionCallback.onPause. A duck-only loss
     * drops the engine to 0.2 and any other state restores 1.0; a pending resume then restarts the
     * engine. The session state is published last in every case.
     */
    void updateFocusVolume() {
        if (this.focusState == AUDIO_NO_FOCUS_NO_DUCK) {
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                this.playbackControl.pause();
            }
        } else {
            if (this.focusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (currentPlayer != null) {
                    currentPlayer.setVolume(0.2f, 0.2f);
                }
            } else if (currentPlayer != null) {
                currentPlayer.setVolume(1.0f, 1.0f);
            }

            if (this.resumeOnFocus) {
                if (currentPlayer != null && playbackState != PlaybackStateCompat.STATE_PLAYING) {
                    currentPlayer.startPlayback();
                }

                this.resumeOnFocus = false;
            }
        }
        this.updatePlaybackState((String) null);
    }

    /**
     * Starts at 0, the no-focus value, until requestAudioFocus is granted or onAudioFocusChange
     * reports a gain.
     */
    private int focusState;
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    /**
     * Called each time a track or song is set; skipped while focus is already held.
     */
    private void requestAudioFocus() {
        if (focusState == AUDIO_FOCUSED) return;

        int result =
                this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // On refusal focusState stays as it is and a later call asks again.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.focusState = AUDIO_FOCUSED;
        }
    }

    private  void abandonFocus() {
        // Focus is given up only when it is held, and focusState changes only if abandoning is
        // granted.
        if (focusState == AUDIO_FOCUSED && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.focusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Stops the notification when there is one and releases the session; mediaSession must be
     * non-null here.
     */
    private void stopNotificationAndSession() {
        if (notificationManager != null) {
            notificationManager.stop();
        }
        mediaSession.release();
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    /**
     * The flag keeps the receiver from being registered twice. unregisterNoisyReceiver relies on
     * it as well, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            this.registerReceiver(this.noisyReceiver, this.noisyFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            this.unregisterReceiver(this.noisyReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Fixed action mask put into each state that updatePlaybackState publishes.
     */
    private long getSupportedActions() {
        return 1150L;
    }

    private volatile boolean receiverRegistered;

    private final IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
    /**
     * Pauses on the becoming-noisy broadcast only while the session state is STATE_PLAYING; at
     * other times the broadcast is ignored.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()) &&
                    playbackState == PlaybackStateCompat.STATE_PLAYING) {
                pausePlayback();
            }
        }
    };

    /**
     * Sets up the service in order: the lyric time listener, a wake lock, the audio manager, a
     * media session with its callback and controller, the notification manager, the first
     * published state, the noisy receiver and a DeviceConnector. updatePlaybackState writes to the
     * session and may start the notification, so it must come after both are created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        progressListener = new WordsFragment.OnTimeListener() {
            // Receives a start and end from WordsFragment and moves the loop to them; in simulate
            // mode the change is ignored.
            @Override
            public void onTimeChanged(long tmp, long tmpEnd) {
                if (MODE_SIMULATE.equals(PlayerSettings.getCurrentMode())) return;

                // From state 201 the loop opens: start at tmp, end at Long.MIN_VALUE, then state
                // 1002 and message 161.
                if (playState == 201) {
                    currentPosition = tmp;
                    endPosition = Long.MIN_VALUE;
                    currentPlayer.setLoopEnd(endPosition);
                    currentPlayer.setLoopStart(currentPosition);
                    currentPlayer.seekTo(currentPosition);

                    playState = 1002;
                    handler.sendEmptyMessage(161);
                    return;
                }
                if (playState == 1002) {
                    // In sentence mode the range moves only when a line is chosen and lyrics are
                    // loaded. If the new start is at or past the old end, the end is set first;
                    // otherwise the start is set first.
                    if (PlaybackConfig.autoSplitSentence == 1) {
                        if (currentIndex >= 0 && LrcParser.firstLineIndex >= 0) {
                            currentPlayer.seekTo(tmp);
                            if (tmp >= endPosition) {
                                endPosition = tmpEnd;
                                currentPlayer.setLoopEnd(endPosition);
                                currentPosition = tmp;
                                currentPlayer.setLoopStart(currentPosition);
                            } else {
                                currentPosition = tmp;
                                currentPlayer.setLoopStart(currentPosition);
                                endPosition = tmpEnd;
                                currentPlayer.setLoopEnd(endPosition);
                            }
                        }
                    } else {
                        // Without splitting only the start moves; endPosition keeps its value.
                        currentPlayer.seekTo(tmp);
                        currentPlayer.setLoopStart(tmp);
                        currentPosition = tmp;
                    }
                }
            }
        };
        WordsFragment.setListener(progressListener);
        acquireWakeLock();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The token is stored statically so getSessionToken can return it.
        mediaSession = new MediaSessionCompat(this, "LocalPlaybackService");
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new SessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        try {
            this.mediaController = new MediaControllerCompat(this, this.mediaSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        this.transportControls = this.mediaController.getTransportControls();
        Context context = this.getApplicationContext();

        // Tapping the session opens MainActivity; FLAG_UPDATE_CURRENT updates the extras of an
        // existing pending intent with request code 99.
        PendingIntent pi = PendingIntent.getActivity(context, 99,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        mediaSession.setSessionActivity(pi);

        this.notificationManager = new MediaNotificationManager(this);

        this.updatePlaybackState((String) null);
        this.registerNoisyReceiver();

        this.bluetoothManager = new DeviceConnector();
        // Each listener is an empty anonymous implementation.
        this.dataListener = new DeviceConnector.DataListener() {
        };
        this.connectListener = new DeviceConnector.ConnectListener() {
        };
        this.stateListener = new DeviceConnector.StateListener() {
        };
        this.scanListener = new DeviceConnector.ScanListener() {
        };
        this.bluetoothManager.setDataListener(this.dataListener);
        this.bluetoothManager.setConnectListener(this.connectListener);
        this.bluetoothManager.setStateListener(this.stateListener);
        this.bluetoothManager.setScanListener(this.scanListener);

    }

    private void updatePlaybackState(String error) {
        // The position is the engine's current position, or -1 when there is none. The reported speed
        // is always 1.0 whatever playbackSpeed is.
        long currentPosition = -1L;
        if (currentPlayer != null && currentPlayer.getSoundTouchPlayer() != null) {
            currentPosition = currentPlayer.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(this.getSupportedActions());
        int state = this.playbackState;
        if (error != null) {
            // Any non-null error string forces state 2, the value of STATE_PAUSED, so the
            // notification below is started as well.
            state = 2;
        }

        stateBuilder.setState(state, currentPosition, 1.0F, SystemClock.elapsedRealtime());
        this.mediaSession.setPlaybackState(stateBuilder.build());
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            this.notificationManager.start();
        }
    }

    /**
     * Writes the static handler through an instance, so the value is shared by the static timer
     * and every instance.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public static PlaybackEngine getCurrentPlayer() {
        return currentPlayer;
    }

    public static void setSessionToken(MediaSessionCompat.Token token) {
        sessionToken = token;
    }

    public void setVisualizerView(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    /**
     * Records the track, posts 52, publishes metadata built from the track's group and asks for
     * focus; the track must be non-null, since its group is read.
     */
    public void setCurrentTrack(SentenceItem currentRecord) {
        this.currentTrack = currentRecord;
        handler.sendEmptyMessage(52);

        this.currentMetadata = this.buildMetadata(currentRecord.getGroup());
        this.mediaSession.setMetadata(this.currentMetadata);

        this.requestAudioFocus();
    }

    public void setPreviousTrack(SentenceItem previousTrack) {
        this.previousTrack = previousTrack;
    }

    public void setOriginalWaveView(OriginalPlayWaveShapeView originalWaveView) {
        this.originalWaveView = originalWaveView;
    }

    public void setSimulateWaveView(SimulatePlayWaveShapeView simulateWaveView) {
        this.simulateWaveView = simulateWaveView;
    }

    private void playTrack(SentenceItem track, boolean filterCurrent) {
        // The same group as the previous track keeps the engine: command 23 adjusts a
        // ReviewPlayer, and the play command follows only if the engine exists and is playing.
        if (previousTrack != null &&
                previousTrack.getGroup().getKey().equals(track.getGroup().getKey())) {
            this.setCurrentTrack(track);
            this.setPreviousTrack(track);

            handleCommand(23);
            if (currentPlayer == null) return;
            else if (!currentPlayer.isPlaying()) return;
        } else {
            // A new group stops the old engine unless filterCurrent is set, takes the cursor's
            // current group as the song and marks the item as freshly loaded, so playOrStart
            // builds a new ReviewPlayer in simulate mode.
            if (!filterCurrent) handleCommand(3);
            this.setCurrentTrack(track);
            this.setPreviousTrack(track);

            FileGroup item = this.playlistCursor.getCurrentGroup();
            if (item != null) {
                currentLocalSong = item;
            }

            PlayerSettings.reviewLoaded = true;
        }
        handleCommand(0);
    }

    public void updateOriginalWave() {
        if (this.originalWaveView == null) return;
        this.originalWaveView.refresh();
    }

    public void updateSimulateWave() {
        if (this.simulateWaveView == null) return;
        this.simulateWaveView.refresh();
    }

    /**
     * Ignored in states 20, 19 and 0. Simulate mode moves to the cursor's next sentence through
     * playTrack; original mode either advances the lyric line of the same song or plays the
     * cursor's next song. The loop mode from PlayerButtonsUi is passed to the cursor for the
     * lookup.
     */
    public void playNext(boolean filterCurrent) {
        if (playState == 20 || playState == 19) return;

        if (playState == 0) {
            return;
        }

        if (MODE_SIMULATE.equals(PlayerSettings.getCurrentMode())) {
            SentenceItem next = this.playlistCursor.getNextItem(PlayerButtonsUi.getLoopMode());
            if (next != null) {
                this.playTrack(next, filterCurrent);
            }
        } else if (MODE_ORIGINAL.equals(PlayerSettings.getCurrentMode())) {
            FileInfoBase next = this.playlistCursor.getNextTrack(PlayerButtonsUi.getLoopMode());

            if (next != null) {
                // With a line chosen, only currentIndex moves and the flag marks a reload; through
                // command 0, playOrStart then restarts the existing engine on the new line. A null
                // next track skips even the line step.
                if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0 && currentIndex >= 0) {
                    currentIndex += 1;
                    PlayerSettings.reviewLoaded = true;
                    handleCommand(0);

                } else {
                    playLocalSong(next, filterCurrent);
                }
            }
        }
        // The early returns above leave isEnabled as the caller set it; the session skips set it
        // to false beforehand.
        PlayerSettings.isEnabled = true;
    }

    public void playPrevious(boolean filterCurrent) {
        if (playState == 20 || playState == 19) return;

        if (playState == 0) {
            return;
        }

        if (MODE_SIMULATE.equals(PlayerSettings.getCurrentMode())) {
            SentenceItem previous = this.playlistCursor.getPreviousItem(PlayerButtonsUi.getLoopMode());
            if (previous != null) {
                this.playTrack(previous, filterCurrent);
            }
        } else if (MODE_ORIGINAL.equals(PlayerSettings.getCurrentMode())) {
            FileInfoBase previous = this.playlistCursor.getPreviousTrack(PlayerButtonsUi.getLoopMode());

            // In line mode the line index steps back, clamped at the first lyric line: with
            // firstLineIndex 2 and currentIndex 2 it goes to 1 and back to 2, replaying the same
            // line. This happens even when the cursor has no previous track.
            if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex >= 0 && currentIndex >= 0) {
                currentIndex -= 1;
                if (currentIndex < LrcParser.firstLineIndex) currentIndex = LrcParser.firstLineIndex;

                PlayerSettings.reviewLoaded = true;

                handleCommand(0);
                PlayerSettings.isEnabled = true;
                return;
            }

            if (previous != null) {
                this.playLocalSong(previous, filterCurrent);
            }
        }
        PlayerSettings.isEnabled = true;
    }

    public FileInfoBase getCurrentLocalSong() {
        return currentLocalSong;
    }

    /**
     * Like setCurrentTrack, but for a whole song: posts 52, publishes its metadata and asks for
     * focus.
     */
    public void setCurrentLocalSong(FileInfoBase localSong) {
        this.currentLocalSong = localSong;

        handler.sendEmptyMessage(52);
        this.currentMetadata = this.buildMetadata(localSong);
        this.mediaSession.setMetadata(this.currentMetadata);

        this.requestAudioFocus();
    }

    public int getPlayState() {
        return this.playState;
    }

    public void clearPlaylist() {
        this.playlistCursor.reset();
    }

    /**
     * Switches to a new song: stops the engine unless filterCurrent is set, saves it to the
     * playlist and history, makes it current and resets the saved position record to 0. It is then
     * played through command 0.
     */
    public void playLocalSong(FileInfoBase track, boolean filterCurrent) {
        if (!filterCurrent) handleCommand(3);

        PlaylistManager.savePlaylist(track);
        HistoryManager.addHistory(track);
        setCurrentLocalSong(track);
        PlayerSettings.saveRecord(new FileRecord("thelastplayposition", 0));
        // A new song has no lyric line chosen yet, so playOrStart loads its own lyrics.
        currentIndex = -1;
        LrcParser.firstLineIndex = -1;
        PlayerSettings.reviewLoaded = true;
        handleCommand(0);
    }

    /**
     * Pause, play and the skips go through the session's transport controls and so reach
     * SessionCallback; stopPlayback only posts message 59.
     */
    private PlaybackControl playbackControl = new PlaybackControl() {

        @Override
        public void playCurrentMedia() {

            // Without metadata from setCurrentTrack or setCurrentLocalSong there is no media id,
            // and nothing is played.
            if (currentMetadata != null) {
                String mediaId = currentMetadata.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                transportControls.playFromMediaId(mediaId, null);
            }
        }

        @Override
        public void pause() {
            transportControls.pause();
        }

        @Override
        public void play() {
            transportControls.play();
        }

        @Override
        public void stopPlayback() {
            handler.sendEmptyMessage(59);
        }

        @Override
        public void togglePlayback() {
            // Decides on the session state alone; only STATE_PLAYING counts as playing.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                pause();
            } else {
                play();
            }
        }

        @Override
        public void skipToNext() {
            transportControls.skipToNext();
        }

        @Override
        public void skipToPrevious() {
            transportControls.skipToPrevious();
        }
    };


    /**
     * Saves where playback stands, but only while an engine exists. In original mode, a
     * ComparePlayer, LoopPlayer or SegmentPlayer gives its sound player's position, which is
     * stored divided by 1000, along with history and the original tab index. In simulate mode with
     * a ReviewPlayer, the sentence id, the song and sentence indices and the simulate tab are
     * stored. Mode and play state are saved either way.
     */
    public void savePlaybackProgress() {
        PlaybackEngine player = getCurrentPlayer();
        if (player != null) {
            int tabIndex;
            if (PlayerSettings.getCurrentMode() != null && PlayerSettings.getCurrentMode().equals(MODE_ORIGINAL)) {
                long position = -1L;
                if ((player instanceof ComparePlayer || (!(player instanceof ReviewPlayer)
                        && (player instanceof LoopPlayer || player instanceof SegmentPlayer)))
                        && player.getSoundTouchPlayer() != null) {
                    position = player.getSoundTouchPlayer().getPosition();
                }
                // Only positive positions are saved: 83500000 becomes 83500, while 0 or -1 leaves
                // the previous record in place.
                if (position > 0L) {
                    long savedPosition = position / 1000L;
                    PlayerSettings.saveRecord(new FileRecord("thelastplayposition", Integer.valueOf((int) savedPosition)));
                }
                if (HistoryManager.isEnabled() && currentLocalSong != null) {
                    HistoryManager.addHistory(currentLocalSong);
                }
                tabIndex = DiscCoverFragment.originalTabIndex;
                PlayerSettings.saveTabIndex(Integer.valueOf(tabIndex));
            } else if (PlayerSettings.getCurrentMode() != null && PlayerSettings.getCurrentMode().equals(MODE_SIMULATE)
                    && currentPlayer instanceof ReviewPlayer) {
                PlayerSettings.saveReviewingSentenceId(currentTrack.getFileId());
                PlayerSettings.saveReviewSongIndex();
                PlayerSettings.saveSentenceIndexInSong();
                tabIndex = DiscCoverFragment.simulateTabIndex;
                PlayerSettings.saveTabIndex(Integer.valueOf(tabIndex));
            }
            PlayerSettings.savePlayMode(PlayerSettings.getCurrentMode());
            PlayerSettings.savePlayerState(Integer.valueOf(playState));
        }
    }

    public PlaybackControl getPlaybackControl() {
        return this.playbackControl;
    }

    /**
     * A null item gives null metadata, which the setters pass straight to setMetadata.
     */
    private MediaMetadataCompat buildMetadata(FileInfoBase item) {
        if (item == null) {
            return null;
        } else {
            // The media id is the group id, which playCurrentMedia reads back. The duration is
            // getDuration(), the same value extendEnd multiplies by 1000 as its end limit.
            MediaMetadataCompat metadata = (new android.support.v4.media.MediaMetadataCompat.Builder()).
                    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, new Long(item.getGroupId()).toString()).
                    putString(SOURCE_KEY, Environment.getExternalStorageDirectory() + "/testw.wav").
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.getAlbumName()).
                    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getArtist()).
                    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getDuration()).
                    putString(MediaMetadataCompat.METADATA_KEY_GENRE, "unknown").
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, null).
                            putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle()).
                            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getDisplayName()).
                            putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, item.getTrack()).
                            putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1L).
                            build();
            return metadata;
        }
    }

    public static String getSourceKey() {
        return SOURCE_KEY;
    }

    public static MediaSessionCompat.Token getSessionToken() {
        return sessionToken;
    }

    /**
     * Acquired without a timeout in onCreate and held until onDestroy releases it.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            this.wakeLock = powerManager.newWakeLock(1, TAG);
            if (this.wakeLock != null) {
                this.wakeLock.acquire();
            }
        }
    }

    /**
     * The isHeld check keeps a lock that was never acquired, or was already released, from being
     * released again.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Command 214: clears the visualizer, waits 300 ms on the calling thread, then links it to the
     * engine if one exists. setVisualizerView must have been called first.
     */
    private void refreshVisualizer() {
        visualizerView.clear();
        sleepMs(300);
        if (currentPlayer != null) {
            visualizerView.link(currentPlayer);
        }
    }


    /**
     * Receives transport requests from the session, whether they come from playbackControl or from
     * outside, and maps them onto the service's methods.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {
        private SessionCallback() {
        }

        public void onPlay() {
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            // In state 201 or 1004, when MediaNotificationManager has flagged a received command,
            // play becomes a stop through message 59 and the flag is cleared; otherwise play goes
            // to playOrStart.
            if ((playState == 201 || (playState == 1004)) && MediaNotificationManager.commandReceived) {
                playbackControl.stopPlayback();
                MediaNotificationManager.commandReceived = false;
            } else {
                playOrStart();
            }
        }

        @Override
        public void onSkipToQueueItem(long l) {
        }

        /**
         * Every media id is treated alike; playOrStart works from the service's current state, not
         * from the id.
         */
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
            playOrStart();
        }

        public void onPlayFromSearch(String query, Bundle extras) {
        }

        /**
         * Clearing isEnabled makes skipNext pass filterCurrent as false, so a move to another
         * group or song stops the current engine first.
         */
        public void onSkipToNext() {
            PlayerSettings.isEnabled = false;
            skipNext();
        }

        public void onSkipToPrevious() {
            PlayerSettings.isEnabled = false;
            skipPrevious();
        }

        public void onFastForward() {
            fastForward();
        }

        public void onRewind() {
            rewind();
        }

        public void onStop() {
        }

        /**
         * Returning true without acting consumes every media button event, so the base class never
         * maps keys to onPlay, onPause or the skips.
         */
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return true;
        }

        /**
         * Mirrors onPlay: in the same flagged states, pause becomes message 59.
         */
        public void onPause() {
            if ((playState == 201 || (playState == 1004)) && MediaNotificationManager.commandReceived) {
                playbackControl.stopPlayback();
                MediaNotificationManager.commandReceived = false;
            } else {
                pausePlayback();
            }
        }

        public void onSeekTo(long position) {
        }

        public void onCustomAction(String action, Bundle extras) {
        }
    }

    /**
     * Controls handed out by getPlaybackControl; the service's own implementation is the
     * playbackControl field.
     */
    public interface PlaybackControl {
        void pause();

        void play();

        void stopPlayback();
        void playCurrentMedia();

        void togglePlayback();

        void skipToNext();

        void skipToPrevious();
    }

    /**
     * Releases the wake lock, the session and the noisy receiver; the unregister is skipped if
     * command 4 already removed the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releaseWakeLock();
        releaseMediaSession();
        unregisterNoisyReceiver();
    }

    /**
     * Returned by onBind; bound clients in the same process get the service object itself from
     * getService.
     */
    public class LocalBinder extends Binder {
        public LocalPlaybackService getService() {
            return LocalPlaybackService.this;
        }
    }

    /**
     * Cursor over groups and items that the next, previous and load methods move; its two indices
     * are static fields of PlaybackQueue.
     */
    private PlaybackQueue playlistCursor = new PlaybackQueue();

    /**
     * Rebuilds the cursor from FileListManager's sorted groups and selects the first item of the
     * first group. Each static index moves up by one from its reset value, the track is set (which
     * posts 52, publishes metadata and asks for focus) and the group becomes the current song. It
     * returns the group, or null when there is no group or the group has no files; no play command
     * is sent here.
     */
    public FileGroup loadPlaylistAndPlay() {
        this.playlistCursor.reset();
        this.setPreviousTrack(null);

        this.playlistCursor.groups = FileListManager.buildSortedGroups();
        // No group, or a group without files, gives null.
        FileGroup firstGroup= this.playlistCursor.groups.isEmpty() ? null : this.playlistCursor.groups.get(0);
        if (firstGroup == null) return firstGroup;

        PlaybackQueue.groupIndex++;
        this.playlistCursor.currentItems = firstGroup.getFiles();
        SentenceItem first= this.playlistCursor.currentItems.isEmpty() ? null : this.playlistCursor.currentItems.get(0);
        if (first == null) {
            this.playlistCursor.reset();
            return null;
        }

        PlaybackQueue.itemIndex++;
        this.setCurrentTrack(first);
        currentLocalSong = firstGroup;
        return firstGroup;
    }

    /**
     * Rebuilds the cursor for review. Items come from the group whose id matches the current song,
     * so currentLocalSong must be set; with no match, currentItems keeps whatever reset left. Both
     * static indices come from saved settings.
     */
    public void loadReviewPlaylist() {
        this.playlistCursor.reset();
        this.setPreviousTrack(null);

        this.playlistCursor.groups = FileListManager.buildSortedGroups();
        for (FileGroup fileGroup : this.playlistCursor.groups) {
            if (fileGroup.getGroupId() != currentLocalSong.getGroupId()) continue;

            this.playlistCursor.currentItems = fileGroup.getFiles();
            break;
        }
        PlaybackQueue.groupIndex = PlayerSettings.getIntegerSetting("indexOfToPlaySongInReviewMode");
        PlaybackQueue.itemIndex = PlayerSettings.getIntegerSetting("indexOfToPlaySentenceInToPlaySong");
    }
}
