/*
 * Alternates two SoundTouch players, the recording at AudioRecorder.sourcePath and the original
 * track, so that they play in turn. The wave view of the player about to play redraws first.
 * playImpl starts the cycle through findPrevSpeedIndex. On its first successful run, that method
 * builds both players and submits them to the executor, then uses pendingResume to start one of
 * them. When the recording reaches its duration, the progress listener rewinds it and posts the
 * next phase; when the original completes, the completion listener pauses it and does the same.
 * applyLooping stops and drops both players.
 */
package com.cytevo.soundtest;

import android.os.Build;
import android.os.Handler;

import com.cytevo.soundtest.customview.OriginalPlayWaveShapeView;
import com.cytevo.soundtest.customview.SimulatePlayWaveShapeView;
import com.cytevo.soundtest.util.AudioRecorder;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 原音播放和变播播放之间的切换。
 */
public class ComparePlayer extends PlayerController {

    //Player
    private com.smp.soundtouchandroid.SoundStreamAudioPlayer simulatePlayer;

    /**
     * Pauses the original playback when it completes and restarts the comparison.
     */
    private com.smp.soundtouchandroid.OnCompletionListener completeListener
            = new com.smp.soundtouchandroid.OnCompletionListener() {
        // Runs when the original player completes. Pausing it before posting the next phase halts
        // the original during the recording's turn, and findPrevSpeedIndex starts it again on its
        // next turn through soundTouch.start().
        @Override
        public void onCompletion() {
            soundTouch.pause();
            restartPlayback();
        }
    };

    private com.smp.soundtouchandroid.OnProgressChangedListener progressListener = new com.smp.soundtouchandroid.OnProgressChangedListener() {
        @Override
        public void onExceptionThrown(String message) {

        }

        @Override
        public void onTrackEnd(int track) {

        }

        // Compares the reported time against simulatePlayer.getDuration() on every progress callback. It
        // fires again on any later report that still meets the bound.
        @Override
        public void onProgressChanged(int track, double fraction, long positionUs) {
            // Rewind the simulated playback once it reaches its end
            if (positionUs >= simulatePlayer.getDuration()) {
                // Pausing and rewinding to zero keeps the recording silent during the original's
                // turn, and it begins from its start when findPrevSpeedIndex next calls
                // simulatePlayer.start().
                simulatePlayer.pause();
                simulatePlayer.seekTo(0L, true);
                restartPlayback();
            }
        }
    };


    /**
     * Task for the original player; the recording's task goes into the inherited scheduledTask.
     */
    protected Future<?> playerFuture;
    /**
     * Cleared only after both players are built and submitted, so a failed setup is tried again on
     * the next call.
     */
    private boolean needsInit = true;
    /**
     * Chooses the next phase: true plays the recording and sets it false, and false plays the
     * original and sets it true. It starts true, so the recording plays first.
     */
    private boolean pendingResume = true;

    public ComparePlayer(int playMode, LocalPlaybackService service, float speed, float pitch,
                         Handler handler, ThreadPoolExecutor executor) {
        super(playMode, service, speed, pitch, handler, executor);
    }

    @Override
    public void playImpl() {
        Build.VERSION.RELEASE.equals("4.4.4");
        // Playing enters the compare cycle; every later phase comes from the listeners through
        // restartPlayback.
        findPrevSpeedIndex();
    }

    @Override
    public void releaseImpl() {

    }

    @Override
    public void pause() {
    }

    /** The next compare phase, run after the current callback returns. */
    private void restartPlayback() {
        // Posting defers findPrevSpeedIndex to the handler's thread instead of running it inside a
        // player callback.
        handler.post(this::findPrevSpeedIndex);
    }

    /** Before the original plays: its wave view redraws. */
    private void releaseFocus() {
        service.originalWaveView.refresh();
    }

    /** Before the recording plays: its wave view redraws. */
    private void requestFocus() {
        service.simulateWaveView.refresh();
    }

    private void findNextSpeedIndex() {
        releaseFocus();
    }

    private void seekForwardPreview() {
        requestFocus();
    }


    public void findPrevSpeedIndex() {
        AudioRecorder.prepare();
        LocalPlaybackService.playState = 19;

        sleepMillis(100);
        // Any exception below is only printed, and setup is tried again on the next call. Either
        // player may stay null or half-configured, which the null checks further down rely on.
        if (needsInit) {
            try {
                simulatePlayer = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(1,
                        AudioRecorder.sourcePath, speed, pitch);

                simulatePlayer.setOnProgressChangedListener(progressListener);
                simulatePlayer.seekTo(0L);

                simulatePlayer.setLoopStart(0L);

                long duration = simulatePlayer.getDuration();
                simulatePlayer.setLoopEnd(duration);
                SimulatePlayWaveShapeView.simulateActive = true;
                service.simulateWaveView.setSoundTouch(simulatePlayer);

                // The original's source depends on the mode: in simulate mode it is the current
                // track's group path, otherwise the current local song's path.
                soundTouch = PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE ?
                        new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0,
                                LocalPlaybackService.currentTrack.getGroup().getPath(), speed, pitch)
                        : new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0,
                        LocalPlaybackService.currentLocalSong.getPath(), speed, pitch);

                soundTouch.setOnCompletionListener(completeListener);
                // The loop bounds come from the service's currentPosition and endPosition, while
                // the start point comes from getPlayerPosition().
                soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                soundTouch.seekTo(getPlayerPosition());
                soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
                OriginalPlayWaveShapeView.originalActive = true;
                service.originalWaveView.setSoundTouch(soundTouch);
                // Both players are submitted as executor tasks, and the start() and pause() calls
                // made later act on these submitted players.
                playerFuture = executor.submit(soundTouch);
                scheduledTask = executor.submit(simulatePlayer);
                needsInit = false;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Trace: on the first call pendingResume is true, so the recording starts and the flag
        // becomes false. When the recording ends, the next call takes this branch, starts the
        // original and sets the flag back to true.
        if (!pendingResume) {
            findNextSpeedIndex();
            // If the original failed to open, this returns with pendingResume still false, so
            // every later call lands here again.
            if (soundTouch == null) {
                return;
            }
            soundTouch.start();
            pendingResume = true;
        } else {
            // Without a recording player, the flag flips and a next phase is posted so the
            // original gets its turn. This call then returns at the null check below.
            if (simulatePlayer == null) {
                pendingResume = false;
                restartPlayback();
            }

            seekForwardPreview();
            if (simulatePlayer == null) {
                return;
            }
            simulatePlayer.start();
            pendingResume = false;
            // With a duration of zero or less, the next phase is posted right away rather than
            // waiting for the progress listener.
            if (simulatePlayer.getDuration() <= 0) {
                restartPlayback();
            }
        }
    }

    @Override
    public void setTrackIndex(int index) {
        // Applies to the recording player only, and passes it even when it is null.
        setSpeedStep(simulatePlayer, index);
    }

    @Override
    public void startPlaybackImpl() {
    }

    @Override
    public void applyLooping(boolean userInvolved) {
        // Both players are released together, but only when simulatePlayer exists; soundTouch is
        // null when setup failed to open the original.
        if (simulatePlayer != null) {
            OriginalPlayWaveShapeView.originalActive = false;
            SimulatePlayWaveShapeView.simulateActive = false;
            service.simulateWaveView.clear();
            service.originalWaveView.clear();
            simulatePlayer.stop();
            simulatePlayer = null;

            if (soundTouch != null) {
                soundTouch.stop();
                soundTouch = null;
            }
        }

        sleepMillis(500);
    }

    @Override
    public void toggleSpeed() {
        // Speed changes act only on the recording player; with no player the call does nothing.
        if (simulatePlayer == null) {
            return;
        }

        changeSpeedStep(401, simulatePlayer);
    }
}
