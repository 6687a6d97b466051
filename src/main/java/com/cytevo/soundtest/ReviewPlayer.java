/*
 * Plays the current track's group file through a SoundTouch player, looping between positions
 * derived from the track, and reports progress and state changes to the UI through handler
 * messages. startPlaybackImpl either resumes a paused player or builds a new one, sets its loop
 * bounds, submits it to the executor and starts it. pause toggles between playing and paused. The
 * service's static playState and playbackState are kept in step: 1002 goes with STATE_PLAYING and
 * 1001 with STATE_PAUSED.
 */
package com.cytevo.soundtest;

import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.dalnovex.visualizer.VisualizerView;
import com.cytevo.soundtest.customview.LrcParser;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the current track between its stored start and end positions.
 */
public class ReviewPlayer extends PlayerController {
    public ReviewPlayer(int playMode, LocalPlaybackService service, float speed, float pitch,
                        Handler handler, ThreadPoolExecutor executor) {
        super(playMode, service, speed, pitch, handler, executor);
    }

    /**
     * Position of the first progress report that was nonzero.
     */
    private long firstTime;

    /**
     * Gap between the first two reports; for example, reports at 2000000 and 2040000 give 40000.
     * While it is still 0, each report computes it again from firstTime.
     */
    private long elapsed;

    /**
     * Forwards playback progress to the UI handler.
     */
    private com.smp.soundtouchandroid.OnProgressChangedListener progressListener = new com.smp.soundtouchandroid.OnProgressChangedListener() {
        @Override
        public void onExceptionThrown(String message) {

        }

        @Override
        public void onTrackEnd(int track) {

        }


        @Override
        public void onProgressChanged(int track, double fraction, long positionUs) {
            // The lyrics position is updated before the message is sent, on the thread that runs
            // the callback.
            WordsFragment.setPlaybackPosition(positionUs);
            if (elapsed == 0 && firstTime == 0) {
                firstTime = positionUs;
            } else if (elapsed == 0 && firstTime != 0) {
                elapsed = positionUs - firstTime;
            }
            progress.setTrackIndex(track);
            progress.setFraction(fraction);
            progress.setPosition(positionUs);
            // Message 15 carries the progress object with the latest track, fraction and
            // time.
            Message.obtain(handler, 15, progress).sendToTarget();
        }
    };

    @Override
    public void startPlaybackImpl() {
        // 1001 is the paused state set by pause(). Resuming keeps the existing player and seeks
        // only when getSeekPosition() is zero or more.
        if (LocalPlaybackService.playState == 1001) {
            if (getSeekPosition() >= 0) {
                soundTouch.seekTo(getSeekPosition(), true);
            }
            soundTouch.start();
            LocalPlaybackService.playState = 1002;
            LocalPlaybackService.playbackState = PlaybackState.STATE_PLAYING;
            return;
        }

        try {
            String currentPath = LocalPlaybackService.currentTrack.getGroup().getPath();

            // Pitch is passed as 0 here, not the pitch given to the constructor.
            soundTouch = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0,
                    currentPath, speed, 0);
        } catch (IOException e) {
            // On IOException, message 163 carries an HTML-coloured text with the track title and
            // path, and playback is not started; soundTouch keeps its earlier value.
            e.printStackTrace();
            Message.obtain(handler, 163, Html.fromHtml("<font color='red'>" + AppUtils.getResources().getString(R.string.dialog_file_not_exist_part1)
                    + "</font><font color='#ffffff'>" + LocalPlaybackService.currentTrack.getGroup().getTitle()
                    + "</font><font color='red'>" + AppUtils.getResources().getString(R.string.dialog_file_not_exist_part2)
                    + "</font><font color='#ffffff'>" + LocalPlaybackService.currentTrack.getGroup().getPath()
                    + "</font><font color='red'>" + AppUtils.getResources().getString(R.string.dialog_file_not_exist_part3) + "</font>")).sendToTarget();
            return;
        }

        soundTouch.setOnProgressChangedListener(progressListener);

        soundTouch.setOnCompletionListener(loopEndPause);
        // The loop bounds come from the track: getRepeatCount() and getSortIndex() times 1000, so
        // 12 and 15 give 12000 to 15000. They are stored on the service, where findPrevSpeedIndex
        // later compares against the end.
        LocalPlaybackService.currentPosition = LocalPlaybackService.currentTrack.getRepeatCount() * 1000L;
        LocalPlaybackService.endPosition = LocalPlaybackService.currentTrack.getSortIndex() * 1000L;
        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
        soundTouch.seekTo(LocalPlaybackService.currentPosition);
        soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
        // The bounds are set before the player is submitted, and it is started only after
        // submission.
        scheduledTask = executor.submit(soundTouch);

        soundTouch.start();
        LocalPlaybackService.playState = 1002;
        LocalPlaybackService.playbackState = PlaybackState.STATE_PLAYING;
        // Message 10 follows when lyrics for the file load, and 101 otherwise.
        if (LrcParser.loadLyrics(LocalPlaybackService.currentTrack.getGroup().getPath())) {
            handler.sendEmptyMessage(10);
        } else {
            handler.sendEmptyMessage(101);
        }
    }

    /**
     * Releases the player and resets the visualizer state.
     */
    @Override
    public void applyLooping(boolean userInvolved) {

        // At playState 0 nothing below runs, not even the speed message or the visualizer reset.
        if (LocalPlaybackService.playState == 0) {
            return;
        }
        // A finished player is neither stopped nor cleared here, so soundTouch keeps it.
        if (soundTouch != null && !soundTouch.isFinished()) {
            soundTouch.stop();
            soundTouch = null;
        }

        // Message 5 carries the current speed index.
        Message.obtain(handler, 5, getSpeedIndex()).sendToTarget();
        AudioRecorder.prepare();

        WordsFragment.scrolling = false;
        VisualizerView.running = false;
        sleepMillis(10);
        service.visualizerView.release();
        service.visualizerView.clear();
        // Message 16 is sent only for user-triggered calls.
        if (userInvolved) {
            handler.sendEmptyMessage(16);
        }
    }

    @Override
    public void playImpl() {
    }

    @Override
    public void releaseImpl() {
    }

    @Override
    public void pause() {
        // Acts only in states 1002 and 1001. A finished player is left as it is, and the state
        // stays 1002.
        if (LocalPlaybackService.playState == 1002) {
            if (soundTouch.isFinished()) {
                return;
            }
            soundTouch.pause();
            LocalPlaybackService.playState = 1001;
            LocalPlaybackService.playbackState = PlaybackState.STATE_PAUSED;
        } else if (LocalPlaybackService.playState == 1001) {
            soundTouch.start();
            LocalPlaybackService.playState = 1002;
            LocalPlaybackService.playbackState = PlaybackState.STATE_PLAYING;
        } else {
            return;
        }
    }

    public void findPrevSpeedIndex() {
        // Reloads the loop bounds from the current track and seeks to the start. Without a player
        // the method does nothing, not even update the service positions.
        long prev = LocalPlaybackService.currentTrack.getRepeatCount() * 1000L;
        long lastEnd = LocalPlaybackService.currentTrack.getSortIndex() * 1000L;
        if (soundTouch != null) {
            soundTouch.clearLoopPoints();
            soundTouch.seekTo(prev);
            // Both branches set the same values and differ only in order: when the new start is at
            // or past the old end, the end moves first. For example, with an old end of 15000 and
            // a new range of 20000 to 25000, the end becomes 25000 before the start is set to
            // 20000.
            if (prev >= LocalPlaybackService.endPosition) {
                LocalPlaybackService.endPosition = lastEnd;
                soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
                LocalPlaybackService.currentPosition = prev;
                soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
            } else {
                LocalPlaybackService.currentPosition = prev;
                soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                LocalPlaybackService.endPosition = lastEnd;
                soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
            }
        }
    }
}
