/*
 * Drives a SoundStreamAudioPlayer for loop practice and keeps the loop bounds and play state in
 * the static fields of LocalPlaybackService, where other classes read them. startPlaybackImpl
 * either resumes a paused player, leaves a running loop, or builds a new player and picks its
 * start from the saved last play position, from endPosition, or from a loop kept across the
 * rebuild. The progress listener posts every position to the handler as message 15, and outside
 * the loop states it copies each position into endPosition. onSeekDone turns the current position
 * into a short loop (state 201) and toggles between 201 and 1004. When no player exists, it sets
 * resumePending and calls startPlayback() so the loop is restored on the new player.
 * Long.MIN_VALUE in endPosition is the empty value that these methods test for.
 */
package com.cytevo.soundtest;

import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.dalnovex.visualizer.VisualizerView;
import com.cytevo.soundtest.customview.LrcParser;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

public class LoopPlayer extends PlayerController {

    /**
     * Listener for receiving {@link com.smp.soundtouchandroid.SoundStreamAudioPlayer}
     * audio processing events
     */
    private com.smp.soundtouchandroid.OnProgressChangedListener segmentListener = new com.smp.soundtouchandroid.OnProgressChangedListener() {
        // Errors reported by the player are ignored here.
        @Override
        public void onExceptionThrown(String message) {
        }

        // Nothing happens at track end; stopping is driven by the duration check in
        // onProgressChanged.
        @Override
        public void onTrackEnd(int track) {

        }

        @Override
        public void onProgressChanged(int track, double fraction, long positionUs) {
            // WordsFragment gets every report before any state check, so it keeps following the
            // position in the loop states too.
            WordsFragment.setPlaybackPosition(positionUs);
            // in states 201 and 1004 the end position stays as it is
            if (LocalPlaybackService.playState != 201 && LocalPlaybackService.playState != 1004) {
                // Outside the loop states endPosition follows every report, so after playback
                // stops it holds the last reported time; startPlayback() in states 19 and 20
                // restarts from it.
                LocalPlaybackService.endPosition = positionUs;

                // Reaching getDuration() stops and releases the player through applyLooping(true),
                // which also posts message 16. The return skips the progress message for that
                // final report.
                if (positionUs >= soundTouch.getDuration()) {
                    applyLooping(true);
                    return;
                }
            }
            /* Compute playback progress */
            progress.setTrackIndex(track);   // current index of playback file
            progress.setFraction(fraction);
            progress.setPosition(positionUs);   // current time in the song
            // Updated on every report, loop states included.
            LocalPlaybackService.lastSeekTime = positionUs;//设定上次Seek的时间
            // update progress with incoming information
            Message.obtain(handler, 15, progress).sendToTarget();
        }
    };
    // set when the loop has to be restored after the track is reloaded
    private boolean resumePending = false;

    /**
     * All arguments go to PlayerController unchanged.
     */
    public LoopPlayer(int accent, LocalPlaybackService localPlaybackService,
                      float speed, float pitch, Handler handler, ThreadPoolExecutor executor) {
        super(accent, localPlaybackService, speed, pitch, handler, executor);
    }

    /**
     * Acts only in state 1002, and the result is floored at 0: getPosition() = 3,500,000 gives 2,500,000,
     * and 400,000 gives 0.
     */
    public void rewindOneSecond() {
        // Without a player there is nothing to rewind.
        if (soundTouch == null) {
            return;
        }
        if (LocalPlaybackService.playState == 1002) {
            //快退1S
            long temp = soundTouch.getPosition() - 1000000;
            LocalPlaybackService.currentPosition = temp > 0 ? temp : 0;
            // Only currentPosition and the loop start change; no seekTo() is issued here.
            soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
        }
    }

    /**
     * The branch is chosen by playState. In state 1001 with a player, playback resumes in place.
     * In 201 or 1004, playback leaves the loop and goes on from the loop end. In 19, a new player
     * is built, and playback restarts from endPosition or from the kept loop. In any other state,
     * a new player is built and starts from the saved position, or in state 20 behaves like 19.
     * The paths that build a player also submit it, start it and post 10 or 101 depending on
     * whether lyrics load.
     */
    @Override
    public void startPlaybackImpl() {
        if (LocalPlaybackService.playState == 1001 && soundTouch != null) {        //恢复播放
            // A negative getSeekPosition() skips the seek, so the player resumes where it paused.
            if (getSeekPosition() >= 0) {
                soundTouch.seekTo(getSeekPosition(), true);
            }
            soundTouch.start();
            LocalPlaybackService.playState = 1002;
            LocalPlaybackService.playbackState = 3;
            return;
        }
        if (LocalPlaybackService.playState == 201 || LocalPlaybackService.playState == 1004) {
            // A loop with no end takes the current position as its end. For example, with
            // getPosition() = 4,000,000, playback continues from 4,000,000.
            if (soundTouch.getLoopEnd() == Long.MIN_VALUE) {
                soundTouch.setLoopEnd(soundTouch.getPosition());
            }
            LocalPlaybackService.currentPosition = soundTouch.getLoopEnd();
            // Passing the cleared endPosition to setLoopEnd below removes the loop end from the
            // player.
            LocalPlaybackService.endPosition = Long.MIN_VALUE;
            // If the end is still Long.MIN_VALUE, there is no point to continue from, so the
            // method returns and playState stays as it was.
            if (LocalPlaybackService.currentPosition == Long.MIN_VALUE) {
                return;
            }
            soundTouch.seekTo(LocalPlaybackService.currentPosition);
            soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
            // Only 1004 needs start(), because onSeekDone enters 201 from a running player and
            // enters 1004 by pausing.
            if (LocalPlaybackService.playState == 1004) {
                soundTouch.start();
            }
            LocalPlaybackService.playState = 1002;
            LocalPlaybackService.playbackState = 3;
            return;
        }
        if (LocalPlaybackService.playState == 19) {
            try {
                // Any earlier player reference is replaced by this new one.
                soundTouch = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0, LocalPlaybackService.currentLocalSong.getPath(), speed, 0.0F);
                soundTouch.setOnProgressChangedListener(segmentListener);
                soundTouch.setOnCompletionListener(loopEndPause);
            } catch (IOException e) {
                e.printStackTrace();
                // Posts message 163 with HTML text built from three string resources, the song
                // title and the path. It returns before any state change, so playState stays 19.
                Message.obtain(handler,
                        163,
                        Html.fromHtml("<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part1)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getTitle() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part2)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getPath() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part3)
                                + "</font>")
                ).sendToTarget();
                return;
            }
            // Without a pending resume, playback restarts from endPosition, which the listener
            // left at the last reported position. For example, a last report of 42,000,000 gives a
            // seek to 42,000,000. If nothing was reported, endPosition is Long.MIN_VALUE and
            // playback starts at 0.
            if (!resumePending) {
                LocalPlaybackService.currentPosition = LocalPlaybackService.endPosition;
                LocalPlaybackService.endPosition = Long.MIN_VALUE;

                if (LocalPlaybackService.currentPosition == Long.MIN_VALUE) {
                    LocalPlaybackService.currentPosition = 0;
                }
                soundTouch.seekTo(LocalPlaybackService.currentPosition);
            } else {
                // With resumePending set, the loop is rebuilt from currentPosition and endPosition
                // as they stand.
                soundTouch.seekTo(LocalPlaybackService.currentPosition);
                soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
            }
        } else {
            try {
                soundTouch = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0, LocalPlaybackService.currentLocalSong.getPath(), speed, 0.0F);
                soundTouch.setOnProgressChangedListener(segmentListener);
                soundTouch.setOnCompletionListener(loopEndPause);
            } catch (IOException e) {
                e.printStackTrace();
                Message.obtain(handler,
                        163,
                        Html.fromHtml("<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part1)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getTitle() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part2)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getPath() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part3)
                                + "</font>")
                ).sendToTarget();
                return;
            }
            if (LocalPlaybackService.playState != 20) {
                long lastPlayPosition = Long.valueOf(PlayerSettings.getIntegerSetting(
                        "thelastplayposition"));
                // The setting is scaled by 1000 into player positions: 12,345 becomes 12,345,000.
                lastPlayPosition *= 1000;
                if (lastPlayPosition > 0) {
                    LocalPlaybackService.currentPosition = lastPlayPosition;
                    LocalPlaybackService.endPosition = Long.MIN_VALUE;
                    soundTouch.seekTo(LocalPlaybackService.currentPosition);
                } else {
                    // Nothing saved: start at 0 with no end, and seekTo() is not called.
                    LocalPlaybackService.endPosition = Long.MIN_VALUE;
                    LocalPlaybackService.currentPosition = 0;
                }
            } else {
                if (!resumePending) {
                    // Waits 100 ms before reading endPosition.
                    AppUtils.sleepMillisQuietly(100);
                    LocalPlaybackService.currentPosition = LocalPlaybackService.endPosition;
                    LocalPlaybackService.endPosition = Long.MIN_VALUE;
                    if (LocalPlaybackService.currentPosition == Long.MIN_VALUE) {
                        LocalPlaybackService.currentPosition = 0;
                    }
                    // Unlike state 19, this path also hands the cleared end to the new player.
                    soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
                    soundTouch.seekTo(LocalPlaybackService.currentPosition);
                } else {
                    soundTouch.seekTo(LocalPlaybackService.currentPosition);
                    soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                    soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
                }
            }
        }
        // The player runs on executor; scheduledTask keeps the Future returned by submit().
        scheduledTask = executor.submit(soundTouch);
        soundTouch.start();
        LocalPlaybackService.playState = 1002;
        LocalPlaybackService.playbackState = 3;
        // A restored loop goes back to state 201, and the flag is cleared so the next
        // startPlayback() starts normally.
        if (resumePending) {
            resumePending = false;
            LocalPlaybackService.playState = 201;
        }
        // Message 10 is posted when lyrics load for the song path, and 101 otherwise.
        if (LrcParser.loadLyrics(LocalPlaybackService.currentLocalSong.getPath())) {
            handler.sendEmptyMessage(10);
        } else {
            handler.sendEmptyMessage(101);
        }
    }

    /**
     * Stop currently played sound
     *
     * @param notifyServiceStopped - Should the service be notified that playback has been stopped
     */
    @Override
    public void applyLooping(boolean notifyServiceStopped) {
        // quit if already shut down
        if (LocalPlaybackService.playState == 0)
            return;

        // release player and the encapsulated AudioTrack
        if (soundTouch != null && !soundTouch.isFinished()) {
            // A player that has already finished is neither stopped nor nulled.
            soundTouch.stop();                 // stop current playback
            soundTouch = null;
        }
        // The recorder, lyric scrolling and visualizer are shut down even when no player exists.
        AudioRecorder.stop();
        WordsFragment.scrolling = false;
        VisualizerView.running = false;
        // Pauses briefly after clearing VisualizerView.running and before the visualizer is
        // released and cleared.
        sleepMillis(10);
        service.visualizerView.release();
        service.visualizerView.clear();

        // notify client app of playback stopped
        if (notifyServiceStopped)
            handler.sendEmptyMessage(16);
    }

    @Override
    public void setMuted(boolean muted) {
        // With no player, setMuted does nothing.
        if (soundTouch != null) {
            soundTouch.setMuted(muted);
        }
    }

    @Override
    public void pause() {
        // Only state 1002 is paused. The loop states 201 and 1004 are paused through onSeekDone
        // instead.
        if (LocalPlaybackService.playState == 1002) {
            try {
                if (!soundTouch.isFinished()) {
                    soundTouch.pause();    // pause player
                    LocalPlaybackService.playState = 1001;
                    LocalPlaybackService.playbackState = 2;
                    // After the pause, the player is sought to its own current position.
                    soundTouch.seekTo(soundTouch.getPosition());
                }
            } catch (Exception e) {
            }
            return;
        }
    }

    /**
     * No extra work on play.
     */
    @Override
    protected void playImpl() {
    }

    @Override
    public void releaseImpl() {
        return;
    }

    @Override
    public com.smp.soundtouchandroid.SoundStreamAudioPlayer getSoundTouchPlayer() {
        // Returns null after applyLooping has stopped an unfinished player.
        return soundTouch;
    }

    /**
     * Sets a loop from the current position, or pauses and resumes a running loop
     */
    public void onSeekDone() {
        // With no player, states 19 and 20 set resumePending and let startPlayback() rebuild the
        // player and restore the loop.
        if (soundTouch == null) {
            // States other than 19 and 20 ignore the call when there is no player.
            if (LocalPlaybackService.playState == 20 || LocalPlaybackService.playState ==
                    19) {
                resumePending = true;
                startPlayback();
            }
            return;
        }
        // In state 1002, endPosition normally holds the latest progress report, because the
        // listener copies every position into it outside the loop states.
        if (LocalPlaybackService.playState == 1002) {
            soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
            soundTouch.seekTo(LocalPlaybackService.currentPosition);
            // Without an end, the loop gets 1,000,000 after the start, capped at getDuration(): start
            // 5,000,000 gives 6,000,000.
            if (LocalPlaybackService.endPosition == Long.MIN_VALUE) {
                LocalPlaybackService.endPosition = LocalPlaybackService.currentPosition + 1000000L;
                if (LocalPlaybackService.endPosition > soundTouch.getDuration()) {
                    LocalPlaybackService.endPosition = soundTouch.getDuration();
                }
            }
            // The end is then pulled back by 800,000, and if that reaches the start it is set
            // 700,000 past the start. A computed end of 6,000,000 becomes 5,200,000. An
            // endPosition of 5,300,000 with start 5,000,000 drops to 4,500,000, which is at or
            // below the start, so the end becomes 5,700,000.
            LocalPlaybackService.endPosition = LocalPlaybackService.endPosition - 800000L;
            if (LocalPlaybackService.endPosition <= LocalPlaybackService.currentPosition) {
                LocalPlaybackService.endPosition = LocalPlaybackService.currentPosition + 700000L;
            }
            soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
        } else {
            // A running loop is paused into 1004. The return skips the final 201 assignment.
            if (LocalPlaybackService.playState == 201) {
                soundTouch.pause();    // pause player
                LocalPlaybackService.playState = 1004;
                LocalPlaybackService.playbackState = 2;
                return;
            } else if (LocalPlaybackService.playState != 1004) {
                return;
            }

            // Resuming from 1004 honours a pending seek and then restarts the player, ending in
            // 201 below.
            if (getSeekPosition() >= 0) {
                soundTouch.seekTo(getSeekPosition(), true);
            }
            soundTouch.start();
        }
        // Both the new-loop path from 1002 and the resume from 1004 end in 201 with playbackState
        // 3.
        LocalPlaybackService.playState = 201;
        LocalPlaybackService.playbackState = 3;
    }
}
